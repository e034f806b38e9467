/*
 * Drives the compose screen through the emulated phone and checks what ends up in the outbox: a
 * new message saved and reopened, recipients picked from the address book and from a contacts
 * file, a card file attached, bad addresses refused, and a reply saved from the reader. Each test
 * starts a fresh phone, opens a folder list with AddressBookTest.open and runs screen commands by
 * their priority. The outbox is then read straight from the records of RecordCache mode 2 rather
 * than through the screen, so stored fields such as trimmed addresses and split body lines can be
 * compared exactly.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ComposeTest {
    Phone p;

    /**
     * Each call takes a fresh id from System.nanoTime and stores the contact through a RecordCache
     * of mode 6, where the address book finds it.
     */
    static ContactItem contact(String name, String email) {
        ContactItem c = new ContactItem();
        c.userName = name;
        c.email = email;
        c.id = System.nanoTime();
        new RecordCache(6).add(c, false);
        return c;
    }

    /** Types into the compose screen, saves and returns the screen shown next. */
    static Displayable type(Phone p, String to, String subject, String text) throws Exception {
        ComposeScreen c = p.waitFor(ComposeScreen.class);
        String[] v = {to, subject, text};
        // Fields 0, 1 and 2 are To, Subject and Text; a null leaves that field as it is, which
        // lets a test change only the subject of a reopened message.
        for (int i = 0; i < 3; i++) if (v[i] != null) ((TextField) c.get(i)).setString(v[i]);
        p.command(2);
        return AddressBookTest.leave(p, c);
    }

    /**
     * Loads the outbox records and walks the linked items from head through next, so the array is
     * in stored order and empty when nothing was saved.
     */
    static FolderItem[] outbox() {
        RecordCache c = new RecordCache(2);
        c.load(0);
        java.util.List<FolderItem> l = new java.util.ArrayList<>();
        for (Item2 i = c.head; i != null; i = i.next) l.add((FolderItem) i);
        return l.toArray(new FolderItem[0]);
    }

    @Test
    public void composeSaveAndReopen() throws Exception {
        p = Phone.start();
        MenuList out = AddressBookTest.open(p, 1);
        p.command(1);
        // The spaces around the address are dropped when storing, and only the blank line splits
        // the body, so "Line one\nstill one" stays one entry of bodyLines and "Second" becomes the
        // next; saving returns to the same outbox list.
        assertSame(out, type(p, " bob@x.org ", "Hello", "Line one\nstill one\n\nSecond"));
        FolderItem[] m = outbox();
        assertEquals(1, m.length);
        assertEquals("bob@x.org", m[0].toAddress);
        assertEquals(Arrays.asList("Line one\nstill one", "Second"), m[0].bodyLines);
        // Of the two masked bits, only 0x100 is set on a saved message.
        assertEquals(0x100, m[0].flags & 0x300);
        assertEquals("Hello", out.getString(0));

        // Reopening rebuilds the body by joining the stored lines with a blank line, giving back
        // the text as typed.
        p.select(0);
        ComposeScreen c = p.waitFor(ComposeScreen.class);
        assertEquals("bob@x.org", c.getField(0));
        assertEquals("Hello", c.getField(1));
        assertEquals("Line one\nstill one\n\nSecond", c.getField(2));
        // Saving the edit updates the same item rather than adding one: the outbox still holds one
        // message and the list one row, now titled "Changed".
        assertSame(out, type(p, null, "Changed", null));
        assertEquals(1, outbox().length);
        assertEquals("Changed", outbox()[0].subject);
        assertEquals("Changed", out.getString(0));
        assertEquals(1, out.size());
        // A list built from mode 2 alone and shown over the outbox loads the stored item by
        // itself.
        MenuList made = new MenuList(2);
        made.show(MailMan.display, out);
        assertEquals("a list made with the mode alone shows the stored items", 1, made.size());
    }

    @Test
    public void recipientsAndAttachment() throws Exception {
        p = Phone.start();
        // Two contacts are stored so that row 1 of the book is Zed and not Amy.
        contact("Amy", "amy@x.org");
        ContactItem zed = contact("Zed", "zed@x.org");
        File card = new File(Phone.card, "card");
        // The contacts file is UTF-16LE with CRLF line ends; its first line is a heading that is
        // not listed, and every other line is address, tab, name, shown as "address name".
        Files.write(new File(card, "contacts.txt").toPath(),
            "Phone book\r\nann@x.org\tAnn\r\ncid@x.org\tCid Q".getBytes(StandardCharsets.UTF_16LE));
        Files.write(new File(card, "att.jpg").toPath(), new byte[] {1, 2, 3});
        // The setting names the contacts file as a card path with a forward slash.
        Setting.store(false, "contacts", 0, "card/contacts.txt");
        MenuList out = AddressBookTest.open(p, 1);
        p.command(1);
        ComposeScreen c = p.waitFor(ComposeScreen.class);

        // Priority 30 opens the address book over the compose screen; choosing a row and running
        // command 0 adds that contact.
        p.command(30);
        MenuList book = (MenuList) AddressBookTest.leave(p, c);
        assertEquals("Zed <zed@x.org>", book.getString(1));
        p.select(1);
        p.command(0);
        p.waitFor(ComposeScreen.class);

        // Priority 31 lists the contacts file; row 1 is marked selected and command 35 adds it.
        p.command(31);
        List file = (List) AddressBookTest.leave(p, c);
        assertEquals(Arrays.asList("ann@x.org Ann", "cid@x.org Cid Q"), Arrays.asList(file.getString(0), file.getString(1)));
        file.setSelectedIndex(1, true);
        p.command(35);
        p.waitFor(ComposeScreen.class);

        // Priority 32 opens the file browser; rows are found by their labels, first the folder
        // "card\" and then "att.jpg", and choosing the file goes back to compose.
        p.command(32);
        List browser = (List) AddressBookTest.leave(p, c);
        p.select(Arrays.asList(AddressBookTest.rows(browser)).indexOf("card\\"));
        p.select(Arrays.asList(AddressBookTest.rows(browser)).indexOf("att.jpg"));
        p.waitFor(ComposeScreen.class);
        // An empty To field is accepted because recipients were already picked from the book and
        // the file.
        type(p, "", "Files", "See");
        FolderItem m = outbox()[0];
        // A book recipient is kept by contact id, a file recipient by name and address in two
        // parallel lists, and the attachment path uses the browser's backslash form.
        assertArrayEquals(new long[] {zed.id}, m.recipientIds);
        assertEquals(Arrays.asList("Cid Q"), m.recipientNames);
        assertEquals(Arrays.asList("cid@x.org"), m.recipientAddresses);
        assertEquals("card\\att.jpg", m.attachmentPath);
        assertEquals(1, out.size());
    }

    @Test
    public void errorsAreShown() throws Exception {
        p = Phone.start();
        // The contacts setting names a file that does not exist, so command 31 below ends in an
        // Alert.
        Setting.store(false, "contacts", 0, "card/none.txt");
        MenuList out = AddressBookTest.open(p, 1);
        p.command(1);
        ComposeScreen c = p.waitFor(ComposeScreen.class);
        // An incomplete address, a name with angle brackets and two addresses each make the save
        // show an Alert; the compose screen is put back by hand before the next value.
        for (String bad : new String[] {"bob@", "Bob <bob@x.org>", "a@x.org, b@x.org"}) {
            assertTrue(type(p, bad, "S", "T") instanceof Alert);
            MailMan.display.setCurrent(c);
        }
        p.command(31);
        assertTrue(AddressBookTest.leave(p, c) instanceof Alert);
        // No failed attempt left a row or a stored message behind.
        assertEquals(0, out.size());
        assertEquals(0, outbox().length);
    }

    @Test
    public void replyGoesToOutbox() throws Exception {
        p = Phone.start();
        MenuList inbox = AddressBookTest.open(p, 0);
        // The raw message is written as "<uid>.eml" under the message path, the file the reader
        // opens for the row.
        byte[] eml = "From: \"Ann\" <ann@x.org>\r\nSubject: Lunch\r\n\r\nAt noon?\r\n".getBytes();
        long uid = System.currentTimeMillis();
        BaseStore f = BaseStore.openFile(BaseStore.getPath() + uid + ".eml", 17);
        f.write(eml, 0, eml.length);
        f.close();
        MessageItem mail = new MessageItem();
        int header = eml.length - 10;
        assertTrue(mail.loadMessage(eml.length, "id1", uid, eml.length, header, true, false, eml, eml.length));
        mail.id = uid;
        assertTrue(inbox.addOrUpdate(mail));
        p.select(0);
        MessageCanvas reader = p.waitFor(MessageCanvas.class);
        // Priority 3 on the reader opens a reply holding the sender's bare address and "Re: "
        // before the subject.
        p.command(3);
        ComposeScreen c = p.waitFor(ComposeScreen.class);
        assertEquals("ann@x.org", c.getField(0));
        assertEquals("Re: Lunch", c.getField(1));
        // Saving a reply returns to the reader, and the reply is stored in the outbox like a new
        // message.
        assertSame(reader, type(p, null, null, "Yes"));
        FolderItem[] m = outbox();
        assertEquals(1, m.length);
        assertEquals("Re: Lunch", m[0].subject);
        assertEquals(0x100, m[0].flags & 0x300);
        assertEquals("Re: Lunch", AddressBookTest.open(p, 1).getString(0));
    }
}
