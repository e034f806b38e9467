/*
 * Builds a pick list of contacts from the file whose name is in the "contacts" setting. The file
 * is read as two-byte characters, low byte first, through a 512-byte buffer. The header line is
 * skipped, and then tokens are read in pairs as address and name. Only pairs with both parts
 * non-empty become entries. It always returns {list, addresses, names}; all three are null when
 * the setting is empty or reading fails before the header ends, and the file is closed in every
 * case.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.List;

class txtContacts implements Loader {
	BaseStore store;
	StringBuffer buffer;
	byte[] bytes;
	int bufferPos;
	int bufferLength;
	/**
	 * bytesLeft counts file bytes not yet read into bytes; bufferPos and bufferLength track the
	 * current block.
	 */
	int bytesLeft;
	
	// two bytes per character, low byte first
	char readChar() throws IOException {
		if(bufferPos>=bufferLength) {
			int count=bytesLeft;
			if(count>512) count=512;
			if(count>0) {
				bytesLeft-=count;
				bufferLength=store.read(bytes, 0, count);
				// A short read sets bytesLeft to 0, so no further block is requested.
				if(bufferLength!=count) {
					bytesLeft=0;
				}
				bufferPos=0;
			} else {
				return (char)0;
			}
		}
		// Character 0 is the end-of-data signal for readToken and the header loop.
		if(bufferLength==0 || bufferPos+1>=bufferLength) return (char)0;
		char ch=(char)(bytes[bufferPos++]&0xFF);
		ch|=(char)((bytes[bufferPos++]&0xFF)<<8);
		return ch;
	}
	char readToken() throws IOException {
		char ch;
		buffer.setLength(0);
		boolean first=true;
		for(;;) {
			ch=readChar();
			if(ch==0) break;
			// Leading characters up to space are skipped, so a CR LF pair ends one token and the
			// LF is skipped by the next. After the first real character spaces are kept, so "a b"
			// stays one token.
			if(first && ch>0 && ch<=' ') continue;
			first=false;
			if(ch>0 && ch<' ') break;
			buffer.append(ch);
		}
		return ch;
	}

	public Object[] loadContacts() {
		List list=null;
		Vector addresses=null;
		Vector names=null;
		store=null;
		buffer=null;
		bytes=null;

		String fileName=Setting.getString("contacts", "");
		if(fileName.length()>0) {
			try {
				buffer=new StringBuffer(64);
				bytes=new byte[512];
				store=BaseStore.openFile(fileName, 2);
				bytesLeft=store.getSize();
				bufferPos=0;
				bufferLength=0;
				
				// skip the header line
				char ch;
				while((ch=readChar())!=0 && ch!='\n' && ch!='\r') {}
				
				// A file that ends inside the header gives null results.
				if(ch!=0) {
					list=new List(MailMan.localize("ot19"), List.MULTIPLE);
					addresses=new Vector(50,50);
					names=new Vector(50,50);
					for(;;) {
						ch=readToken();
						if(ch==0) break;
						String address=buffer.toString();
						ch=readToken();
						// A trailing address without a name is dropped; a name ended by the end of
						// the data still counts.
						if(ch==0 && buffer.length()==0) break;
						String name=buffer.toString();
						if(address.length()>0 && name.length()>0) {
							list.append(address+' '+name, null);
							addresses.addElement(address);
							names.addElement(name);
						}
					}
				}
			} catch(Throwable t) {
			}
		}

		try {
			if(store!=null) store.close();
		} catch(Throwable t) {
		}
		store=null;
		buffer=null;
		bytes=null;
		
		return new Object[] { list, addresses, names };
	}

	public String getTitle() {
		return MailMan.localize("ot19");
	}
}
