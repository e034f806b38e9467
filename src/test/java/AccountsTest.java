/*
 * Tests the account screens through the Phone harness. Each test opens main-menu row 4, the
 * account list, and triggers commands by priority, the same way the screens dispatch them. fill
 * and read access editor tabs by item position, and stored reloads record store 7 to check what
 * was actually saved. The tests cover adding, editing, choosing the default and deleting, refusing
 * bad values, adjusting out-of-range numbers, the discard confirmation, and keeping one default
 * after a delete.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.Before;
import org.junit.Test;

public class AccountsTest {
    /**
     * The harness is static so that the static helpers below can use it.
     */
    static Phone p;

    static Phone start() throws Exception {
        return p = Phone.start();
    }

    @Before
    public void setUp() throws Exception {
        start().select(4);
        p.waitFor(MenuList.class);
    }

    static void press(Displayable d, int priority) throws Exception {
        // Only the priority matters, because the screens switch on getPriority. The call runs on
        // the event thread, like a real key press.
        Phone.onEventThread(() -> Phone.listener(d).commandAction(new Command("", Command.SCREEN, priority), d));
    }

    /** Types values into a form: String into a TextField, Boolean into choice 0, Integer picks that choice; null skips. */
    static void fill(Form f, Object... v) {
        for (int i = 0; i < v.length; i++) {
            if (v[i] instanceof String) ((TextField) f.get(i)).setString((String) v[i]);
            else if (v[i] instanceof Boolean) ((ChoiceGroup) f.get(i)).setSelectedIndex(0, (Boolean) v[i]);
            else if (v[i] != null) ((ChoiceGroup) f.get(i)).setSelectedIndex((Integer) v[i], true);
        }
    }

    /** The values of a form's inputs, as fill takes them, joined by '|'. */
    static String read(Form f) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            Item it = f.get(i);
            if (it instanceof TextField) s.append('|').append(((TextField) it).getString());
            else if (it instanceof ChoiceGroup) {
                ChoiceGroup c = (ChoiceGroup) it;
                // A group with one entry reads as true or false, and any other group reads as "#"
                // plus its selected index; this mirrors the Boolean and Integer inputs of fill.
                s.append('|').append(c.size() == 1 ? "" + c.isSelected(0) : "#" + c.getSelectedIndex());
            }
        }
        // substring(1) drops the leading '|'; a form with no inputs would throw here.
        return s.substring(1);
    }

    static Form open(int row) throws Exception {
        AccountEditor ed = p.waitFor(AccountEditor.class);
        // Selecting a row of the editor list opens that tab as a Form.
        Phone.onEventThread(() -> { ed.setSelectedIndex(row, true); ed.commandAction(List.SELECT_COMMAND, ed); });
        return p.waitFor(Form.class);
    }

    /** Opens a tab of the editor, types the values and closes it; returns the form. */
    static Form tab(int row, Object... v) throws Exception {
        Form f = open(row);
        fill(f, v);
        // A tab is closed with priority row + 10, so tab 2 closes with 12.
        press(f, row + 10);
        return f;
    }

    static String show(int row) throws Exception {
        Form f = open(row);
        String s = read(f);
        press(f, row + 10);
        // Waiting for the editor again ensures the next open starts from the tab list.
        p.waitFor(AccountEditor.class);
        return s;
    }

    static Account stored(String address) {
        // A new cache reads the store directly, so it shows what was written rather than what the
        // screen holds.
        RecordCache c = new RecordCache(7);
        c.load(0);
        for (Item2 a = c.head; a != null; a = a.next) if (a.getLabel().equals(address)) return (Account) a;
        return null;
    }

    static void add(String address) throws Exception {
        // In the account list, command 1 creates a new account; inside the editor, command 1 saves
        // it.
        p.command(1);
        tab(0, null, address);
        p.command(1);
        p.waitFor(MenuList.class);
    }

    @Test
    public void newSaveChooseEditDelete() throws Exception {
        p.command(1);
        AccountEditor ed = p.waitFor(AccountEditor.class);
        assertEquals(5, ed.size());
        for (int row = 0; row < 5; row++) {
            // Saving each tab unchanged must return to the same editor, which proves that the
            // defaults pass validation.
            tab(row);
            assertSame("defaults of tab " + row + " pass", ed, p.waitFor(AccountEditor.class));
        }
        tab(0, "Alice", "alice@localhost", "Regards");
        tab(1, "alice", "secret", "localhost", "5110", true, "5995", true);
        tab(2, "smtp.local", "5025", true, "5465", 3, "bob", "pw");
        tab(3, 2, "7", false, null, "20000", null, null, "4000", null, null, "3");
        tab(4, true, "250", null, "42");
        String[] typed = { "Alice|alice@localhost|Regards", "alice|secret|localhost|5110|true|5995|true",
            "smtp.local|5025|true|5465|#3|bob|pw", "#2|7|false|20000|4000|3", "true|250|42" };
        for (int row = 0; row < 5; row++) assertEquals(typed[row], show(row));

        p.command(1);
        MenuList list = p.waitFor(MenuList.class);
        assertEquals(1, list.size());
        assertEquals("alice@localhost", list.getString(0));
        Account a = stored("alice@localhost");
        assertEquals("Alice|alice@localhost|Regards|alice|secret|localhost|5110|true|5995|smtp.local|5025|true|5465|3|bob|pw",
            String.join("|", a.displayName, a.emailAddress, a.signature, a.userName, a.password, a.popHost, "" + a.popPort,
                "" + a.popSsl, "" + a.popSslPort, a.smtpHost, "" + a.smtpPort, "" + a.smtpSsl, "" + a.smtpSslPort,
                "" + a.smtpAuthMode, a.smtpUserName, a.smtpPassword));
        // 256 is 0x100 alone: the first account is included in every check but is not yet the
        // default.
        assertEquals("false|true|7|false|20000|4000|3|true|250|42|256",
            String.join("|", "" + a.downloadFull, "" + a.fetchHeaders, "" + a.topLines, "" + a.leaveOnServer,
                "" + a.maxDownloadSize, "" + a.autoDownloadSize, "" + a.maxMessages, "" + a.promptOnConnect,
                "" + a.sendDelay, "" + a.id, "" + (a.flags & 0x1f0)));

        add("bob@localhost");
        assertEquals(2, list.size());
        // Selecting a row makes that account the default and clears the flag on the other account.
        p.select(1);
        assertEquals(0x10, stored("bob@localhost").flags & 0x10);
        p.select(0);
        p.select(0);
        assertEquals(0x10, stored("alice@localhost").flags & 0x10);
        assertEquals(0, stored("bob@localhost").flags & 0x10);

        // After a round trip through the main menu, the list is rebuilt and only the default row
        // has an icon.
        p.command(50);
        StartTest.showing(p, p.midlet.mainList);
        p.select(4);
        list = p.waitFor(MenuList.class);
        int alice = list.getString(0).equals("alice@localhost") ? 0 : 1;
        assertNotNull(list.getImage(alice));
        assertNull(list.getImage(1 - alice));
        list.setSelectedIndex(alice, true);
        p.command(2);
        for (int row = 0; row < 5; row++) assertEquals(typed[row], show(row));
        // Back on an unchanged editor returns straight to the list, with no confirmation.
        press(p.waitFor(AccountEditor.class), 100);
        p.waitFor(MenuList.class);

        list.setSelectedIndex(alice, true);
        // Command 10 asks for confirmation before deleting, and 91 confirms it.
        p.command(10);
        press(p.waitFor(Form.class), 91);
        p.waitFor(MenuList.class);
        assertEquals(1, list.size());
        assertEquals("bob@localhost", list.getString(0));
        assertNull(stored("alice@localhost"));
        assertNotNull(stored("bob@localhost"));
    }

    @Test
    public void badValuesKeepTheForm() throws Exception {
        p.command(1);
        // Each pair gives a tab and an input position, matched with the value at the same index of
        // values; empty fields and zero ports are among the values refused.
        int[][] bad = { {0, 1}, {0, 1}, {1, 2}, {1, 3}, {1, 5}, {2, 0}, {2, 1}, {2, 3}, {1, 3}, {3, 1} };
        String[] values = { "alice", "", "", "0", "0", "", "0", "0", "", "" };
        for (int k = 0; k < bad.length; k++) {
            Form f = open(bad[k][0]);
            TextField t = (TextField) f.get(bad[k][1]);
            String good = t.getString();
            t.setString(values[k]);
            press(f, bad[k][0] + 10);
            assertEquals("Invalid value!", p.waitFor(Alert.class).getString());
            // After the alert, the editor still holds the same form, so the other typed values are
            // not lost.
            assertSame(f, ((AccountEditor) Phone.listener(f)).form);
            t.setString(good);
            press(f, bad[k][0] + 10);
            p.waitFor(AccountEditor.class);
        }
        // Numbers out of range are adjusted rather than refused: 500 lines becomes 100, and 10 and
        // 5000 both become 1300.
        tab(3, null, "500", null, null, "10", null, null, "5000");
        tab(4, null, "20000");
        assertEquals("#0|100|true|1300|1300|0", show(3));
        assertTrue(show(4).startsWith("false|10000|"));
        AccountEditor ed = p.waitFor(AccountEditor.class);
        // Answer 20 keeps the editor and 101 discards it; afterwards nothing has been stored.
        for (int answer : new int[] {20, 101}) {
            press(ed, 100);
            Form confirm = p.waitFor(Form.class);
            assertEquals("Discard the changes?", ((StringItem) confirm.get(0)).getText());
            press(confirm, answer);
        }
        assertEquals(0, p.waitFor(MenuList.class).size());
        assertNull(stored("user@example.com"));
    }

    @Test
    public void deleteAboveTheDefaultKeepsOneDefault() throws Exception {
        MenuList list = p.waitFor(MenuList.class);
        for (String a : new String[] {"a@x", "b@x", "c@x"}) add(a);
        // After c is made the default, a is deleted, so the rows move up and row 0 becomes b.
        // Choosing b must then move the flag off c.
        p.select(2);
        list.setSelectedIndex(0, true);
        p.command(10);
        press(p.waitFor(Form.class), 91);
        p.waitFor(MenuList.class);
        p.select(0);
        assertEquals(0x10, stored("b@x").flags & 0x10);
        assertEquals(0, stored("c@x").flags & 0x10);
    }
}
