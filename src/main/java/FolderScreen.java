/*
 * Shows record store and heap figures in a form and runs the maintenance actions behind its
 * commands. Those actions are compacting the record store into a fresh copy, exporting every
 * record to a file, and importing records from such a file. Each command's priority serves as its
 * action code in commandAction; codes 12 and 14 are the numbers passed to FileBrowser.open by the
 * export and import commands. The form holds exactly one item at index 0, which refreshInfo and
 * the compaction result replace. Compaction and a full import swap MailMan.recordStore for a new
 * store and clear RecordCache.index and Setting.registry afterwards.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements ScreenHandler so a navigator can show this form; readOnly decides whether Back
 * returns to that navigator or ends the application.
 */
class FolderScreen extends Form implements ScreenHandler, CommandListener {
  private ScreenHandler navigator;
  private Display display;
  /**
   * Set from the value 2 bit of BaseStore.getAccessFlags after a compaction or import; while true,
   * Back calls destroyApp instead of going back.
   */
  private boolean readOnly = false;

  /**
   * Both ScreenHandler hooks answer false: this screen takes no entries and does not report itself
   * closable.
   */
  public boolean acceptEntry(int position, Item2 data) { return false; }
  public boolean canClose() { return false; }

  public FolderScreen(String title) {
    super(title);
    // The first command has type 2 (Command.BACK) and priority 1; the others have type 1
    // (Command.SCREEN). Priorities 1, 10, 11, 13 and 100 select the action in commandAction, so
    // they must stay distinct.
    addCommand(new Command(MailMan.localize("mi00"), 2, 1));
    addCommand(new Command(MailMan.localize("tl05"), 1, 10));
    addCommand(new Command(MailMan.localize("tl06"), 1, 11));
    addCommand(new Command(MailMan.localize("tl07"), 1, 13));
    // Compaction is offered only when MailMan.noDefrag is false.
    if (!MailMan.noDefrag) addCommand(new Command(MailMan.localize("tl00"), 1, 100));
    // Placeholder at index 0, so that the delete(0) in refreshInfo always has an item to remove.
    append("");
    refreshInfo();
  }

  // keeps the store with the highest version, deletes the others and puts its name first
  static void keepNewestStore(String[] names) throws Throwable
  {
    // Trace for versions 3, 7, 5: index 0 sets the start, 7 beats 3, and 5 does not, so stores 0
    // and 2 are deleted and names[0] becomes names[1]. Ties keep the earlier store because the
    // test is strict, and an empty array does nothing.
    int maxVersion = -1;
    int bestIndex = -1;
    for (int i = 0; i < names.length; i++) {
      RecordStore rs = RecordStore.openRecordStore(names[i], false);
      int ver = rs.getVersion();
      if (i == 0 || ver > maxVersion) {
        maxVersion = ver;
        bestIndex = i;
      }
      rs.closeRecordStore();
    }
    for (int i = 0; i < names.length; i++) if (i != bestIndex) RecordStore.deleteRecordStore(names[i]);
    // When the first entry already won, names stays unchanged; either way the other entries still
    // hold the names of deleted stores.
    if (bestIndex > 0) names[0] = names[bestIndex];
  }
  /**
   * Registers this form as its own command listener every time it is shown.
   */
  public void showList() { display.setCurrent(this); setCommandListener(this); }

  public void show(Display display, ScreenHandler navigator) {
    this.navigator = navigator;
    this.display = display;
    showList();
  }

