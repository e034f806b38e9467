/*
 * Holds named settings, each an int or a string, as records in one shared RecordCache that is
 * created and loaded on first use. getString and getInt return the stored value, and on a miss
 * they add a record holding the default. A Setting is also its own editor: createScreen builds a
 * TextBox, commandAction handles accept, cancel and confirm, and an accepted value goes back
 * through host.acceptEntry with the row index saved by createScreen. serialize and readFrom share
 * one field order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class Setting extends Item2 implements ScreenHandler, CommandListener {
	int valueType;
	String name;
	int intValue;
	String textValue;
	/**
	 * Shared by all settings; read it through getRegistry, which fills it on first call.
	 */
	static RecordCache registry;
	
	Display display;
	ScreenHandler host;
	int itemIndex;
	TextBox editor;
	
	public Setting() {
		super();
		valueType=1;
		name="";
		intValue=0;
		textValue="";
	}
	static RecordCache getRegistry() {
		if(registry==null) {
			registry=new RecordCache(8);
			registry.sortMode=256;
			registry.load(0);
		}
		return registry;
	}

	/**
	 * Linear scan that returns the first record with an exactly equal name, or null.
	 */
	static Setting findByName(String name) {
		if(getRegistry()!=null) {
			for(Setting item=(Setting)registry.head;item!=null;item=(Setting)item.next) {
				if(item.name.equals(name)) {
					return item;
				}
			}
		}
		return null;
	}
	/**
	 * With addNew true the lookup is skipped and a new record is always added, even if the name
	 * already exists.
	 */
	static void store(boolean addNew, String name, int intVal, String strVal) {
		if(getRegistry()!=null) {
			Setting item=null;
			boolean add=false;
			if(!addNew) {
				item=findByName(name);
			}
			if(item==null) {
				item=new Setting();
				item.name=name;
				add=true;
			}
			// A null strVal makes the record an int (type 1) with text "", and otherwise a string
			// (type 2).
			item.valueType= strVal==null ? 1 : 2;
			item.intValue=intVal;
			item.textValue= strVal==null ? "" : strVal;
			if(add) {
				registry.add(item, false);
			} else {
				registry.save(item);
			}
		}
	}
	/**
	 * Returns textValue whatever the record's type, so a name stored through store as an int
	 * yields "".
	 */
	static String getString(String name, String defVal) {
		Setting item=findByName(name);
		if(item!=null) {
			return item.textValue;
		} else {
			store(true, name, 0, defVal);
			return defVal;
		}
	}
	/**
	 * A miss adds the default as an int record, so later calls find it even if they pass a
	 * different default.
	 */
	static int getInt(String name, int defVal) {
		Setting item=findByName(name);
		if(item!=null) {
			return item.intValue;
		} else {
			store(true, name, defVal, null);
			return defVal;
		}
	}

	public void put(boolean addNew, String name, int intVal, String strVal) {
		store(addNew, name, intVal, strVal);
	}

	public void showList() {
		display.setCurrent(editor);
		editor.setCommandListener(this);
	}

	public void show(Display display, ScreenHandler listener) {
		this.display=display;
		host=listener;
		showList();
	}

	public boolean acceptEntry(int listIndex, Item2 item) {
		return false;
	}

	/**
	 * Layout: int flags, long id, byte 1, int valueType, UTF name, int intValue, UTF textValue.
	 * estimatedSize only sizes the stream at the start, counting two length bytes for each UTF
	 * string plus some spare.
	 */
	ExposedByteStream serialize() throws Throwable {
		final int estimatedSize=16+name.length()+2+textValue.length()+2+4+4+32;
		ExposedByteStream os=new ExposedByteStream(estimatedSize);
		DataOutputStream w=new DataOutputStream(os);
		w.writeInt(flags);
		w.writeLong(id);
		w.writeByte(1);
		w.writeInt(valueType);
		w.writeUTF(name);
		w.writeInt(intValue);
		w.writeUTF(textValue);
		w.flush();
		return os;
	}

	/**
	 * Reads the fields back in the order serialize wrote them and skips the byte written as 1.
	 */
	boolean readFrom(byte[] data, int len) throws Throwable {
		ByteArrayInputStream is=new ByteArrayInputStream(data, 0, len);
		DataInputStream r=new DataInputStream(is);
		flags=r.readInt();
		id=r.readLong();
		r.readByte();
		valueType=r.readInt();
		name=r.readUTF();
		intValue=r.readInt();
		textValue=r.readUTF();
		return true;
	}

	Image getIcon() {
		return null;
	}

	int getIntValue() {
		return intValue;
	}
	String getTextValue() {
		return textValue;
	}
	
	/**
	 * For example an int record "port" holding 110 gives "port=110".
	 */
	String getLabel() {
		StringBuffer sb=new StringBuffer();
		sb.append(name).append('=');
		if(valueType==1) {
			sb.append(intValue);
		} else {
			sb.append(textValue);
		}
		return sb.toString();
	}

	/**
	 * Title and content follow the type, and int records get a NUMERIC field of up to 4096
	 * characters. Returns null if building the box throws, so the caller shows nothing.
	 */
	ScreenHandler createScreen(int index) {
		editor=null;
		try {
			editor=new TextBox((valueType==1 ? "int:" : "str:")+name, valueType==1 ? (""+intValue) : textValue, 4096, valueType==1 ? TextField.NUMERIC : TextField.ANY);
			editor.addCommand(new Command(MailMan.localize("mi04"), Command.OK, 2));
			editor.addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 100));
			itemIndex=index;
			return this;
		} catch(Throwable t) {
			editor=null;
		}
		return null;
	}

	public void commandAction(Command cmd, Displayable overlay) {
		if(cmd==null) return;
		final int priority=cmd.getPriority();
			switch(priority) {
				case 100: { //cancel
					// An unchanged value falls through to case 101 and closes the editor. A
					// changed value asks for confirmation with 101 as discard and 20 as back to
					// the editor.
					if(editor.getString().equals(valueType==1 ? (""+intValue) : textValue)) {
						//no changes, close and quit
					} else {
						MailMan.showConfirm(this, null, 101, 20);
						return;
					}
				}
				case 101: { //discard
					host.showList();
					editor=null;
					return;
				}
				case 20: { //back to editor
					showList();
					return;
				}
				case 2: { //accept
					statusFail: do {
						String str=editor.getString().trim();
						// Accepts an int entry only when it is non-empty and a string entry
						// always, even when empty; " 42 " is trimmed and parsed as 42.
						if(str.length()>0 && valueType==1 || valueType==2) {
							if(valueType==1) {
								try { intValue=Integer.parseInt(str); }
								catch(NumberFormatException e) { break statusFail; }
							} else {
								textValue=str;
							}
							if(host.acceptEntry(itemIndex, this)) {
								host.showList();
								editor=null;
							}
							return;
						}							
						break statusFail;
					} while(false);
					// Reached only for an empty or malformed int entry.
					MailMan.showError(null);
				}
			}
	}
}
