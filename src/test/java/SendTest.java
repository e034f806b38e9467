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
import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

public class SendTest {
    static GreenMail server;
    Phone p;

    @After
    public void after() throws Exception {
        AddressBookTest.dropStores();
    }
    Account account;

    @BeforeClass
    public static void startServer() {
        server = new GreenMail(new ServerSetup[] {new ServerSetup(7025, null, "smtp"), new ServerSetup(7110, null, "pop3")});
        server.start();
        server.setUser("alice@localhost", "alice", "secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        server.purgeEmailFromAllMailboxes();
        p = AddressBookTest.start();
        account = new Account();
        account.emailAddress = "alice@localhost";
        account.displayName = "Alice Ä";
        account.userName = "alice";
        account.password = "secret";
        account.popHost = account.smtpHost = "localhost";
        account.popPort = 7110;
        account.smtpPort = 7025;
        account.flags = 0x10;
        new RecordCache(7).add(account, false);
    }

    /** Opens the outbox, sends and returns the log the session shows. */
    String send() throws Exception {
        new RecordCache(7).save(account);
        MenuList out = ComposeTest.open(p, 1);
        p.command(4);
        for (int i = 0; i < 500 && (out.dialog == null || out.dialog.worker.isAlive()); i++) Thread.sleep(10);
        assertFalse(out.dialog.worker.isAlive());
        return out.dialog.statusItem.getText();
    }

    static FolderItem queue(String to, String att) {
        FolderItem m = new FolderItem(true);
        m.toAddress = to;
        m.subject = "S";
        m.bodyLines.addElement("text");
        m.attachmentPath = att;
        m.flags = 0x100;
        new RecordCache(2).add(m, false);
        return m;
    }

    MimeMessage[] received(int count) throws Exception {
        assertTrue(server.waitForIncomingEmail(2000, count));
        MimeMessage[] m = server.getReceivedMessages();
        assertEquals(count, m.length);
        return m;
    }

    @Test
    public void composedMessageIsSentOnce() throws Exception {
        ComposeTest.open(p, 1);
        p.command(1);
        ComposeTest.type(p, "bob@localhost", "Grüße", ".dot\nHällo\n\nEnd");
        String log = send();
        assertTrue(log, log.contains("Sent: 1"));
        MimeMessage m = received(1)[0];
        assertEquals(new InternetAddress("alice@localhost", "Alice Ä", "utf-8"), m.getFrom()[0]);
        assertArrayEquals(new Address[] {new InternetAddress("bob@localhost")}, m.getRecipients(Message.RecipientType.TO));
        assertEquals("Grüße", m.getSubject());
        assertNotNull(m.getSentDate());
        assertEquals("1.0", m.getHeader("MIME-Version", null));
        assertTrue(m.isMimeType("text/plain"));
        assertEquals("utf-8", new jakarta.mail.internet.ContentType(m.getContentType()).getParameter("charset"));
        assertEquals(".dot\r\nHällo\r\n\r\nEnd", ((String) m.getContent()).trim());

        FolderItem sent = ComposeTest.outbox()[0];
        assertEquals(0x200, sent.flags & 0x300);
        log = send();
        assertTrue(log, log.contains("Nothing to send."));
        Thread.sleep(200);
        assertEquals(1, server.getReceivedMessages().length);
    }

    @Test
    public void recipientsAttachmentAndCharset() throws Exception {
        ContactItem zed = ComposeTest.contact("Zed", "zed@localhost");
        ComposeTest.contact("Amy", "amy@localhost");
        byte[] pic = new byte[200];
        for (int i = 0; i < pic.length; i++) pic[i] = (byte) (i * 7);
        Files.write(new File(Phone.card, "card/pic.JPG").toPath(), pic);
        FolderItem m = queue("bob@localhost", "card\\pic.JPG");
        m.recipientIds = new long[] {zed.id};
        m.recipientNames = new Vector(Arrays.asList("Cid"));
        m.recipientAddresses = new Vector(Arrays.asList("cid@localhost"));
        new RecordCache(2).save(m);
        FolderItem draft = queue("dan@localhost", "");
        draft.flags = 0;
        new RecordCache(2).save(draft);
        byte[] eml = "Subject: x\r\n\r\nhello\r\n".getBytes();
        BaseStore f = BaseStore.openFile("frms:\\note.eml", 17);
        f.write(eml, 0, eml.length);
        f.close();
        FolderItem ru = queue("eve@localhost", "frms:\\note.eml");
        ru.subject = "Привет";
        ru.bodyLines.setElementAt("Текст", 0);
        new RecordCache(2).save(ru);
        MailMan.charsetName = "windows-1251";

        String log = send();
        assertTrue(log, log.contains("Sent: 2"));
        MimeMessage[] all = received(4);
        assertArrayEquals(new Address[] {new InternetAddress("bob@localhost"), new InternetAddress("zed@localhost", "Zed"),
            new InternetAddress("cid@localhost", "Cid")}, all[0].getRecipients(Message.RecipientType.TO));
        Multipart mp = (Multipart) all[0].getContent();
        assertEquals(2, mp.getCount());
        assertTrue(mp.getBodyPart(0).isMimeType("text/plain; charset=windows-1251"));
        assertEquals("text", ((String) mp.getBodyPart(0).getContent()).trim());
        Part att = mp.getBodyPart(1);
        assertTrue(att.isMimeType("image/jpeg"));
        assertEquals("pic.JPG", att.getFileName());
        assertEquals("base64", ((MimeBodyPart) att).getEncoding());
        try (InputStream in = att.getInputStream()) {
            assertArrayEquals(pic, in.readAllBytes());
        }
        assertEquals("Привет", all[3].getSubject());
        mp = (Multipart) all[3].getContent();
        assertEquals("Текст", ((String) mp.getBodyPart(0).getContent()).trim());
        MimeBodyPart rfc822 = (MimeBodyPart) mp.getBodyPart(1);
        assertTrue(rfc822.isMimeType("message/rfc822"));
        try (InputStream in = rfc822.getRawInputStream()) {
            assertArrayEquals(eml, Base64.getMimeDecoder().decode(in.readAllBytes()));
        }
    }

    @Test
    public void authentication() throws Exception {
        Object[][] cases = {
            // mode, POP/AUTH password, SMTP password, sent
            {2, "secret", "wrong", true}, {2, "wrong", "secret", false},
            {3, "wrong", "secret", true}, {3, "secret", "wrong", false},
            {1, "secret", "wrong", true}, {1, "wrong", "secret", false}};
        int sent = 0;
        boolean queue = true;
        for (Object[] c : cases) {
            if (queue) queue("bob@localhost", "");
            queue = (Boolean) c[3];
            account.smtpAuthMode = (Integer) c[0];
            account.password = (String) c[1];
            account.smtpUserName = "alice";
            account.smtpPassword = (String) c[2];
            String log = send();
            if ((Boolean) c[3]) sent++;
            assertEquals(Arrays.toString(c) + log, (Boolean) c[3], log.contains("Sent: 1"));
            Thread.sleep(100);
            assertEquals(sent, server.getReceivedMessages().length);
        }
    }

    @Test
    public void errorsStopSending() throws Exception {
        FolderItem m = queue("bob@localhost", "");
        account.flags &= ~0x10;
        assertTrue(send().contains("No default account to send with!"));
        account.flags |= 0x10;
        m.recipientIds = new long[] {42};
        new RecordCache(2).save(m);
        String log = send();
        assertTrue(log, log.contains("A recipient is not in the address book!"));

        m.recipientIds = null;
        m.attachmentPath = "card/none.jpg";
        new RecordCache(2).save(m);
        log = send();
        assertTrue(log, log.contains("Attachment 'card/none.jpg' not found!"));
        Thread.sleep(100);
        assertEquals(0, server.getReceivedMessages().length);
        assertEquals(0x100, ComposeTest.outbox()[0].flags & 0x300);
    }
}
