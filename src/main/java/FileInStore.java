import java.io.IOException;

/**
 * Implements a basic file system in record store.<br/>
 * This is a real 'file system' - it can read FileEntries,  
 * so it can list the available files, and read a file from
 * start. It can also append data to a file. However it cannot
 * write in the middle of a file.<br/>
 * The implementation has 2 additional features:<br/>
 *  - Waste space reuse: when a file is deleted, its data
 *    entries will be reused by the newly written files.<br/>
 *  - Opening a file for writing deletes the file with the
 *    same name first, so no two file entries share a name.<br/>
 * ID-s are simple long-s generated incrementally. 
 **/
class FileInStore extends BaseStore
{ 
    ////////////////////////////////////////////////////////////////
    // PUBLIC
    ////////////////////////////////////////////////////////////////
    
    public int getStoreType() { return 3; }

    /**
     * Names without the store prefix go to the parent store. Bit 1 requests writing and bit 2
     * reading; a request for both or for neither returns null.
     */
    public BaseStore open(String name,int flags) {
        BaseStore abs=null;
        String nm=stripPrefix(name);
        if(nm==null) {
            if(initParent())
                abs=parentStore.open(name,flags);
            return abs;
        }
        
        // Mode 0x80 is not supported
        if((flags&0x80)!=0)
            return abs;            
        
        // Read/Write and no-access modes are not supported
        if(((flags&3)==3)||((flags&3)==0))
            return abs;
        
        FileInStore store=null;
        if((flags&1)!=0) { // Write
            // Any file with the same name is removed first, and the new entry is saved at once so
            // the name appears in listings while it is being written.
            delete(name);
            store=new FileInStore(2,
                new FileEntry(nm));
            if(!store.entry.save()) return abs;
        }
        
        if((flags&2)!=0) { // Read
            FileEntry fe=findEntry(nm);
            if(fe!=null) store=new FileInStore(1,fe);
        }
        return store;
    }

    /**
     * In write mode this records the length and saves the last page with nextPageId 0, which ends
     * the chain; without it the last page is never stored, because write() only saves pages that
     * are full. A file with no bytes written has no page, so its chain is left empty. In read mode
     * it just drops the references.
     */
    public void close() {
    	if(mode==2) {
            if(dataEntry==null) entry.firstChunk=0;
            entry.length=offset; entry.save();
            if(dataEntry!=null) {
                dataEntry.nextPageId=0; dataEntry.save();
            }
    	}
    	else {
            entry=null;
            dataEntry=null;
        }
    }
    
    public String[] listRoots() { 
        String[] sa=null; 
        if(initParent())
            sa=parentStore.listRoots();
        // The parent's roots come first and this store's root is always added last.
        int saLen=sa==null?0:sa.length;
        String[] na=new String[saLen+1];
        for(int i=0;i<saLen;i++) na[i]=sa[i];
        na[saLen]="frms:\\";
        return na; 
    }
    
    public String getStorePath() {
        return "frms:\\";
    }
    
    public String[] listNames(String name) {
        String[] nameList=null;
        if(stripPrefix(name)==null) {
            if(initParent()) 
                nameList=parentStore.listNames(name);
            return nameList;
        }
        
        RecordCache fet=getEntryTable();
        FileEntry fe;
        int count=0;
        // Counts first so that the array is sized exactly, then fills it.
        for(fe=(FileEntry)fet.head;fe!=null;fe=(FileEntry)fe.next) 
            count++;
        nameList=new String[count];
        count=0;
        for(fe=(FileEntry)fet.head;fe!=null&&count<nameList.length;
            count++,fe=(FileEntry)fe.next) {
            nameList[count]=fe.name;    
        }
        return nameList;
    }
    
    public boolean exists(String name) {
        String nm=stripPrefix(name);
        if(nm==null) {
            if(initParent()) 
                return parentStore.exists(name);
            return false;
        }
        return findEntry(nm)==null?false:true;
    }

