/*
 * Checks start-up, main menu navigation and exit through the emulated phone. until() polls a
 * condition every 25 ms up to 200 times and then asserts it, and showing() uses it to wait for a
 * given screen. The test opens each of the seven menu rows, checks its title and screen, goes
 * back, and finally fires the exit command. After exit the MIDlet must be marked destroyed and the
 * record store closed.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    /** Polls until the condition holds (about 5 s). */
    static void until(String what, BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) Thread.sleep(25);
        // Checking again after the loop lets a condition that turned true on the last sleep pass,
        // and the message names what was awaited.
        assertTrue(what, c.getAsBoolean());
    }

    static void showing(Phone p, Displayable d) throws InterruptedException {
        until("screen " + d + " shown, not " + p.current(), () -> p.current() == d);
    }

    @Test
    public void mainMenuOpensEachEntryAndExits() throws Exception {
        Phone p = Phone.start();
        List menu = p.midlet.mainList;
        showing(p, menu);
        assertNotNull(MailMan.recordStore.getName());
        assertEquals(7, menu.size());
        // Expected MenuList modes for the first six rows; row 6 opens a FolderScreen, which needs
        // a different command to go back.
        int[] modes = {1, 2, 4, 6, 7, 8};
        for (int i = 0; i < 7; i++) {
            assertEquals(MailMan.localize("mm0" + (i + 1)), menu.getString(i));
            assertNotNull(menu.getImage(i));
            p.select(i);
            until("row " + i + " opens its screen", () -> p.current() != menu);
            Displayable d = p.current();
            assertEquals(MailMan.localize("mm0" + (i + 1)), d.getTitle());
            if (i < 6) {
                assertEquals(modes[i], ((MenuList) d).mode);
                p.command(50);
            } else {
                assertTrue(d instanceof FolderScreen);
                p.command(1);
            }
            showing(p, menu);
        }
        // getCommands is not public, so reflection confirms the exit command is attached to the
        // menu.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        assertTrue(((java.util.Vector) m.invoke(menu)).contains(p.midlet.exitCommand));
        assertEquals("Exit", p.midlet.exitCommand.getLabel());
        Phone.listener(menu).commandAction(p.midlet.exitCommand, menu);
        // The private destroyed field of MIDlet is read to confirm the exit destroyed the MIDlet.
        java.lang.reflect.Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        assertTrue("notifyDestroyed", f.getBoolean(p.midlet));
        // getName on a closed record store throws RecordStoreNotOpenException, which is the
        // expected outcome.
        try {
            MailMan.recordStore.getName();
            fail("the record store is still open");
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) { }
    }
}
