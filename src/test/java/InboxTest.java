/*
 * Tests deleting and moving inbox messages after real checks against the POP3 server that
 * ReaderTest runs. The delete helper selects a row, runs a command, keeps the text of the
 * confirmation form and answers it, then returns the list shown next. The tests compare the rows,
 * their icons, the stored .eml files and the number of messages left on the server; the server is
 * stopped once after the class.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.Test;

public class InboxTest {
    static final String A = ReaderTest.FROM + "A\n\nsmall\n", B = ReaderTest.FROM + "B\n\nother\n";
    Phone p;
    String asked;

    /** Runs an inbox command on a row and answers its confirmation with the given command. */
    MenuList delete(int row, int command, int answer) throws Exception {
        p.waitFor(MenuList.class).setSelectedIndex(row, true);
        p.command(command);
        Form f = p.waitFor(Form.class);
        asked = ((StringItem) f.get(0)).getText();
        p.command(answer);
        // Waiting for the form to go first means the list returned is the one shown after the
        // answer has run.
        ReaderTest.until(() -> p.current() != f);
        return p.waitFor(MenuList.class);
    }

    @AfterClass
    public static void done() {
        ReaderTest.done();
    }

    /**
     * A row's message file is the message path, the item's uid and ".eml".
     */
    static String eml(MenuList l, int row) {
        return BaseStore.getPath() + ((MessageItem) l.store.itemAt(row)).uid + ".eml";
    }

    static int onServer() {
        return ReaderTest.server.getReceivedMessages().length;
    }

    @Test
    public void deleteMessage() throws Exception {
        p = ReaderTest.start();
        Account a = ReaderTest.account();
        a.leaveOnServer = false;
        // Without leaving mail on the server and with a 200-byte limit, the small message is
        // downloaded and removed from the server, while the 40-line one stays there, so the server
        // holds one.
        a.maxDownloadSize = 200;
        MenuList l = ReaderTest.check(p, a, A, ReaderTest.FROM + "Big\n\n" + ReaderTest.lines(1, 40));
        assertEquals(1, onServer());
        String file = eml(l, 0);
        assertTrue(BaseStore.fileExists(file));
        // Command 10 answered with 91 removes the row and file of a message no longer on the
        // server; one still on the server only gets the deleted icon, and the next check removes
        // it from both.
        l = delete(0, 10, 91);
        assertEquals("a message no longer on the server is removed", 1, l.size());
        assertEquals("Big []", l.getString(0));
        assertFalse(BaseStore.fileExists(file));
        l = delete(0, 10, 91);
        assertEquals("a message on the server is marked", 1, l.size());
        assertSame(MailMan.loadImage("emaildel.png"), l.getImage(0));
        assertEquals(1, onServer());
        l = ReaderTest.check(p, a);
        assertEquals(0, l.size());
        assertEquals(0, onServer());
    }

    @Test
    public void deleteLocallyAndAll() throws Exception {
        p = ReaderTest.start();
        MenuList l = ReaderTest.check(p, ReaderTest.account(), A, B, ReaderTest.FROM + "C\n\nthird\n");
        assertEquals(3, l.size());
        // Command 48 answered with 129 deletes on the phone only: the row goes while the server
        // keeps all three messages.
        l = delete(0, 48, 129);
        assertEquals(2, l.size());
        assertEquals("B []", l.getString(0));
        // Command 11 asks "Delete all?"; answer 90 leaves the rows unmarked and 92 marks every row
        // as deleted.
        l = delete(0, 11, 90);
        assertEquals("\nDelete all?", asked);
        assertEquals(2, l.size());
        assertNotSame(MailMan.loadImage("emaildel.png"), l.getImage(0));
        l = delete(0, 11, 92);
        assertEquals(2, l.size());
        assertSame(MailMan.loadImage("emaildel.png"), l.getImage(0));
        assertSame(MailMan.loadImage("emaildel.png"), l.getImage(1));
        // Command 49 answered with 130 removes every remaining row locally, still leaving three on
        // the server.
        l = delete(1, 49, 130);
        assertEquals(0, l.size());
        assertEquals(3, onServer());
    }

    @Test
    public void moveToSaved() throws Exception {
        p = ReaderTest.start();
        Account a = ReaderTest.account();
        a.leaveOnServer = false;
        MenuList l = ReaderTest.check(p, a, A, B);
        String file = eml(l, 1);
        l.setSelectedIndex(1, true);
        // Command 45 moves the selected row out of the inbox; 50 goes back to the main menu, where
        // row 2 opens the saved folder in mode 4 holding that message with its body.
        p.command(45);
        assertEquals(1, l.size());
        assertEquals("A []", l.getString(0));
        p.command(50);
        ReaderTest.until(() -> p.current() == p.midlet.mainList);
        p.select(2);
        MenuList saved = p.waitFor(MenuList.class);
        assertEquals(4, saved.mode);
        assertEquals(1, saved.size());
        assertEquals("B []", saved.getString(0));
        MessageCanvas c = ReaderTest.open(p, 0);
        assertEquals("other|", ReaderTest.text(c));
        p.command(2);
        // Deleting from the saved folder removes the same .eml file the inbox row used, so the
        // move kept the file in place.
        saved = delete(0, 10, 91);
        assertEquals(0, saved.size());
        assertFalse(BaseStore.fileExists(file));
    }
}
