import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;

/**
 * Keeps a linked list of items of one type loaded from the shared record store, plus a static
 * in-memory index of every record's id, flags and size that all caches share.
 */
class RecordCache
{

    ////////////////////////////////////////////////////////////////
    //  Traversing methods
    ////////////////////////////////////////////////////////////////

    /**
     * Finds an item with given position (index) in the list.
     *
     * @param listIndex Index in the list
     * @return Item with given index in the list, null if there is none
     */
    Item2 itemAt(int listIndex)
    {
        // listIndex holds the item's position, which remove keeps in step; items just added or
        // loaded hold -1 and are never found here.
        for (Item2 cur = head; cur != null; cur = cur.next)
        {
            if (cur.listIndex == listIndex) return cur;
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////
    //  Management methods
    ////////////////////////////////////////////////////////////////

    // Type of items (low four bits of the item flags)
    int type;
    // Item sorting mode (0 - by id; otherwise by label)
    int sortMode;

    // Linked list of items
    Item2 head = null;

    // Item classes by type, for types without a built-in class
    static Hashtable registry = new Hashtable();
    // In-memory index of the record store: int[] {record id, flags, size}
    static Vector index = null;

    /**
     * Constructor - creates a new empty list of given items.
     *
     * @param type items type (low four bits of the item flags)
     */
    public RecordCache(int type)
    {
        this.type = type;
        sortMode = 0;
    }

    /**
     * Removes an item from linked list.
     *
     * @param item Item to be removed
     */
    void unlink(Item2 item)
    {
        if (item == head) head = item.next;
        else
        {
            Item2 prev = head;
            // The item must be in the list; otherwise this walks off the end and throws on null.
            for (; prev.next != item; prev = prev.next);
            prev.next = item.next;
        }
    }

    /**
     * Inserts an item into linked list.
     * The list is sorted depending on sortMode (0 = by id, otherwise by label).
     *
     * @param item   Item to be added to the linked list
     * @param append appends the item at the end instead of sorting it in
     * @return previous item in the list, null if the item became the head of the list
     */
    Item2 insert(Item2 item, boolean append)
    {
        Item2 prev = null;

        // Empty list -> the item becomes the head
        if (head == null) head = item;
        else
        {
            // Inserting into an existing list
            Item2 cur = head;
            if (sortMode == 0)
            {
                long id = item.id;
                while (cur != null)
                {
                    // Equal ids stop after the existing items, so items with the same key keep
                    // their insertion order.
                    if (!append && cur.id > id) break;
                    prev = cur;
                    cur = cur.next;
                }
            }
            else
            {
                String label = item.getLabel();
                while (cur != null)
                {
                    if (!append && cur.getLabel().compareTo(label) > 0) break;
                    prev = cur;
                    cur = cur.next;
                }
            }
            item.next = cur;
            if (prev != null) prev.next = item;
            else head = item;
        }
        return prev;
    }

    ////////////////////////////////////////////////////////////////
    //  Store methods
    ////////////////////////////////////////////////////////////////

    /**
     * Update index stored in memory.
     *
     * @param op     0-Add,1-Modify,2-Delete
     * @param recordId record id in the record store
     * @param flags  record flags
     * @param size   size of the record
     */
    void updateIndex(int op, int recordId, int flags, int size)
    {
        // Without an index nothing is tracked; loadFiltered builds it on its first full scan.
        if (index == null) return;
        try
        {
            if (op == 0)
            {//Add

                int[] rec = new int[3];
                rec[0] = recordId;
                rec[1] = flags;
                rec[2] = size;
                index.addElement(rec);
            }
            else if (op == 1 || op == 2)
            {//Modify or Delete

                for (int i = 0; i < index.size(); i++)
                {
                    int[] rec = (int[]) index.elementAt(i);
                    if (rec[0] == recordId)
                    {
                        if (op == 1)
                        {
                            //Update flags and size
                            rec[1] = flags;
                            rec[2] = size;
                            index.setElementAt(rec, i);
                        }
                        else index.removeElementAt(i);//Delete
                        break;
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // On any failure the index is dropped rather than left out of step; the next load
            // rebuilds it from the record store.
            index = null;
        }
    }

    /**
     * Finds the last item in linked list.
     *
     * @return Last item in the list, null if the list is empty
     */
    Item2 last()
    {
        Item2 cur = head;
        if (cur != null)
        {
            while (cur.next != null) cur = cur.next;
        }
        return cur;
    }

    /**
     * Removes an item (by id) from the list and from record store.
     *
     * @param listIndex index of the item to be removed in the list; negative indexes are rejected
     * @param mode      value passed to the item's prepareRemove check
     * @return true If successfully deleted in base, otherwise false
     */
    boolean remove(int listIndex, int mode)
    {
        if (listIndex <= -1) return false;

        Item2 item = itemAt(listIndex);

        // The item is removed from the list only if deleting its record succeeded, so list and
        // store stay in step.
        if (item == null || !item.prepareRemove(mode) || !deleteRecord(item.index)) return false;

        //Remove from list and make pos corrections
        unlink(item);

        // Positions after the removed one move down by one to close the gap.
        for (Item2 cur = head; cur != null; cur = cur.next)
        {
            if (cur.listIndex > listIndex) cur.listIndex--;
        }

        return true;
    }

    /**
     * Sets a flag to given item.
     *
     * @param listIndex Item index in the list
     * @param flags     flags to set
     * @param remove    flags to remove
     * @return true If successfully saved
     */
    boolean setFlags(int listIndex, int flags, int remove)
    {
        Item2 i = itemAt(listIndex);
        if (i != null)
        {
            //clear the flags to remove
            i.flags &= ~remove;
            //and set the new ones
            i.flags |= flags;
            return save(i);
        }
        return false;
    }

    /**
     * Serializes (updates) given item to record store. Uses item.index if != -1, otherwise creates a new record and sets item.index to the new record index.
     *
     * @param item Item to save
     * @return true If successfully saved
     */
    synchronized boolean save(Item2 item)
    {
        if (item != null && MailMan.recordStore != null)
        {
            try
            {
                ExposedByteStream os = item.serialize();
                // An index of -1 means the item has no record yet.
                if (item.index != -1)
                {
                    //update in rs
                    MailMan.recordStore.setRecord(item.index, os.getBuffer(), 0, os.size());
                    //Synchronize memory index
                    updateIndex(1, item.index, item.flags, os.size());
                }
                else
                {
                    // The new record id is stored in the item so later saves update the same
                    // record.
                    item.index = MailMan.recordStore.addRecord(os.getBuffer(), 0, os.size());
                    //Add to memory index
                    updateIndex(0, item.index, item.flags, os.size());
                }
                return true;
            }
            catch (Throwable t)
            {
            }
        }
        return false;
    }

    /**
     * Deletes an item with given index from record store.
     *
     * @param i record id in the record store
     * @return True success
     */
    synchronized boolean deleteRecord(int i)
    {
        if (MailMan.recordStore != null && i != -1)
        {
            try
            {
                MailMan.recordStore.deleteRecord(i);
                //Synchronize memory index
                updateIndex(2, i, 0, 0);
                return true;
            }
            catch (Throwable t)
            {
            }
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////
    //  Merge/load/purge methods
    ////////////////////////////////////////////////////////////////

    /**
     * Creates an empty item of the list's type; other types are created from registry via reflection.
     *
     * @return new Item, null if the type is unknown or creation fails
     * @see registry
     */
    Item2 createItem()
    {
        try
        {
            switch (type)
            {
                case 1:
                case 4:
                    return new MessageItem();

                case 2:
                    return new FolderItem(true);

                case 6:
                    return new ContactItem();

                case 7:
                    return new Account();

                case 8:
                    return new Setting();
                default:
                    Class cls = (Class) registry.get(new Integer(type));
                    if (cls != null) return (Item2) cls.newInstance();
                    break;
            }
        }
        catch (Throwable t)
        {
        }
        return null;
    }

    /**
     * Adds given item to record store, and then to the list. Makes an item flags sync.
     * If saving succeeds, newItem is added to the list and returned.
     * Returns null otherwise.
     *
     * @param append append at the end instead of sorting in
     * @return newItem newly stored Item, null if it could not be saved
     */
    Item2 add(Item2 newItem, boolean append)
    {
        //Sync flags
        newItem.flags = (newItem.flags & ~0xf) | type;

        newItem.next = null;
        newItem.listIndex = -1;
        if (!save(newItem)) return null;

        insert(newItem, append);
        return newItem;
    }

    /**
     * Loads all items fulfilling given flags from record store.
     *
     * @param flags Accepted item flags (0 matches all)
     */
    Item2 load(int flags)
    {
        return loadFiltered(flags, null);
    }

    /**
     * Loads all items fulfilling given flags from record store.
     * Builds the in-memory index on first use.
     *
     * @param flags   Accepted item flags (0 matches all, otherwise any common bit)
     * @param matcher Used to check allowances
     */
    synchronized Item2 loadFiltered(int flags, Matcher matcher)
    {
        head = null;
        // Record store opened?
        if (MailMan.recordStore != null)
        {
            byte[] data = null;
            // Try to allocate 2 kB for reading
            byte[] buf = null;
            try
            {
                buf = new byte[2048];
            }
            catch (Throwable t)
            {
            }

            // With an index present, only matching records are read, so no record is opened just
            // to read its flags.
            if (index != null)
            {
                // Walk the in-memory index
                for (int i = 0; i < index.size(); i++)
                {
                    int[] rec = (int[]) index.elementAt(i);
                    int flag = rec[1];

                    //Only selected by key type
                    if ((flag & 0xf) != type) continue;
                    // any bit of flags may match
                    if (flags != 0 && (flag & flags) == 0) continue;

                    int st = 0;
                    // Bit 1 of the matcher result skips the record and bit 2 stops the scan after
                    // this item.
                    if (matcher != null) st = matcher.matchFlags(flag);
                    // Skip records the matcher rejects by flags
                    if ((st & 1) != 0) continue;

                    try
                    {
                        // Read data from record store
                        int sz = rec[2];
                        data = null;
                        // Read into the shared buffer when the record fits
                        if (sz <= 2048 && buf != null && MailMan.recordStore.getRecord(rec[0], buf, 0) == sz) data = buf;

                        if (data == null) data = MailMan.recordStore.getRecord(rec[0]);
                        // A record needs at least 4 bytes for its leading flags integer.
                        if (data == null || sz < 4) continue;
                        // Create a new item of current type

                        Item2 item = createItem();
                        if (item == null || !item.readFrom(data, sz)) continue;

                        if (matcher != null)
                        {
                            st |= matcher.matchEntry(item);
                            // Ignore record in matching filter
                            if ((st & 1) != 0) continue;
                        }

                        item.next = null;
                        item.listIndex = -1;
                        // Link the item to its record and insert it in order
                        item.index = rec[0];
                        insert(item, false);
                        // Finish scanning?
                        if ((st & 2) != 0) break;
                    }
                    catch (Throwable t)
                    {
                    }
                }
                // The list is reached through head, not through the return value, which is always
                // null.
                return null;
            }
            // No index yet: build it while scanning the record store
            try
            {
                // If the vector cannot be allocated the index stays null, updateIndex ignores
                // additions and the next load scans again.
                index = new Vector(MailMan.recordStore.getNumRecords() + 50, 50);
            }
            catch (Throwable thr)
            {
            }
            //Scan record store and create list of items fulfilling given type constraints
            RecordEnumeration re = null;
            try
            {
                // Scan the whole record store; after the matcher asks to stop, records still go
                // into the index but no more items are loaded.
                boolean stopped = false;
                re = MailMan.recordStore.enumerateRecords(null, null, false);
                while (re.hasNextElement())
                {
                    data = null;
                    int recordId = re.nextRecordId(), sz = MailMan.recordStore.getRecordSize(recordId);
                    // Read into the shared buffer when the record fits
                    if (sz <= 2048 && buf != null && MailMan.recordStore.getRecord(recordId, buf, 0) == sz) data = buf;
                    if (data == null) data = MailMan.recordStore.getRecord(recordId);
                    if (data == null || sz < 4) continue;

                    int flag = Item2.readInt(data, 0);
                    //Add to memory index
                    updateIndex(0, recordId, flag, sz);

                    // Check key type; any bit of flags may match
                    if (stopped || (flag & 0xf) != type) continue;
                    if (flags != 0 && (flag & flags) == 0) continue;

                    // Ignore record in matchfilter
                    int st = 0;
                    if (matcher != null) st = matcher.matchFlags(flag);
                    if ((st & 1) != 0) continue;

                    // Read item data
                    try
                    {
                        // Create a new item of current type
                        Item2 item = createItem();
                        if (item == null || !item.readFrom(data, sz)) continue;


                        if (matcher != null)
                        {
                            st |= matcher.matchEntry(item);
                            // Ignore record in matching filter
                            if ((st & 1) != 0) continue;
                        }

                        item.next = null;
                        item.listIndex = -1;
                        //Sync index and put in position
                        item.index = recordId;

                        insert(item, false);
                        // Finish scanning?
                        if ((st & 2) != 0) stopped = true;
                    }
                    catch (Throwable t)
                    {
                    }
                }
                re.destroy();
            }
            catch (Throwable t)
            {
                // The index is incomplete, so it is dropped and the next load scans again.
                index = null;
                if (re != null) re.destroy();
            }
        }
        return null;
    }
}
