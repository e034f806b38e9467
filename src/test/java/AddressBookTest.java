/*
 * Tests the address book on main-menu row 3 through the Phone harness. It adds, edits and deletes
 * contacts, then checks the list rows, the default icon and the records in store 6. A second test
 * feeds bad addresses to the contact form and expects an alert each time, with nothing saved until
 * a valid address is given.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class AddressBookTest {
    Phone p;

    /** Opens a row of the main menu. */
    static MenuList open(Phone p, int row) throws Exception {
        MailMan.instance.showList();
        while (p.current() != MailMan.instance.mainList) Thread.sleep(10);
        p.select(row);
        return p.waitFor(MenuList.class);
    }

    /** Waits until the screen is another one than the given one. */
    static Displayable leave(Phone p, Displayable from) throws Exception {
        // The loop waits at most about 200 × 10 ms before the assertion fails.
        for (int i = 0; i < 200 && p.current() == from; i++) Thread.sleep(10);
        assertNotSame(from, p.current());
        return p.current();
    }

    static String[] rows(List l) {
        String[] r = new String[l.size()];
        for (int i = 0; i < r.length; i++) r[i] = l.getString(i);
        return r;
    }

    /** Fills the open contact form and saves it. */
    void save(String name, String email, boolean dflt) throws Exception {
        Form f = p.waitFor(Form.class);
        ((TextField) f.get(0)).setString(name);
        ((TextField) f.get(1)).setString(email);
        ((ChoiceGroup) f.get(2)).setSelectedIndex(0, dflt);
        p.command(2);
    }

    @Test
    public void addEditDelete() throws Exception {
        p = Phone.start();
        MenuList book = open(p, 3);
        p.command(1);
        // A new contact form starts with "@.ru", which the second test shows is refused as an
        // address.
        assertEquals("@.ru", ((TextField) p.waitFor(Form.class).get(1)).getString());
        save("Zed", "zed@x.org", false);
        p.waitFor(MenuList.class);
        // This waits until the millisecond clock moves on, so Amy is not created in the same
        // millisecond as Zed; the test later expects their ids to differ.
        for (long t = System.currentTimeMillis(); System.currentTimeMillis() == t; ) Thread.sleep(1);
        p.command(1);
        save("Amy", "amy@x.org", true);
        p.waitFor(MenuList.class);
        book = open(p, 3);
        assertArrayEquals(new String[] {"Amy <amy@x.org>", "Zed <zed@x.org>"}, rows(book));
        // The icon is the same Image object that loadImage returns, and it appears only on the
        // default contact.
        assertSame(MailMan.loadImage("accsel.png"), book.getImage(0));
        assertNull(book.getImage(1));

        ContactItem zed = (ContactItem) book.store.itemAt(1);
        long id = zed.id;
        p.select(1);
        save("Zed", "zed@y.org", true);
        p.waitFor(MenuList.class);
        assertEquals("Zed <zed@y.org>", book.getString(1));
        assertSame(MailMan.loadImage("accsel.png"), book.getImage(1));
        RecordCache stored = new RecordCache(6);
        stored.load(0);
        // Editing keeps Zed's id, and Zed is still the first record in the store.
        assertEquals(id, stored.head.id);
        assertEquals("zed@y.org", ((ContactItem) stored.head).email);
        assertNotEquals(id, stored.head.next.id);

        book.setSelectedIndex(0, true);
        p.command(10);
        p.waitFor(Form.class);
        p.command(91);
        p.waitFor(MenuList.class);
        assertArrayEquals(new String[] {"Zed <zed@y.org>"}, rows(book));
        p.command(1);
        save("Bob", "bob@x.org", false);
        p.waitFor(MenuList.class);
        // Command 11 with confirmation 92 removes every contact, so the reopened book is empty.
        p.command(11);
        p.waitFor(Form.class);
        p.command(92);
        p.waitFor(MenuList.class);
        assertEquals(0, open(p, 3).size());
    }

    @Test
    public void invalidAddressIsRefused() throws Exception {
        p = Phone.start();
        MenuList book = open(p, 3);
        p.command(1);
        Form form = p.waitFor(Form.class);
        for (String bad : new String[] {"", "@.ru", "amy@", "a b@x.org"}) {
            save("Amy", bad, false);
            p.waitFor(Alert.class);
            // The alert replaced the form, so the form is made current again before the next try.
            MailMan.display.setCurrent(form);
        }
        assertEquals(0, book.size());
        // Surrounding spaces are trimmed, so the row shows the bare address.
        save("Amy", " amy@x.org ", false);
        p.waitFor(MenuList.class);
        assertArrayEquals(new String[] {"Amy <amy@x.org>"}, rows(open(p, 3)));
    }
}
