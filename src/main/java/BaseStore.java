import java.io.IOException;

/**
 * A file store: an opened instance reads or writes one file, an unopened one lists and deletes
 * files. The static side works on the root store that mount makes: names under "frms:\" stay in
 * the record store, other names go to the card store named by the advfsmodule key of mm.conf.
 */
abstract class BaseStore {
    /** Opens a file; flags 1 write, 2 read, 0x10 create. Returns null if it cannot be opened. */
    public abstract BaseStore open(String name, int flags);
    public abstract void close();
    public abstract int read(byte[] buffer, int offset, int length) throws IOException;
    public abstract void write(byte[] buffer, int offset, int length) throws IOException;
    /** The length of the opened file. */
    public abstract int getSize();
    public abstract boolean exists(String name);
    public abstract void delete(String name);
    /** Names in a folder; folder names end with '\'. */
    public abstract String[] listNames(String path);
    public abstract String[] listRoots();
    /** Free bytes, -1 if unknown. */
    public abstract int available();
    /** Bit 1: message bodies are kept in files; bit 2: the files live in the record store. */
    public abstract int getStoreType();
    public abstract String getStorePath();

    /** The root store made by mount. */
    static BaseStore root = null;

    /**
     * Makes the root store.
     *
     * @param settings the settings the stores read their paths from
     * @return false if the store could not be made
     */
    static boolean mount(Setting settings) {
        // Any Throwable from FileInStore, not only exceptions, leaves root null, and mount returns
        // false.
        try {
            root = new FileInStore();
        } catch (Throwable e) {
            root = null;
        }
        return root != null;
    }

    /** Loads the file table of the record store. */
    static void loadAll() {
        FileInStore.getEntryTable();
    }

    /**
     * These three helpers need a successful mount first; with root null they throw
     * NullPointerException.
     */
    static BaseStore openFile(String name, int flags) {
        return root.open(name, flags);
    }

    static void remove(String name) {
        root.delete(name);
    }

    static boolean fileExists(String name) {
        return root.exists(name);
    }

    /** The card store when a path is set for it (setting emlStorePath), else the root store. */
    static BaseStore getMessageStore() {
        // parentStore is touched only after initParent returns true. A card store with an empty
        // path falls back to the root store.
        if (FileInStore.initParent() && FileInStore.parentStore.getStorePath().length() > 0)
            return FileInStore.parentStore;
        return root;
    }

    /** The folder where message files go. */
    static String getPath() {
        return getMessageStore().getStorePath();
    }

    static int getAccessFlags() {
        return getMessageStore().getStoreType();
    }

    static int freeSpace() {
        return getMessageStore().available();
    }
}
