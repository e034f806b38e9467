/*
 * Tests the reader canvas on mail fetched from a GreenMail POP3 server on ports 6025 and 6110,
 * shared by the class and by InboxTest and purged before each phone start. check saves an account
 * and runs one inbox check per message; the reader is then driven by keys and commands on the
 * display's event thread. text rebuilds the visible lines from the canvas's line table and its
 * part's decoder, so assertions see what paint would draw. Scrolling, transfer and charset
 * decoding, HTML stripping, dot lines, header views, partial downloads and saving attachments to
 * the card are covered.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.*;

import org.junit.AfterClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class ReaderTest {
    static GreenMail server;
    static final String FROM = "From: bob@localhost\nSubject: ";
    Phone p;

    /** Phone.start on a purged mailbox */
    static Phone start() throws Exception {
        // The server is made on first use and then kept for later tests and classes; done clears
        // it so the next start makes a new one.
        if (server == null) {
            server = new GreenMail(new ServerSetup[]{ new ServerSetup(6025, null, "smtp"), new ServerSetup(6110, null, "pop3")});
            server.setUser("alice@localhost", "alice", "secret");
            server.start();
        }
        server.purgeEmailFromAllMailboxes();
        return Phone.start();
    }

    @AfterClass
    public static void done() {
        if (server != null) server.stop();
        server = null;
    }

    /** The default account on the test server; messages below 100000 bytes are downloaded whole. */
    static Account account() {
        Account a = new Account();
        a.flags = 0x17;
        a.id = 7;
        a.popHost = "localhost";
        a.popPort = 6110;
        a.userName = "alice";
        a.password = "secret";
        // Both limits at 100000 bytes keep every test message here whole unless a test lowers
        // them.
        a.autoDownloadSize = a.maxDownloadSize = 100000;
        return a;
    }

    static String lines(int from, int to) {
        StringBuilder b = new StringBuilder();
        // Gives "line k\n" for each k from from to to inclusive; assertions turn '\n' into '|' to
        // match text.
        for (int i = from; i <= to; i++) b.append("line ").append(i).append('\n');
        return b.toString();
    }

    /** Saves the account and runs Check mail from the inbox once per message (a check names the
     * files of the messages it gets by the clock, so two in one millisecond would share a file). */
    static MenuList check(Phone p, Account a, String... messages) throws Exception {
        // The account is stored in RecordCache mode 7, where the check reads it.
        new RecordCache(7).save(a);
        if (!(p.current() instanceof MenuList)) p.select(0);
        int i = 0;
        // The loop runs at least once, so check with no messages still runs one check; each round
        // delivers one message with LF turned into CRLF, runs Check mail (4), waits for the worker
        // and goes back with 1.
        do {
            if (i < messages.length)
                server.getUserManager().getUser("alice").deliver(GreenMailUtil.newMimeMessage(messages[i].replace("\n", "\r\n")));
            p.waitFor(MenuList.class);
            p.command(4);
            AboutScreen s = p.waitFor(AboutScreen.class);
            until(() -> !s.worker.isAlive());
            // If the worker is still running when until gives up, the session log is the failure
            // message.
            assertFalse(String.valueOf(s.log), s.worker.isAlive());
            p.command(1);
            until(() -> p.current() != s);
        } while (++i < messages.length);
        return p.waitFor(MenuList.class);
    }

    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times 5 ms, five seconds, and returns quietly on timeout, so callers
        // assert the result.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(5);
    }

    /** Waits until the display has run what was queued before (the reader loads its body so). */
    static void settle() throws Exception {
        // An empty action on the event thread ends only after everything queued before it has run.
        Phone.onEventThread(() -> { });
    }

    static MessageCanvas open(Phone p, int row) throws Exception {
        p.select(row);
        MessageCanvas c = p.waitFor(MessageCanvas.class);
        settle();
        return c;
    }

    /** Presses a key as the phone does, on the display's thread, which also paints with the same reader. */
    static void key(MessageCanvas c, int key) throws Exception {
        Phone.onEventThread(() -> c.keyPressed(key));
    }

    /** The text lines that paint() draws, each ended by '|'. */
    static String text(MessageCanvas c) throws Exception {
        StringBuilder b = new StringBuilder();
        Phone.onEventThread(() -> {
            MessageCanvas.Decoder r = ((MessageCanvas.Part) c.parts.elementAt(c.partIndex)).reader;
            // On the first part at the top the title bar takes the first line, and a status
            // message takes the last; with room for 10 lines at the top, 9 text lines are read.
            int top = c.partIndex == 0 && c.atTop ? c.lineHeight : 0;
            int end = c.statusMessage != null ? c.height - c.lineHeight : c.height;
            for (int i = c.firstLine; i < c.lines.size() && top + c.lineHeight <= end; i++, top += c.lineHeight) {
                MessageCanvas.Line l = (MessageCanvas.Line) c.lines.elementAt(i);
                // For each line the decoder is moved to its start and read until past its end or
                // up to a 0 character.
                r.pos = l.start;
                for (char ch; l.start <= l.end && r.pos <= l.end && (ch = r.nextChar()) != 0; ) b.append(ch);
                b.append('|');
            }
        });
        return b.toString();
    }

    /** The commands of a screen as " priority=label" */
    static String commands(Displayable d) throws Exception {
        // The command list is read through getCommands by reflection and written as "
        // priority=label".
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        StringBuilder b = new StringBuilder();
        for (Object o : (java.util.Vector) m.invoke(d))
            b.append(' ').append(((Command) o).getPriority()).append('=').append(((Command) o).getLabel());
        return b.toString();
    }

    MessageCanvas back(MessageCanvas c, int priority) throws Exception {
        p.command(priority);
        settle();
        return p.waitFor(MessageCanvas.class);
    }

    @Test
    public void readPlainText() throws Exception {
        p = start();
        check(p, account(), FROM + "Hello\n\n" + lines(1, 60));
        MessageCanvas c = open(p, 0);
        // page is lines per screen; 8 scrolls one line, the first press only hiding the title, 9
        // moves a page, after 9, 9 and 3 the first line is back where one 9 left it, 2 scrolls up
        // one line and 1 returns to the top.
        int page = c.height / c.lineHeight;
        assertEquals("Hello []", c.title);
        assertTrue(c.atTop);
        assertEquals(lines(1, page - 1).replace('\n', '|'), text(c));
        key(c, Canvas.KEY_NUM8);
        assertFalse("the first step hides the title bar", c.atTop);
        assertEquals(lines(1, page).replace('\n', '|'), text(c));
        key(c, Canvas.KEY_NUM8);
        assertEquals(lines(2, page + 1).replace('\n', '|'), text(c));
        key(c, Canvas.KEY_NUM9);
        assertEquals(page + 1, c.firstLine);
        key(c, Canvas.KEY_NUM9);
        key(c, Canvas.KEY_NUM3);
        assertEquals(page + 1, c.firstLine);
        key(c, Canvas.KEY_NUM2);
        assertEquals(lines(page + 1, 2 * page).replace('\n', '|'), text(c));
        key(c, Canvas.KEY_NUM1);
        assertTrue(c.atTop);
        assertEquals(lines(1, page - 1).replace('\n', '|'), text(c));
    }

    @Test
    public void decodeParts() throws Exception {
        p = start();
        String ct = "Content-Type: text/plain; charset=";
        MenuList l = check(p, account(),
            FROM + "QP\n" + ct + "utf-8\nContent-Transfer-Encoding: quoted-printable\n\nsoft=\n break =3D caf=C3=A9\n",
            FROM + "B64\n" + ct + "utf-8\nContent-Transfer-Encoding: base64\n\naGVsbG8g\nYmFzZTY0Cg==\n",
            FROM + "Alt\nContent-Type: multipart/alternative; boundary=\"zz\"\n\n--zz\nContent-Type: text/html\n\n<p>html</p>\n"
                + "--zz\nContent-Type: text/plain\n\nplain one\n--zz--\n",
            FROM + "Html\nContent-Type: text/html\n\n<html><head><title>Title</title><style>p {}</style></head>"
                + "<body><p>Hello &amp; <b>world</b></p>bye<br>end</body></html>\n",
            FROM + "Cyr\n" + ct + "iso-8859-1\n\n\u00cf\u00f0\u00e8\u00e2\u00e5\u00f2\n",
            FROM + "Dots\n\n..two\n.one\n.\n>\n",
            FROM + "Parts\nContent-Type: multipart/mixed; boundary=\"p\"\n\n--p\nContent-Type: text/plain\n\n" + lines(1, 30)
                + "--p\nContent-Type: text/plain\n\n   \n--p\nContent-Type: text/plain\n\nthird\n--p--\n");
        // First screens of messages 0 to 4: quoted-printable with a soft line break, base64 over
        // two lines, the plain part chosen over HTML, HTML with head, tags and entities removed
        // and breaks from the paragraph end and br, and ISO-8859-1 text.
        String[] shown = { "soft break = caf\u00e9|", "hello base64|", "plain one|", "Hello & world|bye|end|", "\u00cf\u00f0\u00e8\u00e2\u00e5\u00f2|" };
        for (int i = 0; i < shown.length; i++) {
            MessageCanvas c = open(p, i);
            assertEquals(c.title, shown[i], text(c));
            if (i == 4) {
                // The fifth message offers windows-1251 at priority 5; reading it that way gives
                // other text, and priority 4 brings the first text back.
                assertTrue(commands(c).contains(" 5=windows-1251"));
                c = back(c, 5);
                assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442|", text(c));
                c = back(c, 4);
                assertEquals(shown[i], text(c));
            }
            p.command(2);
        }
        // The stored file equals the sent body after the dots the server added for the POP3
        // transfer are removed.
        assertTrue("a line starting with a dot loses only the dot the server added",
            new String(MessageItem.readFileBytes(InboxTest.eml(l, 5), -1, 0)).endsWith("\r\n\r\n..two\r\n.one\r\n.\r\n>\r\n"));
        MessageCanvas c = open(p, 5);
        assertEquals("..two|.one|.|>|", text(c));
        byte[] lt = "x <".getBytes();
        // stripHtml returns the length kept; input ending in '<' keeps all three bytes.
        assertEquals("HTML that ends in '<'", "x <", new String(lt, 0, c.stripHtml(lt, 0, lt.length, 0)));
        // Command 51 shows the body in a TextBox, 53 leaves it and 2 goes back to the list.
        p.command(51);
        assertEquals("..two\n.one\n.\n>", p.waitFor(TextBox.class).getString().trim());
        p.command(53);
        p.command(2);
        c = open(p, 6);
        // 9 is pressed at most 10 times until the second part shows; its blank line draws as one
        // empty line.
        for (int i = 0; i < 10 && c.partIndex == 0; i++) key(c, Canvas.KEY_NUM9);
        assertEquals("an empty part shows no line of the one before", "|", text(c));
        key(c, Canvas.KEY_NUM9);
        assertEquals("third|", text(c));
    }

    @Test
    public void headerViews() throws Exception {
        p = start();
        Account a = account();
        // With a 500-byte limit the 30-line message is stored whole and the 60-line one as headers
        // only, so its reader shows just the headers and lacks command 50.
        a.autoDownloadSize = 500;
        check(p, a, FROM + "Small\n\n" + lines(1, 30), FROM + "Big\n\n" + lines(1, 60));
        MessageCanvas c = open(p, 1);
        assertEquals("From: bob@localhost|Subject: Big||", text(c));
        assertFalse(commands(c).contains(" 50="));
        p.command(2);
        c = open(p, 0);
        assertEquals("line 1|", text(c).substring(0, 7));
        // Command 52 opens a separate header view, and going back from it returns the same reader.
        MessageCanvas h = back(c, 52);
        assertNotSame(c, h);
        assertEquals("From: bob@localhost|Subject: Small||", text(h));
        h.message.format = 0;
        key(h, Canvas.KEY_NUM5);
        h.message.format = 1;
        assertSame(c, back(h, 2));
        key(c, Canvas.KEY_NUM8);
        key(c, Canvas.KEY_NUM8);
        p.command(51);
        assertEquals(lines(2, 30).trim(), p.waitFor(TextBox.class).getString());
        assertSame(c, back(c, 53));
        // Command 50 puts the headers in as a first part before the body, so 9 moves on to the
        // body.
        back(c, 50);
        assertEquals(2, c.parts.size());
        assertEquals("From: bob@localhost|Subject: Small||", text(c));
        key(c, Canvas.KEY_NUM9);
        assertEquals(1, c.partIndex);
        assertEquals("line 1|", text(c).substring(0, 7));
    }

    @Test
    public void partialMessage() throws Exception {
        p = start();
        Account a = account();
        // Nothing is downloaded whole; headers and the first three lines are fetched, so a
        // two-line message is already whole and lacks command 1.
        a.autoDownloadSize = 0;
        a.fetchHeaders = true;
        a.topLines = 3;
        MenuList l = check(p, a, FROM + "Long\n\n" + lines(1, 20), FROM + "Short\n\n" + lines(1, 2));
        MessageCanvas c = open(p, 1);
        assertFalse("a message shorter than the lines asked for is whole", commands(c).contains(" 1="));
        assertEquals("line 1|line 2|", text(c));
        p.command(2);
        c = open(p, 0);
        assertEquals("line 1|line 2|line 3|", text(c));
        assertTrue(commands(c).contains(" 1=Get whole message"));
        // "Get whole message" gives the row the waiting icon, and the next check fetches the rest.
        p.command(1);
        p.waitFor(MenuList.class);
        assertSame(MailMan.loadImage("emailwaitbody.png"), l.getImage(0));
        check(p, a);
        c = open(p, 0);
        assertFalse(commands(c).contains(" 1="));
        assertTrue(text(c).startsWith("line 1|line 2|line 3|line 4|"));
    }

    @Test
    public void saveAttachment() throws Exception {
        p = start();
        byte[] bin = new byte[300];
        for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 7);
        // The binary part is MIME base64 in 76-character LF lines; the text part is saved byte for
        // byte, leading spaces and CRLF lines kept.
        String b64 = java.util.Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(bin);
        check(p, account(), FROM + "Att\nContent-Type: multipart/mixed; boundary=\"b1\"\n\n--b1\nContent-Type: text/plain\n\nsee file\n"
            + "--b1\nContent-Type: application/octet-stream\nContent-Disposition: attachment; filename=\"a.bin\"\n"
            + "Content-Transfer-Encoding: base64\n\n" + b64 + "\n--b1\nContent-Type: text/plain\nContent-Disposition: attachment; filename=\"t.txt\"\n"
            + "Content-Transfer-Encoding: base64\n\n" + java.util.Base64.getEncoder().encodeToString("  one\r\n\r\n\r\ntwo\r\n".getBytes()) + "\n--b1--\n");
        MessageCanvas c = open(p, 0);
        assertEquals("see file|", text(c));
        // Attachment commands take priorities from 100 upward in part order.
        assertTrue(commands(c).contains(" 100=a.bin 101=t.txt"));
        File t = ToolsTest.card("t.txt");
        save(101, "t.txt");
        p.waitFor(MessageCanvas.class);
        assertEquals("a text attachment is saved as sent", "  one\r\n\r\n\r\ntwo\r\n", new String(Files.readAllBytes(t.toPath())));
        assertEquals("see file|", text(c));
        File f = ToolsTest.card("a.bin");
        save(100, "a.bin");
        p.waitFor(MessageCanvas.class);
        assertArrayEquals(bin, Files.readAllBytes(f.toPath()));
        f.delete();
        // A name inside a folder that does not exist fails with the localized e02 alert and no
        // folder is made.
        save(100, "gone\\a.bin");
        assertEquals(MailMan.localize("e02"), p.waitFor(Alert.class).getString());
        assertFalse(new File(Phone.card, "card/gone").exists());
    }

    /** Saves the attachment of the command under the given name in the card's root folder. */
    void save(int command, String name) throws Exception {
        // The command opens the file browser at the card root; row 0 is chosen, 2 asks for a name
        // and 3 confirms it.
        p.waitFor(MessageCanvas.class);
        p.command(command);
        FileBrowser fb = p.waitFor(FileBrowser.class);
        assertEquals("card\\", fb.getString(0));
        p.select(0);
        p.command(2);
        p.waitFor(TextBox.class).setString(name);
        p.command(3);
    }
}