    public void delete(String name) {
        String nm=stripPrefix(name);
        if(nm==null) {
            if(initParent()) parentStore.delete(name);
            return;
        }
        
        FileEntry fe=findEntry(nm);
        if(fe==null) return;
        
        // Mark the data entries reusable
        long nextPageId=fe.firstChunk;
        boolean cont=true;
        // Walks the page chain and marks each page with FLAG_USED, which is how allocDataEntry
        // finds pages to reuse. The walk stops at a missing page or at a failed save.
        while(cont&&(nextPageId>0)) {
            FileDataEntry fde=findDataEntry(fe.fileId,nextPageId);
            if(fde==null) break;
            nextPageId=fde.nextPageId;
            fde.flags|=FLAG_USED;
            cont=fde.save();
        }
        
        RecordCache fet=getEntryTable();
        // The entry is removed only if the chain was walked to its end at 0; otherwise it stays,
        // so its pages can still be found.
        if(nextPageId==0) {
            if(fet.deleteRecord(fe.index)) 
                fet.unlink(fe);
        }
    }

    /**
     * Page ids chain forward: a new page takes the current sequence as its id and reserves the
     * next id as its nextPageId. For example, with firstChunk 101, the pages get ids 101, 102,
     * 103.
     */
    public void write(byte[] buf,int offset,int len)
        throws IOException {
        int left=len;
        int l;
        while(left>0) { 
            // Realloc 'dataEntry' if neccessary.
            if(dataEntry==null) {
                dataEntry=allocDataEntry();
                dataEntry.fileId=entry.fileId;
                dataEntry.pageId=sequence; 
                dataEntry.nextPageId=sequence=nextId++;
            }
            
            // Data will be written into dataEntry
            l=dataEntry.data.length-dataEntry.writePos;
            if(l>left) l=left;
            if(l<0) throw new IOException();
            // A full page is saved and dropped, and the next pass through the loop allocates a new
            // one.
            if(l==0) {
                // This copy of dataEntry is already full, 
                // should reset 'dataEntry' and get another.
                if(!dataEntry.save()) throw new IOException();
                dataEntry=null;
            }
            else {
                System.arraycopy(buf,offset,
                    dataEntry.data,dataEntry.writePos,l);
                offset+=l;
                dataEntry.writePos+=l;
                left-=l;
                // The running file length, which close stores in the entry.
                this.offset+=l;
            }
        }
    }
    
    public int getSize() {
        return entry!=null?entry.length:0;
    }
    public int read(byte[] buf,int offset,int len) 
        throws IOException {
        int offs=offset;

        // Continues from the current page's link, or starts at the first page when no page is
        // loaded yet.
        long nextPageId=dataEntry!=null?dataEntry.nextPageId:entry.firstChunk;
        while(len>0) {
            if(dataEntry==null) {
                dataEntry=findDataEntry(entry.fileId,nextPageId);
                // Running past the end of the chain (nextPageId 0) while len is still above zero
                // ends here with an exception.
                if(dataEntry==null) throw new IOException();
                // In read mode, offset is the position inside the current page and is reset for
                // each page.
                this.offset=0; nextPageId=dataEntry.nextPageId;
            }
            
            // Non-existent or no more data in the current 'dataEntry'.
            int l=dataEntry.data.length-this.offset;
            if(l<=0) { dataEntry=null; continue; }
            if(l>len) l=len; // Check if 'len' has been met
            
            // Copy data into 'buf'
            System.arraycopy(dataEntry.data,this.offset,buf,offset,l);
            offset+=l; 
            this.offset+=l; 
            len-=l;
        }
        return offset-offs;
    }
    
    public int available() {
        try {
            // Keeps 1024 bytes of the record store in reserve; any error reports 0.
            long result=MailMan.recordStore.getSizeAvailable()
                -1024;
            return result<0?0:(int)result;
        }
        catch(Throwable e) { }
        return 0;
    }
    
    public FileInStore() {
        entry=null;
    }
    
    /**
     * In write mode the file id and the first page id are consecutive fresh ids; in read mode
     * reading starts at the file's first page.
     */
    public FileInStore(int mode_,FileEntry entry_) {
        entry=entry_; mode=mode_; offset=0;
        if(mode_==1)
            sequence=entry.firstChunk;
        else if(mode_==2) {
            entry.fileId=nextId++;
            sequence=entry.firstChunk=nextId++;
        }
    }
    
    FileDataEntry findDataEntry(long fileId,long pageId) {
        RecordCache fdt=getDataTable();
        fdt.loadFiltered(0,
            new EntryMatcher(1,pageId));
        return (FileDataEntry)fdt.head;
    }
    
