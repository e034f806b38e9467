/*
 * Tests outgoing mail end to end against a GreenMail server started once for the class, with SMTP
 * on port 7025, POP3 on 7110 and one user, alice with password secret. Before each test all
 * mailboxes are purged, the phone emulator is started and an account for those ports is added.
 * queue() puts messages straight into record cache 2, send() saves the account, triggers sending
 * from the outbox and waits for the worker thread, and received() waits for the server's copies.
 * Each test checks the status log and the parsed MIME messages.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

public class SendTest {
    static GreenMail server;
    Phone p;
    Account account;

    @BeforeClass
    public static void startServer() {
        server = new GreenMail(new ServerSetup[] {new ServerSetup(7025, null, "smtp"), new ServerSetup(7110, null, "pop3")});
        server.start();
        // The login and password here must match the account fields set in setUp, or every
        // authentication case would fail.
        server.setUser("alice@localhost", "alice", "secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Mail left from an earlier test would break the message counts asserted through
        // received() and getReceivedMessages.
        server.purgeEmailFromAllMailboxes();
        p = Phone.start();
        account = new Account();
        account.emailAddress = "alice@localhost";
        // The non-ASCII display name checks that the From header's personal name survives
        // encoding.
        account.displayName = "Alice Ä";
        account.userName = account.smtpUserName = "alice";
        account.password = "secret";
        account.popHost = account.smtpHost = "localhost";
        account.popPort = 7110;
        account.smtpPort = 7025;
        // Bit 0x10 must be set for sending to find an account; errorsStopSending clears it to get
        // the no-default-account error.
        account.flags = 0x10;
        new RecordCache(7).add(account, false);
    }

    static void save(Item2 item) {
        assertTrue(new RecordCache(0).save(item));
    }

    /** Opens the outbox, sends and returns the log the session shows. */
    String send() throws Exception {
        // Saving on every call lets tests change account fields, such as the auth mode or
        // passwords, between sends.
        save(account);
        MenuList out = AddressBookTest.open(p, 1);
        p.command(4);
        // Polls every 10 ms for about 5 s; the null check covers the time before the dialog
        // exists, then the loop waits for its worker to stop.
        for (int i = 0; i < 500 && (out.dialog == null || out.dialog.worker.isAlive()); i++) Thread.sleep(10);
        assertFalse(out.dialog.worker.isAlive());
        return out.dialog.statusItem.getText();
    }

    static FolderItem queue(String to, String subject, String text, String att) {
        FolderItem m = new FolderItem(true);
        m.toAddress = to;
        m.subject = subject;
        m.bodyLines.addElement(text);
        m.attachmentPath = att;
        // Queued messages carry 0x100 under mask 0x300; a successful send turns this into 0x200, a
        // failed one leaves it.
        m.flags = 0x100;
        new RecordCache(2).add(m, false);
        return m;
    }

    MimeMessage[] received(int count) throws Exception {
        // Waits up to 2000 ms for count messages, then also checks that no extra message came.
        assertTrue(server.waitForIncomingEmail(2000, count));
        MimeMessage[] m = server.getReceivedMessages();
        assertEquals(count, m.length);
        return m;
    }

    static String names(Address[] a) {
        StringBuilder s = new StringBuilder();
        // A missing personal name is appended as the text null, which the expected strings rely
        // on, as in null <bob@localhost>.
        for (Address x : a) s.append(((InternetAddress) x).getPersonal()).append(" <").append(((InternetAddress) x).getAddress()).append("> ");
        return s.toString().trim();
    }

    @Test
    public void composedMessageIsSentOnce() throws Exception {
        AddressBookTest.open(p, 1);
        p.command(1);
        // A body line starting with a dot and an empty line must arrive intact: the server sees
        // the dot kept and LF turned into CRLF.
        ComposeTest.type(p, "bob@localhost", "Grüße", ".dot\nHällo\n\nEnd");
        String log = send();
        assertTrue(log, log.contains("Sent: 1"));
        MimeMessage m = received(1)[0];
        assertEquals("Alice Ä <alice@localhost>", names(m.getFrom()));
        assertEquals("null <bob@localhost>", names(m.getRecipients(Message.RecipientType.TO)));
        assertEquals("Grüße", m.getSubject());
        assertNotNull(m.getSentDate());
        assertEquals("1.0", m.getHeader("MIME-Version", null));
        assertTrue(m.isMimeType("text/plain; charset=utf-8"));
        assertEquals(".dot\r\nHällo\r\n\r\nEnd", ((String) m.getContent()).trim());

        // After sending, a second send finds nothing and the server still holds one message.
        assertEquals(0x200, ComposeTest.outbox()[0].flags & 0x300);
        assertTrue(send().contains("Nothing to send."));
        assertEquals(1, server.getReceivedMessages().length);
    }

    @Test
    public void recipientsAttachmentsAndCharset() throws Exception {
        ContactItem zed = ComposeTest.contact("Zed", "zed@localhost");
        ComposeTest.contact("Amy", "amy@localhost");
        byte[] pic = new byte[200];
        // The pattern i * 7, wrapping past 255, makes the byte-for-byte base64 check meaningful.
        for (int i = 0; i < pic.length; i++) pic[i] = (byte) (i * 7);
        Files.write(new File(Phone.card, "card/pic.JPG").toPath(), pic);
        FolderItem m = queue("bob@localhost", "S", "text", "card\\pic.JPG");
        // The TO header lists toAddress, then the contact with this id (Zed, not Amy), then the
        // extra name and address pair.
        m.recipientIds = new long[] {zed.id};
        m.recipientNames = new Vector(Arrays.asList("Cid"));
        m.recipientAddresses = new Vector(Arrays.asList("cid@localhost"));
        save(m);
        FolderItem draft = queue("dan@localhost", "Draft", "", "");
        // Flag 2 replaces 0x100, so this draft is not sent and the log counts 2.
        draft.flags = 2;
        save(draft);
        byte[] eml = "Subject: x\r\n\r\nhello\r\n".getBytes();
        BaseStore f = BaseStore.openFile("frms:\\note.eml", 17);
        f.write(eml, 0, eml.length);
        f.close();
        queue("eve@localhost", "Привет", "Текст", "frms:\\note.eml");
        // The text parts must declare windows-1251, and the Cyrillic subject and body must decode
        // back unchanged.
        MailMan.charsetName = "windows-1251";

        String log = send();
        assertTrue(log, log.contains("Sent: 2"));
        // The server keeps one copy per recipient, so the first message yields three and all[3] is
        // the one to eve.
        MimeMessage[] all = received(4);
        assertEquals("null <bob@localhost> Zed <zed@localhost> Cid <cid@localhost>", names(all[0].getRecipients(Message.RecipientType.TO)));
        Multipart mp = (Multipart) all[0].getContent();
        assertEquals(2, mp.getCount());
        assertTrue(mp.getBodyPart(0).isMimeType("text/plain; charset=windows-1251"));
        assertEquals("text", ((String) mp.getBodyPart(0).getContent()).trim());
        MimeBodyPart att = (MimeBodyPart) mp.getBodyPart(1);
        assertTrue(att.isMimeType("image/jpeg"));
        assertEquals("pic.JPG", att.getFileName());
        assertEquals("base64", att.getEncoding());
        try (InputStream in = att.getInputStream()) {
            assertArrayEquals(pic, in.readAllBytes());
        }
        assertEquals("Привет", all[3].getSubject());
        mp = (Multipart) all[3].getContent();
        assertEquals("Текст", ((String) mp.getBodyPart(0).getContent()).trim());
        att = (MimeBodyPart) mp.getBodyPart(1);
        assertTrue(att.isMimeType("message/rfc822"));
        // The raw stream is decoded here so the check covers the base64 transfer itself.
        try (InputStream in = att.getRawInputStream()) {
            assertArrayEquals(eml, Base64.getMimeDecoder().decode(in.readAllBytes()));
        }
    }

    @Test
    public void authentication() throws Exception {
        // Mode 2 must log in with password, mode 3 with smtpPassword, and mode 1 succeeds only
        // when password is right.
        Object[][] cases = {
            // smtpAuthMode, password (POP and mode 2), smtpPassword (mode 3), sent
            {2, "secret", "wrong", true}, {2, "wrong", "secret", false},
            {3, "wrong", "secret", true}, {3, "secret", "wrong", false},
            {1, "secret", "wrong", true}, {1, "wrong", "secret", false}};
        int sent = 0;
        for (Object[] c : cases) {
            // A new message is queued only when every outbox message has been sent, so each case
            // has exactly one pending.
            if (ComposeTest.outbox().length == sent) queue("bob@localhost", "S", "text", "");
            account.smtpAuthMode = (Integer) c[0];
            account.password = (String) c[1];
            account.smtpPassword = (String) c[2];
            String log = send();
            if ((Boolean) c[3]) sent++;
            assertEquals(Arrays.toString(c) + log, c[3], log.contains("Sent: 1"));
            assertEquals(sent, server.getReceivedMessages().length);
        }
    }

    @Test
    public void errorsStopSending() throws Exception {
        FolderItem m = queue("bob@localhost", "S", "text", "");
        account.flags &= ~0x10;
        assertTrue(send().contains("No default account to send with!"));
        account.flags |= 0x10;
        // Id 42 matches no contact.
        m.recipientIds = new long[] {42};
        save(m);
        String log = send();
        assertTrue(log, log.contains("A recipient is not in the address book!"));

        m.recipientIds = null;
        m.attachmentPath = "card/none.jpg";
        save(m);
        log = send();
        assertTrue(log, log.contains("Attachment 'card/none.jpg' not found!"));
        // None of the three failed sends delivered mail or changed the message's flag.
        assertEquals(0, server.getReceivedMessages().length);
        assertEquals(0x100, ComposeTest.outbox()[0].flags & 0x300);
    }
}
