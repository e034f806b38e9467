import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

class FileEntry extends Item2
{
    protected boolean unsaved=true;
    
    /** File id; its low 16 bits are kept in the upper half of flags */    
    long fileId;
    
    /** Points to the first FileDataEntry. */
    long firstChunk;
    
    /** The file name. Use as label. */
    String name="";
    
    /** The file length, set when the written file is closed. */
    int length=0;
    
    public FileEntry() { }
    public FileEntry(String name) { this.name=name; }

    /**
     * Reads the header in the same layout as a page (flags, id, spare byte, first page id), then
     * the UTF name and the file length.
     */
    boolean readFrom(byte[] blob,int blobLen) throws Throwable {
        ByteArrayInputStream bis=new ByteArrayInputStream(blob,0,blobLen);
        DataInputStream dis=new DataInputStream(bis);
        flags=dis.readInt();
        id=fileId=dis.readLong();
        dis.readByte(); // Unused
        firstChunk=dis.readLong();
        name=dis.readUTF();
        length=dis.readInt();
        // Marks the entry as stored so that save() updates it; this always returns true.
        return !(unsaved=false);
    }
    
    String getLabel() { return name; }
    
    /**
     * Adds the entry on the first save and overwrites it after that; unsaved is cleared only on
     * success.
     */
    boolean save() {
        RecordCache fet=FileInStore.getEntryTable();
        boolean result=unsaved
            ?(fet.add(this,false)!=null)
            :fet.save(this);
        if(result) unsaved=false;
        return result;
    }

    ScreenHandler createScreen(int entryType) { return null; }
    Image getIcon() { return null; }

    ExposedByteStream serialize() throws Throwable {
        // Estimated size of the record
        int size=25+name.length()
            +4+32;
        ExposedByteStream ebos=new ExposedByteStream(size);
        DataOutputStream dos=new DataOutputStream(ebos);
        // Packs the low 16 bits of the file id into the upper half of flags, as FileDataEntry does
        // with its page id.
        flags&=0xFFFF;
        flags|=(fileId&0xFFFF)<<16;
        dos.writeInt(flags);
        dos.writeLong(id=fileId);
        dos.writeByte(1); // Unused
        dos.writeLong(firstChunk);
        dos.writeUTF(name);
        dos.writeInt(length);
        dos.flush();
        return ebos;
    }
}
