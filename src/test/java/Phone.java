import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator in-process (no screen), the MIDlet started in it, and the user's
 * actions on the current screen.
 */
class Phone {
    static Common common;
    /** The folder that the JSR-75 root "card/" maps to */
    static File card;
    MailMan midlet;

    static synchronized void boot() throws Exception {
        // Runs once per JVM; later starts only reset the static state and the record stores.
        if (common != null) return;
        System.setProperty("microedition.profiles", "MIDP-2.0");
        EmulatorContext ctx = new EmulatorContext() {
            DisplayComponent dc = new NoUiDisplayComponent();
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx);
        // Record stores are kept in memory. They outlive a single test in the same JVM, which is
        // why start() deletes them.
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        MIDletBridge.setMicroEmulator(common);
        // fsRoot points at target/card, so the JSR-75 root "card/" is the folder target/card/card.
        card = new File("target/card");
        new File(card, "card").mkdirs();
        Map config = new HashMap();
        config.put("fsRoot", card.getAbsolutePath());
        common.registerImplementation("org.microemu.cldc.file.FileSystem", config, false);
    }

    /** Forgets every static state of the MIDlet and deletes the record stores. */
    static void reset() throws Exception {
        // Every static the MIDlet keeps has to be cleared here. One left out would carry its state
        // from one test into the next.
        if (MailMan.recordStore != null) try { MailMan.recordStore.closeRecordStore(); } catch (Exception e) { }
        MailMan.instance = null;
        MailMan.recordStore = null;
        MailMan.checkMailOnStart = 0;
        Setting.registry = null;
        RecordCache.index = null;
        RecordCache.registry.clear();
        FileInStore.entryTable = FileInStore.dataTable = null;
        FileInStore.needsInit = true;
        FileInStore.parentStore = null;
        BaseStore.root = null;
        FileBrowser.instance = null;
    }

    /** Starts MailMan on a new, empty record store. */
    static Phone start() throws Exception {
        boot();
        reset();
        // Runs after reset has closed the open store; list() turns a null listing into an empty
        // array.
        for (String n : list(RecordStore.listRecordStores())) RecordStore.deleteRecordStore(n);
        Phone p = new Phone();
        p.midlet = new MailMan();
        p.midlet.startApp();
        p.waitFor(List.class);
        return p;
    }

    static String[] list(String[] a) { return a == null ? new String[0] : a; }

    Displayable current() {
        return MailMan.display.getCurrent();
    }

    /** Waits until the current screen is of the given class and returns it. */
    <T> T waitFor(Class<T> type) throws InterruptedException {
        // Gives up after 200 × 25 ms, about 5 s.
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (type.isInstance(d)) return type.cast(d);
            Thread.sleep(25);
        }
        throw new AssertionError("expected a " + type.getSimpleName() + " but the screen is " + current());
    }

    /** Runs a command of the current screen, found by its priority. */
    void command(int priority) throws Exception {
        onEventThread(() -> {
            Displayable d = current();
            // The listener gets a new Command with an empty label; it has to pick its action from
            // the priority alone.
            listener(d).commandAction(new Command("", Command.SCREEN, priority), d);
        });
    }

    /** Chooses a row of the current list. */
    void select(int row) throws Exception {
        List l = waitFor(List.class);
        // The row is selected on the same thread and just before SELECT_COMMAND, so the listener
        // sees the chosen row.
        onEventThread(() -> { l.setSelectedIndex(row, true); listener(l).commandAction(List.SELECT_COMMAND, l); });
    }

    interface Action { void run() throws Exception; }

    /**
     * Runs a user's action on the display's event thread, as the phone runs its keys, and waits for it:
     * a list filled here while that thread shows it would break it.
     */
    static void onEventThread(Action a) throws Exception {
        Exception[] failure = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        org.microemu.MIDletContext context = MIDletBridge.getMIDletContext();
        MailMan.display.callSerially(() -> {
            // the MIDlet's resources are found through the context of the thread
            MIDletBridge.setThreadMIDletContext(context);
            // An exception is handed back to the caller. countDown runs in finally, so the wait
            // ends even when the action fails.
            try { a.run(); } catch (Exception e) { failure[0] = e; } finally { done.countDown(); }
        });
        // Caps the wait at 10 s, so a hung action fails the test instead of blocking it.
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the action did not end");
        if (failure[0] != null) throw failure[0];
    }

    static CommandListener listener(Displayable d) throws Exception {
        // Reads the private field "listener" of the emulator's Displayable by reflection; this
        // works only while that field keeps its name.
        java.lang.reflect.Field f = Displayable.class.getDeclaredField("listener");
        f.setAccessible(true);
        return (CommandListener) f.get(d);
    }
}