  public void commandAction(Command command, Displayable d) {
    // The priority a command was created with is its action code.
    final int code = command.getPriority();
    if (code == 1) { if (readOnly) MailMan.instance.destroyApp(false); else navigator.showList(); return; }
    else if (code == 10) { FileBrowser.getInstance().open(this, 1, 1, false, display, null); return; }
    else if (code == 100) {
      // compact the store: copy all records except removed ones into a new store
      String result = ": Error!";
      // discardName and dest always name the store to discard. On failure that is the new partial
      // copy. After the swap it is the old store.
      String discardName = null;
      RecordStore dest = null;
      try {
        final String oldName = MailMan.recordStore.getName();
        // The current time in milliseconds names the new store, so it is unlikely to clash with an
        // existing store name.
        discardName = "" + System.currentTimeMillis();
        dest = RecordStore.openRecordStore(discardName, true);
        // A null filter and comparator enumerate every record in no set order, and keepUpdated
        // false means records added during the loop are not picked up.
        RecordEnumeration en = MailMan.recordStore.enumerateRecords(null, null, false);
        while (en.hasNextElement()) {
          byte[] buf = MailMan.recordStore.getRecord(en.nextRecordId());
          // A record with no data holds no item and is left out of the copy.
          if (buf == null) continue;
          // The low four bits of the first int are the record type; for example flags 0x23 gives
          // type 3.
          int flags = Item2.readInt(buf, 0);
          int type = flags & 15;
          // Freed file entries and pages are dropped from the copy.
          if (!((type == FileInStore.ENTRY_TYPE || type == FileInStore.DATA_TYPE) && (flags & FileInStore.FLAG_USED) != 0)) dest.addRecord(buf, 0, buf.length);
        }
        en.destroy();
        // Up to this point any exception leaves MailMan.recordStore untouched and only the partial
        // copy is discarded.
        RecordStore old = MailMan.recordStore;
        MailMan.recordStore = dest;
        discardName = oldName;
        dest = old;
        // Cached data is cleared once the active store has changed.
        RecordCache.index = null;
        Setting.registry = null;
        readOnly = (BaseStore.getAccessFlags() & 2) != 0;
        result = ": OK!";
        // refreshInfo shows the new sizes, but its text is replaced by the result line a few lines
        // below.
        refreshInfo();
      } catch (Throwable e) {
        result += ' ' + e.toString();
      }
      // Runs on success and failure alike; errors while closing or deleting are ignored so the
      // result line is still shown.
      try { dest.closeRecordStore(); } catch (Exception ignore) {}
      try { if (discardName != null) RecordStore.deleteRecordStore(discardName); } catch (Exception ignore) {}
      // Replaces the form's only item with the localized command name followed by OK or the error
      // text.
      delete(0);
      append(MailMan.localize("tl00") + result);
      return;
    }
    else if (code == 11) { FileBrowser.getInstance().open(this, 1, 12, false, display, "store.exp"); return; }
    else if (code == 12) {
      // ok stays true on every failure path and is cleared only after a complete export.
      boolean ok = true;
      String errText = null;
      // The path chosen in the browser; it is also the file removed when the export fails.
      String storeName = FileBrowser.getInstance().selectedPath;
      BaseStore st = null;
      try {
        // The export file starts with 'E', 'x', 'p' and the type byte 10, which import treats as a
        // full replacement of the store.
        byte[] header = {'E', 'x', 'p', 10};
        st = BaseStore.openFile(storeName, 145);
        if (st != null) {
          st.write(header, 0, header.length);
          // Each record is written as a marker byte 1, its length as four bytes with the highest
          // byte first, then its data. For a 300-byte record the length bytes are 0, 0, 1, 44.
          byte[] buf = new byte[5];
          RecordEnumeration en = MailMan.recordStore.enumerateRecords(null, null, false);
          while (en.hasNextElement()) {
            byte[] buf0 = MailMan.recordStore.getRecord(en.nextRecordId());
            // Zero-length records, for which getRecord gives null, are not exported.
            final int sz = buf0 == null ? 0 : buf0.length;
            if (sz != 0) {
              buf[1+3] = (byte)(sz & 255);
              buf[1+2] = (byte)((sz >> 8) & 255);
              buf[1+1] = (byte)((sz >> 16) & 255);
              buf[1+0] = (byte)((sz >> 24) & 255);
              buf[0] = 1;
              st.write(buf, 0, buf.length);
              st.write(buf0, 0, buf0.length);
            }
          }
          en.destroy();
          // A single 0 byte ends the list; import stops at the first marker that is not 1.
          buf[0] = 0;
          st.write(buf, 0, 1);
          st.close();
          FileBrowser.getInstance().close();
          showList();
          ok = false;
        }
        else errText = MailMan.localize("e02");
      } catch (Throwable e) {
        errText = e.toString();
      }
      // On failure the partial file is closed and removed and errText is shown; when openFile
      // returned null, that text is the localized e02 message.
      if (ok) {
        if (st != null) st.close();
        BaseStore.remove(storeName);
        // report error
        MailMan.showError(errText);
      }
    }
    else if (code == 13) { FileBrowser.getInstance().open(this, 1, 14, false, display, null); return; }
    else if (code == 14) {
      boolean ok = true;
      BaseStore st = null;
      String errText = null;
      String discardName = null, oldName = null;
      RecordStore discardStore = null;
      try {
        byte[] header = new byte[5];
        st = BaseStore.openFile(FileBrowser.getInstance().selectedPath, 2);
        // read header
        st.read(header, 0, 4);
        // The fourth byte is the file type: 10 replaces the whole store, 11 adds the records to
        // the current one, and any other header is rejected as Bad format.
        byte ftype = header[3];
        if (header[0] == 'E' && header[1] == 'x' && header[2] == 'p' && (ftype == 10 || ftype == 11)) {
          byte[] data = null;
          int dataSize = 0;
          RecordStore dest = null;
          if (ftype == 10) {
            // Without compaction support, type 10 empties the current store record by record and
            // continues as type 11, so no second store is created.
            if (MailMan.noDefrag) { dest = MailMan.recordStore; RecordEnumeration re = dest.enumerateRecords(null, null, false); while (re.hasNextElement()) dest.deleteRecord(re.nextRecordId()); re.destroy(); ftype = 11; }
            else {
              oldName = MailMan.recordStore.getName();
              discardName = "" + System.currentTimeMillis();
              dest = RecordStore.openRecordStore(discardName, true);
              // discardStore and discardName track the new store, so a failure closes and deletes it.
              discardStore = dest;
            }
          } else dest = MailMan.recordStore;
          // read records
          while (true) {
            // Same framing as export: a marker byte, a four-byte length, then the data. Any marker
            // other than 1 ends the loop.
            st.read(header, 0, 1);
            if (header[0] != 1) break;
            st.read(header, 0, 4);
            int sz = Item2.readInt(header, 0);
            // The buffer only grows, and a smaller record reuses it, since addRecord takes just
            // the first sz bytes. For example, sizes 200, 50, 300 allocate only twice.
            if (sz > dataSize) data = new byte[dataSize = sz];
            st.read(data, 0, sz);
            dest.addRecord(data, 0, sz);
          }
          if (ftype == 10) {
            // After the swap, discardStore and discardName point at the old store, so the cleanup
            // below deletes it instead of the import.
            discardStore = MailMan.recordStore;
            MailMan.recordStore = dest;
            discardName = oldName;
          }
          // Done for both types, since either way the store contents changed.
          RecordCache.index = null;
          Setting.registry = null;
          refreshInfo();
          FileBrowser.getInstance().close();
          showList();
          readOnly = (BaseStore.getAccessFlags() & 2) != 0;
          ok = false;
        }
        else errText = "Bad format!";
      } catch (Throwable e) {
        errText = e.toString();
      }
      // Runs on success and failure: it closes and deletes whichever store discardStore and
      // discardName track, which is none for type 11.
      try { if (discardStore != null) discardStore.closeRecordStore(); } catch (Exception ignore) {}
      try { if (discardName != null) RecordStore.deleteRecordStore(discardName); } catch (Exception ignore) {}
      if (st != null) st.close();
      if (ok) MailMan.showError(errText);
    }
  }

  /**
   * Builds the info text from store size, record count and free store space, then heap figures. If
   * a store query throws, only the heap part is shown.
   */
  void refreshInfo() {
    String total = "";
    try {
      long records = MailMan.recordStore.getNumRecords();
      long size = MailMan.recordStore.getSize();
      long free = MailMan.recordStore.getSizeAvailable();
      total = "\n"+MailMan.localize("tl01")+":\n" + size+"\n" + MailMan.localize("tl02")+":\n" + records+"\n" + MailMan.localize("tl03")+":\n" + free;
    } catch (Throwable ignore) {}
    Runtime runtime = Runtime.getRuntime();
    long memory = runtime.totalMemory();
    // totalMemory is read before the collection request and freeMemory after it.
    System.gc();
    long free = runtime.freeMemory();
    // Replaces the single form item, which the constructor's placeholder ensures exists.
    delete(0);
    append("POP3/SMTP "+MailMan.localize("ww00")+"\n(c)Alex Sample\nVer: "+MailMan.instance.getAppProperty("MIDlet-Version")+"\nhttp://mailclient.example\n"+MailMan.localize("tl04")+":\n" + memory+"\n" + MailMan.localize("tl03")+":\n" + free+total);
  }
}