    /**
     * Reuses a freed page if there is one. It is detached from the cache list and its flag is
     * cleared so that it is not handed out twice.
     */
    FileDataEntry allocDataEntry() {
        RecordCache fdt=getDataTable();
        fdt.loadFiltered(FLAG_USED,
            new EntryMatcher(2,0));
        FileDataEntry fde=(FileDataEntry)fdt.head;
        if(fde!=null) {
            fdt.head=null; fde.next=null; 
            fde.reset(); fde.flags&=(~FLAG_USED);
        }
        else {
            // When no freed page exists, a new page with a fresh 1000-byte buffer is made.
            fde=new FileDataEntry();
            fde.reset();    
        }
        return fde;
    }
    
    FileEntry findEntry(String name) {
        FileEntry fe;
        for(fe=(FileEntry)getEntryTable().head;fe!=null;
            fe=(FileEntry)fe.next) 
        {
            if(fe.name.equals(name)) return fe;
        }
        return null;
    }
    
    /**
     * The 6-character prefix is also this store's root name.
     */
    String stripPrefix(String name) {
        if(!name.startsWith("frms:\\")) return null;
        return name.substring(6);
    }
    
    /** Matcher implementation. Filters on
        flags - for write (kind 2) the entries marked
        with FLAG_USED, for read (kind 1) the entry
        with the specified page id.
        */
    class EntryMatcher extends Matcher {
        int lockMask;
        int kind;
        long key;
        
        public EntryMatcher(int kind_,long key_) {
            kind=kind_; key=key_;
            // The low 16 bits of the key go into the upper half, the same place serialize() puts
            // them, so the flags can be compared without reading the record.
            lockMask=(int)((key&0xFFFF)<<16);
        }

        /**
         * Kind 2 picks pages marked FLAG_USED. Kind 1 needs the flag clear and the upper flag half
         * equal to lockMask; matchEntry then checks the full id.
         */
        int matchFlags(int flags) {
            if(kind==2) {
                if((flags&FLAG_USED)!=0) return 2;
            }
            else if(((flags&FLAG_USED)==0)&&
                ((flags&0xFFFF0000)==lockMask))
                return 0;
            return 1;
        }
        
        int matchEntry(Item2 item) {
            if(kind==2) return 0;
            return (item.id==key)?2:1;
        }
    }
    
    ////////////////////////////////////////////////////////////////
    // STATIC
    ////////////////////////////////////////////////////////////////
    
    static RecordCache getEntryTable() {
        // The entry table is registered and fully loaded only once; after an error it stays null.
        if(entryTable==null)
            try {
                RecordCache.registry.put(new Integer(ENTRY_TYPE),Class.forName("FileEntry"));
                entryTable=new RecordCache(ENTRY_TYPE);
                entryTable.sortMode=256;
                entryTable.load(0);
            }
            catch(Throwable e) { }
        return entryTable; 
    }
    
    static RecordCache getDataTable() { 
        if(dataTable==null)
            try {
                RecordCache.registry.put(new Integer(DATA_TYPE),Class.forName("FileDataEntry"));
                dataTable=new RecordCache(DATA_TYPE);
            }
            catch(Throwable e) { }
        // Clears the previous query's result so that each caller sees only its own loadFiltered
        // output.
        if(dataTable!=null) dataTable.head=null;
        return dataTable; 
    }
        
    static boolean initParent() {
        // The parent is looked up only once; if it is missing, every later call returns false
        // without trying again.
        if(needsInit) {
            needsInit=false;
            parentStore=(BaseStore)MailMan.createInstance("advfsmodule",false);
        }
        return (parentStore==null)?false:true;
    }

    // Id of the current page (write) or of the first page (read)
    long sequence;
    // mode is 1 for read, 2 for write
    int mode, offset;
    FileEntry entry; FileDataEntry dataEntry=null;
    static final int ENTRY_TYPE=10, DATA_TYPE=11;
    static final int FLAG_USED=256;

    // Source of new ids
    static long nextId=System.currentTimeMillis();
    static boolean needsInit=true;
    static BaseStore parentStore=null;
    static RecordCache entryTable=null, dataTable=null;
}
