/*
 * Tests the settings list and its integer editor through the emulated phone. openEditor starts the
 * MIDlet, opens main menu entry 5 and opens the editor for the showMIcon row. stored() clears the
 * cached registry and record index before the lookup, so the value is read back from the store
 * rather than from memory.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class SettingsTest {
    Phone p;
    MenuList list;

    /** Starts the MIDlet, opens Settings and the editor of showMIcon. */
    TextBox openEditor() throws Exception {
        p = Phone.start();
        p.select(5);
        list = p.waitFor(MenuList.class);
        int row = 0;
        while (!list.getString(row).startsWith("showMIcon=")) row++;
        p.select(row);
        TextBox box = p.waitFor(TextBox.class);
        assertEquals("int:showMIcon", box.getTitle());
        return box;
    }

    static int stored(String name) {
        Setting.registry = null;
        RecordCache.index = null;
        return Setting.findByName(name).intValue;
    }

    @Test
    public void listShowsSettingsAndSavedIntIsStored() throws Exception {
        TextBox box = openEditor();
        int n = 0;
        // Each row must show the label of the registry item at the same position, with no extra
        // rows.
        for (Item2 s = Setting.registry.head; s != null; s = s.next, n++) assertEquals(s.getLabel(), list.getString(n));
        assertEquals(n, list.size());
        assertTrue(n >= 3);
        assertEquals("1", box.getString());
        box.setString("42");
        p.command(2);
        StartTest.showing(p, list);
        assertEquals("showMIcon=42", list.getString(list.getSelectedIndex()));
        assertEquals(42, stored("showMIcon"));
    }

    @Test
    public void emptyIntIsRefusedAndBackAsksBeforeDiscarding() throws Exception {
        TextBox box = openEditor();
        box.setString("");
        p.command(2);
        Alert a = p.waitFor(Alert.class);
        // An empty value is refused with the e00 text; dismissing the alert returns to the same
        // editor.
        assertEquals(MailMan.localize("e00"), a.getString());
        Phone.listener(a).commandAction(Alert.DISMISS_COMMAND, a);
        StartTest.showing(p, box);
        box.setString("7");
        // Leaving a changed value opens a d09 confirmation; command 20 returns with 7 kept,
        // command 101 discards, so the stored value stays 1.
        p.command(100);
        Form f = p.waitFor(Form.class);
        assertEquals(MailMan.localize("d09"), ((StringItem) f.get(0)).getText());
        p.command(20);
        StartTest.showing(p, box);
        assertEquals("7", box.getString());
        p.command(100);
        p.waitFor(Form.class);
        p.command(101);
        StartTest.showing(p, list);
        assertEquals(1, stored("showMIcon"));
        // Leaving an unchanged editor returns straight to the list, with no form.
        p.command(2);
        box = p.waitFor(TextBox.class);
        p.command(100);
        StartTest.showing(p, list);
    }
}
