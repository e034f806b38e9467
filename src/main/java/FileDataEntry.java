import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Represents a block of data belonging to a normal file. Internal used by FileInStore.<br>
 **/
class FileDataEntry extends Item2
{
    protected boolean unsaved=true;
    
    /** Refers to a FileEntry */
    long fileId;
    
    /** Id of this page; the previous page's nextPageId points to it */
    long pageId;
    
    /** Id of the next page of the file, 0 on the last page */
    long nextPageId;
    
    /** The data. The last segment of a file may
        contain less data than allocated */
    byte[] data=null;
    
    /** Non-persistent, current writing index */
    int writePos=0;
    
    public FileDataEntry() { }
    
    /**
     * Reads a page record: 4-byte flags, 8-byte page id, one spare byte, 8-byte next page id, then
     * the data. reset() runs first so that data exists before read() fills it, and at most
     * data.length bytes are taken.
     */
    boolean readFrom(byte[] blob,int blobLen) throws Throwable {
        reset();
        ByteArrayInputStream bis=new ByteArrayInputStream(blob,0,blobLen);
        DataInputStream dis=new DataInputStream(bis);
        flags=dis.readInt();
        pageId=id=dis.readLong();
        dis.readByte(); // Unused
        nextPageId=dis.readLong();
        dis.read(data);
        // Marks the page as already stored so the next save() updates the record instead of adding
        // one; this always returns true.
        return !(unsaved=false);
    }
    
    String getLabel() { return null; }
    
    /**
     * The first save adds a record and later saves overwrite it. unsaved is cleared only when the
     * store call succeeds, so a failed add is tried again next time.
     */
    boolean save() {
        RecordCache fdt=FileInStore.getDataTable();
        boolean result=unsaved
            ?(fdt.add(this,false)!=null)
            :fdt.save(this);
        if(result) unsaved=false;
        return result;
    }

    /**
     * An existing buffer is kept, so a reused page still holds its old bytes past writePos.
     */
    void reset() {
        writePos=0;
        if(data==null) data=new byte[1000];
    }
    
    ScreenHandler createScreen(int entryType) {
        return null;    
    }
    
    Image getIcon() { 
        return null; 
    }

    ExposedByteStream serialize() throws Throwable {
        // Header fields, data and 32 spare bytes
        int size=21+data.length+32;
        ExposedByteStream ebos=new ExposedByteStream(size);
        DataOutputStream dos=new DataOutputStream(ebos);
        // The low 16 bits of flags are kept and the upper half takes the low 16 bits of pageId;
        // for example, pageId 0x12345 puts 0x2345 there. EntryMatcher compares this half with its
        // lockMask.
        flags&=0xFFFF;
        flags|=(pageId&0xFFFF)<<16;
        dos.writeInt(flags);
        // id is kept equal to pageId so that lookups by id find this page.
        dos.writeLong(id=pageId);
        dos.writeByte(1); // Unused
        dos.writeLong(nextPageId);
        dos.write(data);
        dos.flush();
        return ebos;
    }
}
