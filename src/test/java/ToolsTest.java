/*
 * Tests the Tools screen: its info text, the file browser over the emulated card, export and
 * import of the record store, and compaction. openTools starts the MIDlet, sets MIDlet-Version 1.0
 * in the emulator's manifest by reflection so the info shows a known version, and opens menu entry
 * 6. browse() opens the browser with a given Tools command and steps into the card root. records()
 * turns each record into byte 3, length and hash, sorted, so store contents compare regardless of
 * record order.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ToolsTest {
    Phone p;
    FolderScreen tools;

    /** Starts the MIDlet as from a jar with MIDlet-Version 1.0, and opens Tools. */
    void openTools() throws Exception {
        p = Phone.start();
        java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        ((java.util.jar.Manifest) f.get(Phone.common)).getMainAttributes().putValue("MIDlet-Version", "1.0");
        BaseStore.getPath();
        p.select(6);
        tools = p.waitFor(FolderScreen.class);
    }

    String info() {
        return ((StringItem) tools.get(0)).getText();
    }

    /** Opens the browser with a Tools command, enters the card root and returns its rows. */
    List<String> browse(int command) throws Exception {
        p.command(command);
        FileBrowser b = p.waitFor(FileBrowser.class);
        assertEquals(Arrays.asList("card\\"), rows(b));
        p.select(0);
        assertEquals("card\\", b.getTitle());
        return rows(b);
    }

    static List<String> rows(FileBrowser b) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < b.size(); i++) l.add(b.getString(i));
        return l;
    }

    static List<String> records() throws Exception {
        List<String> l = new ArrayList<>();
        RecordEnumeration en = MailMan.recordStore.enumerateRecords(null, null, false);
        // getRecord returns null for a record with no data, listed as empty.
        while (en.hasNextElement()) { byte[] r = MailMan.recordStore.getRecord(en.nextRecordId()); l.add(r == null ? "empty" : r[3] + ":" + r.length + ":" + Arrays.hashCode(r)); }
        Collections.sort(l);
        return l;
    }

    static File card(String name) {
        File f = new File(Phone.card, "card/" + name);
        // Deleting first means each test starts without a file left by another test.
        f.delete();
        return f;
    }

    @Test
    public void infoShowsStoreMemoryAndVersion() throws Exception {
        openTools();
        String t = info();
        assertTrue(t, t.contains("\nVer: 1.0\n"));
        assertTrue(t, t.contains("\nStore size:\n" + MailMan.recordStore.getSize() + "\n"));
        assertTrue(t, t.contains("\nRecords:\n" + MailMan.recordStore.getNumRecords() + "\n"));
        assertTrue(t, t.matches("(?s).*\nMemory:\n\\d+\nFree:\n\\d+\n.*\nFree:\n\\d+"));
    }

    @Test
    public void browseEntersFolderAndGoesBack() throws Exception {
        openTools();
        Files.write(card("b.txt").toPath(), new byte[1]);
        card("sub/c.txt").getParentFile().mkdirs();
        Files.write(card("sub/c.txt").toPath(), new byte[1]);
        List<String> l = browse(10);
        assertEquals("..", l.get(0));
        assertTrue(l.toString(), l.contains("b.txt"));
        p.select(l.indexOf("sub\\"));
        FileBrowser b = p.waitFor(FileBrowser.class);
        assertEquals(Arrays.asList("..", "c.txt"), rows(b));
        p.select(0);
        assertEquals(l, rows(b));
        p.select(0);
        assertEquals(Arrays.asList("card\\"), rows(p.waitFor(FileBrowser.class)));
        p.command(1);
        StartTest.showing(p, p.midlet.mainList);
    }

    @Test
    public void exportThenImportBringsTheRecordsBack() throws Exception {
        openTools();
        File exp = card("store.exp");
        Files.write(exp.toPath(), new byte[100000]);
        FileStoreTest.write("frms:\\x.eml", FileStoreTest.data(1500, 5));
        List<String> before = records();
        // This empty record is added after the snapshot, so the equal comparison after import
        // shows it did not come back.
        MailMan.recordStore.addRecord(null, 0, 0);
        browse(11);
        p.command(2);
        assertEquals("store.exp", p.waitFor(TextBox.class).getString());
        p.command(3);
        StartTest.showing(p, tools);
        byte[] b = Files.readAllBytes(exp.toPath());
        assertEquals("Exp\n", new String(b, 0, 4));
        assertEquals(0, b[b.length - 1]);

        // Changing a setting and removing the file makes the store differ from the snapshot before
        // importing.
        Setting.store(false, "showMIcon", 9, null);
        BaseStore.remove("frms:\\x.eml");
        assertNotEquals(before, records());
        String old = MailMan.recordStore.getName();
        List<String> l = browse(13);
        p.select(l.indexOf("store.exp"));
        StartTest.showing(p, tools);
        // Import switches to a record store with another name, leaves only one store and restores
        // the records and setting saved at export.
        assertNotEquals(old, MailMan.recordStore.getName());
        assertEquals(before, records());
        assertEquals(1, RecordStore.listRecordStores().length);
        assertEquals(1, Setting.getInt("showMIcon", 0));
        assertTrue(info().contains("\nRecords:\n" + before.size() + "\n"));
    }

    @Test
    public void importOfOtherFileIsBadFormat() throws Exception {
        openTools();
        Files.write(card("bad.txt").toPath(), "Hello, world".getBytes());
        List<String> before = records();
        List<String> l = browse(13);
        p.select(l.indexOf("bad.txt"));
        // A file not in export format is refused and the store is left as it was.
        assertEquals("Bad format!", p.waitFor(Alert.class).getString());
        assertEquals(before, records());
    }

    @Test
    public void compactDropsFreedPages() throws Exception {
        openTools();
        FileStoreTest.write("frms:\\x.eml", FileStoreTest.data(2500, 6));
        FileStoreTest.write("frms:\\y.eml", FileStoreTest.data(20, 7));
        BaseStore.remove("frms:\\x.eml");
        List<String> before = records();
        MailMan.recordStore.addRecord(null, 0, 0);
        p.command(100);
        assertEquals("Compact: OK!", info());
        List<String> after = records();
        // Compaction drops the empty record and three more, keeps only records present before, and
        // leaves one store.
        assertEquals(before.size() - 3, after.size());
        assertTrue(before.containsAll(after));
        assertEquals(1, RecordStore.listRecordStores().length);
    }
}
