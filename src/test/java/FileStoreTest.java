/*
 * Checks BaseStore, which writes named files either into the MIDlet's record store, under
 * "frms:\", or onto the emulated memory card, under "card\". Each file is written in two writes
 * and read back whole, then listed, tested for existence, removed and rewritten, while the record
 * count shows how many records files take and whether freed records are used again. The second
 * test also changes the message folder through the settings list and checks the path and access
 * flags that follow from it.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class FileStoreTest {
    /**
     * Byte i is i * 7 + seed cut to a byte, so data of different seeds differs from the first byte
     * on.
     */
    static byte[] data(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + seed);
        return b;
    }

    /** Writes a file through BaseStore in two writes, as the program does. */
    static void write(String name, byte[] b) throws Exception {
        // Mode 17 is the mode these tests write with and mode 2 the one they read with; the
        // asserts make a null store fail at once.
        BaseStore st = BaseStore.openFile(name, 17);
        assertNotNull(name, st);
        // The first write is fixed at 10 bytes, so a file written here must hold at least 10
        // bytes.
        st.write(b, 0, 10);
        st.write(b, 10, b.length - 10);
        st.close();
    }

    static byte[] read(String name) throws Exception {
        BaseStore st = BaseStore.openFile(name, 2);
        assertNotNull(name, st);
        byte[] b = new byte[st.getSize()];
        assertEquals(b.length, st.read(b, 0, b.length));
        st.close();
        return b;
    }

    static int records() throws Exception {
        return MailMan.recordStore.getNumRecords();
    }

    @Test
    public void recordStoreFileIsListedReadBackAndItsPagesReused() throws Exception {
        Phone.start();
        byte[] small = data(20, 1), big = data(2500, 2);
        int empty = records();
        write("frms:\\a.eml", small);
        write("frms:\\x.eml", big);
        // Files of 20 and 2500 bytes together add six records to the empty store; after x.eml is
        // removed, a file of 2100 bytes leaves the same count, which shows the freed records taken
        // again.
        assertEquals(empty + 2 + 4, records());
        // Clearing the entry table and the index makes loadAll rebuild both from the records, so
        // the listing comes from what was stored and not from memory.
        FileInStore.entryTable = null;
        RecordCache.index = null;
        BaseStore.loadAll();
        assertEquals(Arrays.asList("a.eml", "x.eml"), Arrays.asList(BaseStore.root.listNames("frms:\\")));
        assertTrue(BaseStore.fileExists("frms:\\x.eml"));
        assertFalse(BaseStore.fileExists("frms:\\y.eml"));
        assertArrayEquals(small, read("frms:\\a.eml"));
        assertArrayEquals(big, read("frms:\\x.eml"));
        // With the index dropped again, the read must rebuild it, and the rebuilt index has to
        // cover every record even though the lookup could stop at the first match.
        RecordCache.index = null;
        assertArrayEquals(big, read("frms:\\x.eml"));
        assertEquals("a first load that stops at a match still indexes every record", records(), RecordCache.index.size());
        BaseStore.openFile("frms:\\e.eml", 17).close();
        BaseStore.remove("frms:\\e.eml");
        assertFalse("a file closed with no bytes written is removed", BaseStore.fileExists("frms:\\e.eml"));
        BaseStore.remove("frms:\\x.eml");
        assertFalse(BaseStore.fileExists("frms:\\x.eml"));
        assertEquals(Arrays.asList("a.eml"), Arrays.asList(BaseStore.root.listNames("frms:\\")));
        assertNull(BaseStore.openFile("frms:\\x.eml", 2));
        byte[] other = data(2100, 3);
        write("frms:\\y.eml", other);
        assertEquals("freed pages reused", empty + 2 + 4, records());
        assertArrayEquals(other, read("frms:\\y.eml"));
        // Writing a.eml again with bigger data keeps a single listing entry and replaces its
        // content.
        write("frms:\\a.eml", big);
        assertEquals(Arrays.asList("a.eml", "y.eml"), Arrays.asList(BaseStore.root.listNames("frms:\\")));
        assertArrayEquals(big, read("frms:\\a.eml"));
    }

    @Test
    public void cardFileAndMessageFolderSetting() throws Exception {
        Phone p = Phone.start();
        assertEquals("frms:\\", BaseStore.getPath());
        // The first root is the card, which maps to target/card/card on disk, so bytes written
        // through BaseStore can be compared with java.nio reads.
        String root = BaseStore.root.listRoots()[0];
        assertEquals("card\\", root);
        File f = new File(Phone.card, "card/x.eml");
        f.delete();
        byte[] big = data(2500, 4);
        write(root + "x.eml", big);
        assertArrayEquals(big, Files.readAllBytes(f.toPath()));
        assertTrue(Arrays.asList(BaseStore.root.listNames(root)).contains("x.eml"));
        assertTrue(BaseStore.fileExists(root + "x.eml"));
        assertArrayEquals(big, read(root + "x.eml"));
        BaseStore.remove(root + "x.eml");
        assertFalse(f.exists());
        assertFalse(BaseStore.fileExists(root + "x.eml"));

        // Row 5 of the main menu opens the settings list; the row is found by its text
        // "emlStorePath=", so the order of settings does not matter.
        p.select(5);
        MenuList list = p.waitFor(MenuList.class);
        int row = 0;
        while (!list.getString(row).equals("emlStorePath=")) row++;
        p.select(row);
        p.waitFor(TextBox.class).setString("card\\mail\\");
        p.command(2);
        StartTest.showing(p, list);
        // After the setting is saved, messages go to the card folder and the access flags become
        // 1.
        assertEquals("card\\mail\\", BaseStore.getPath());
        assertEquals(1, BaseStore.getAccessFlags());
    }
}
