/*
 * Runs whole mail checks against a GreenMail server on local ports 5025 for SMTP and 5110 for
 * POP3, with a fresh server and phone for every test. Accounts are made through the account
 * editor, so the values put in its Options and Advanced tabs are what the check runs with. A check
 * runs on the session screen's worker thread; log waits for it to end and returns the status text,
 * and inbox sums each stored message up as a short token. With these, whole, partial and
 * header-only downloads, server deletions, waiting and repeated checks, a check at start-up and
 * the phone's alerts are compared as plain strings.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class MailCheckTest {
    GreenMail server;
    GreenMailUser alice;
    Phone p;

    @Before
    public void setUp() throws Exception {
        server = new GreenMail(new ServerSetup[] { new ServerSetup(5025, null, "smtp"), new ServerSetup(5110, null, "pop3") });
        server.start();
        alice = server.setUser("alice@localhost", "alice", "secret");
        p = AccountsTest.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Puts message n with the given number of body lines into alice's mailbox. */
    void deliver(int n, int lines) {
        StringBuilder body = new StringBuilder();
        // Each body line reads "line k", so the lines kept in a stored file can be counted by
        // splitting it on "line ".
        for (int i = 1; i <= lines; i++) body.append("line ").append(i).append("\r\n");
        // The subject is "Message n", which puts n's first digit at index 8 for the inbox summary.
        alice.deliver(GreenMailUtil.newMimeMessage("From: bob@localhost\r\nSubject: Message " + n
            + "\r\nDate: 0" + n + " Mar 2024 10:00:00 +0000\r\n\r\n" + body));
    }

    /** Adds the account alice (POP3 on 5110) through the editor with the given Options and Advanced tab values and makes it the default. */
    void account(String password, Object[] options, Object... advanced) throws Exception {
        // Row 4 of the main menu lists the accounts; command 1 there opens the editor, the tabs
        // are filled, command 1 saves, and the last row, the new account, is chosen.
        p.select(4);
        p.waitFor(MenuList.class);
        p.command(1);
        AccountsTest.tab(0, null, "alice@localhost");
        AccountsTest.tab(1, "alice", password, "localhost", "5110");
        AccountsTest.tab(3, options);
        AccountsTest.tab(4, advanced);
        p.command(1);
        p.select(p.waitFor(MenuList.class).size() - 1);
        home();
    }

    /** Back to the main menu. */
    void home() throws Exception {
        // Up to 200 rounds of 25 ms: command 50 on a list and 1 on the session screen, until the
        // main menu shows; it ends quietly if it never does.
        for (int i = 0; i < 200 && p.current() != p.midlet.mainList; i++) {
            if (p.current() instanceof MenuList) p.command(50);
            else if (p.current() instanceof AboutScreen) p.command(1);
            Thread.sleep(25);
        }
    }

    /** Inbox, Check mail (or Back to the inbox first); returns the session. */
    AboutScreen start() throws Exception {
        // From a finished session, command 1 returns to the inbox; otherwise row 0 of the main
        // menu opens it. Command 4 starts the check, and the inbox's dialog is the session.
        if (p.current() instanceof AboutScreen) p.command(1);
        else p.select(0);
        MenuList inbox = p.waitFor(MenuList.class);
        p.command(4);
        return inbox.dialog;
    }

    static String log(AboutScreen s) throws InterruptedException {
        // Waits up to 10 seconds, 400 rounds of 25 ms, for the worker and fails if it is still
        // running.
        for (int i = 0; i < 400 && s.worker.isAlive(); i++) Thread.sleep(25);
        assertFalse(s.worker.isAlive());
        return s.statusItem.getText();
    }

    /** Each inbox message: number, w(hole)/p(artial)/h(eaders only), body lines stored. */
    static String inbox(AboutScreen s) {
        StringBuilder b = new StringBuilder();
        // A token is the digit at index 8 of the subject, or '?' when the stored file lacks the
        // subject line; then 'h' when flag 0x100 is clear, 'p' when 0x2000 is set, else 'w'; then
        // the count of "line " in the file. For example "2p3" is message 2 stored partly with
        // three of its five lines.
        for (Item2 m = s.store.store.head; m != null; m = m.next) {
            MessageItem mi = (MessageItem) m;
            String file = new String(MessageItem.readFileBytes(BaseStore.getPath() + mi.uid + ".eml", -1, 0));
            b.append(' ').append(file.contains(mi.getSubject() + "\r\n") ? mi.getSubject().charAt(8) : '?')
                .append((m.flags & 0x100) == 0 ? 'h' : (m.flags & 0x2000) != 0 ? 'p' : 'w')
                .append(file.split("line ").length - 1);
        }
        return b.toString().trim();
    }

    @Test
    public void checkMail() throws Exception {
        deliver(1, 3);
        deliver(2, 3);
        deliver(3, 400);
        account("secret", new Object[] {1});
        AboutScreen s = start();
        String log = log(s);
        assertTrue(log, log.startsWith("alice@localhost\nReceived: 3/3\n"));
        // Three messages of 3, 3 and 400 lines are all stored whole under option 1, and all stay
        // on the server.
        assertEquals("1w3 2w3 3w400", inbox(s));
        assertEquals("Message 1 [01 Mar 2024 10:00:00 +0000]", s.store.getString(0));
        assertEquals(3, server.getReceivedMessages().length);
        deliver(4, 1);
        s = start();
        // The second check gets only the new message, "Received: 1/4".
        assertTrue(log(s).contains("\nReceived: 1/4\n"));
        assertEquals("1w3 2w3 3w400 4w1", inbox(s));
        for (int n = 5; n <= 10; n++) deliver(n, 1);
        assertTrue(log(start()).contains("\nReceived: 6/10\n"));
        p.command(1);
        InboxTest inbox = new InboxTest();
        inbox.p = p;
        // After row 0, message 1, is deleted locally, the nine rows are messages 2 to 10, so row 8
        // is message 10; the next check receives message 1 again and deletes message 10 on the
        // server, leaving "Message 1" first and nine in all.
        inbox.delete(0, 48, 129);
        inbox.delete(8, 10, 91);
        home();
        assertTrue(log(start()).contains("\nReceived: 1/10\nDeleted on server: 1"));
        assertEquals("id 1 is not the stored id 10", "Message 1", server.getReceivedMessages()[0].getSubject());
        assertEquals(9, server.getReceivedMessages().length);
    }

    @Test
    public void downloadOptions() throws Exception {
        String n = null;
        // Each row fills the Options tab field by field, a null keeping a field as it is and the
        // empty row keeping every default; expected and left give the tokens and the server count
        // for each round, so round 1 keeps three lines of each longer message and leaves all three
        // on the server.
        Object[][] options = { {0, n, n, n, n, n, n, "0"}, {2, "3", n, n, n, n, n, "0"}, {}, {1, n, false, n, "1300", n, n, n, n, n, "2"} };
        String[] expected = { "1h0 2h0 3h0", "1w2 2p3 3p3", "1w2 2w5 3h0", "2w5 3h0" };
        int[] left = { 3, 3, 3, 2 };
        for (int k = 0; k < options.length; k++) {
            // A new server and phone for each round after the first, so every round starts with an
            // empty mailbox and store.
            if (k > 0) {
                tearDown();
                setUp();
            }
            deliver(1, 2);
            deliver(2, 5);
            deliver(3, 400);
            account("secret", options[k]);
            AboutScreen s = start();
            String log = log(s);
            assertEquals(log, expected[k], inbox(s));
            assertEquals(log, left[k], server.getReceivedMessages().length);
        }
    }

    @Test
    public void errorsEndInTheLog() throws Exception {
        // With no account the log starts with the no-account line; home then leaves the finished
        // session.
        String log = log(start());
        assertTrue(log, log.startsWith("No account to check!\n"));
        home();
        deliver(1, 1);
        account("wrong", new Object[0]);
        log = log(start());
        // A wrong password ends the check with the server's -ERR reply in the log and nothing
        // stored.
        assertTrue(log, log.startsWith("alice@localhost\nSending password...:-ERR"));
        assertEquals(0, ((AboutScreen) p.current()).store.size());
    }

    @Test
    public void askOnConnectShowsTheOptionsFirst() throws Exception {
        deliver(1, 1);
        deliver(2, 5);
        // The one Advanced value true makes the check show an Options form first, while the
        // session's status reads "Please wait...".
        account("secret", new Object[0], true);
        AboutScreen s = start();
        StartTest.until("a form over the session", () -> p.current() != s && p.current() instanceof Form);
        Form options = (Form) p.current();
        // The form's listener may be set after the form is shown, so it is awaited before a
        // command is pressed.
        for (int i = 0; i < 200 && Phone.listener(options) == null; i++) Thread.sleep(25);
        assertEquals("Options", options.getTitle());
        assertEquals("Please wait...", s.statusItem.getText());
        // The last Options field set to "0" and the command of priority 13 give a header-only
        // download, "1h0 2h0".
        AccountsTest.fill(options, 0, null, null, null, null, null, null, "0");
        AccountsTest.press(options, 13);
        String log = log(s);
        assertEquals(log, "1h0 2h0", inbox(s));
    }

    @Test
    public void periodicCheckReportsAChange() throws Exception {
        deliver(1, 1);
        account("secret", new Object[0]);
        // With emailWaiting set to 1, command 5 starts a wait of 60 s before the next check; with
        // 0, checks repeat at once.
        Setting.store(false, "emailWaiting", 1, null);
        AboutScreen s = start();
        log(s);
        p.command(5);
        StartTest.until("waits 60 s", () -> s.progressMax == 60 && "Waiting for the next check...".equals(s.statusItem.getText()));
        p.command(1);
        log(s);
        Setting.store(false, "emailWaiting", 0, null);
        p.command(5);
        StartTest.until("the check repeats", () -> s.cycles >= 2);
        deliver(2, 1);
        // A message delivered between repeated checks is reported as a change but not stored, so
        // the store still holds one message.
        StartTest.until("change reported", () -> "The mailbox has changed!".equals(s.statusItem.getText()));
        assertEquals(1, s.store.size());
        p.command(1);
        log(s);
    }

    @Test
    public void checkAtStart() throws Exception {
        deliver(1, 1);
        account("secret", new Object[0]);
        // The record store is closed and the static instance and settings cleared, so the new
        // MailMan reads the stored StartUpCheckMail setting as on a fresh start and opens a
        // session by itself.
        Setting.store(false, "StartUpCheckMail", 1, null);
        MailMan.recordStore.closeRecordStore();
        MailMan.instance = null;
        Setting.registry = null;
        p.midlet = new MailMan();
        p.midlet.startApp();
        String log = log(p.waitFor(AboutScreen.class));
        assertTrue(log, log.startsWith("alice@localhost\nReceived: 1/1\n"));
    }

    @Test
    public void notificationAfterACheck() throws Exception {
        Device device = DeviceFactory.getDevice();
        java.util.List<Object> vibrations = new java.util.ArrayList<>();
        // The emulator's device is wrapped in a proxy that records each vibrate argument and
        // passes every call on; finally puts the first device back.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (o, m, a) -> {
            if (m.getName().equals("vibrate")) vibrations.add(a[0]);
            return m.invoke(device, a);
        }));
        try {
            deliver(1, 1);
            account("secret", new Object[0]);
            // Over the three checks two vibrations of 2000 are recorded; a missing melody file
            // shows in the log only on the check that fails after the password change, and with
            // melodyPlay and vibrate at 0 no player is made.
            Setting.store(false, "vibrate", 2, null);
            Setting.store(false, "flashBacklight", 1, null);
            Setting.store(false, "melodyPathErr", 0, "card\\none.mid");
            AboutScreen s = start();
            String log = log(s);
            assertFalse(log, log.contains("Melody"));
            assertNotNull(((midp2Media) s.deviceAlerts).player);
            assertEquals("[2000]", vibrations.toString());
            alice.setPassword("changed");
            log = log(start());
            assertTrue(log, log.contains("\nMelody: "));
            Setting.store(false, "melodyPlay", 0, null);
            Setting.store(false, "vibrate", 0, null);
            s = start();
            log = log(s);
            assertFalse(log, log.contains("Melody"));
            assertNull(((midp2Media) s.deviceAlerts).player);
            assertEquals("[2000, 2000]", vibrations.toString());
        } finally {
            DeviceFactory.setDevice(device);
        }
    }
}
