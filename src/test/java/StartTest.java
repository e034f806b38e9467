import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void mainMenu() throws Exception {
        Phone p = Phone.start();
        List menu = p.waitFor(List.class);
        assertEquals(7, menu.size());
        assertEquals("Inbox", menu.getString(0));
    }
}
