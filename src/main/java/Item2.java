import javax.microedition.lcdui.Image;

/**
 * Items form a singly linked list through next; listIndex is the item's row in the list that
 * shows it, index its record id in the store. -1 means unset.
 */
abstract class Item2 {
	static final int FLAG_CHECKED				= 128;

	static final int TYPE_BOOL			= 0x0001;
	static final int TYPE_LIST			= 0x0002;
	static final int TYPE_IMAGE			= 0x0003;
	static final int TYPE_LONG			= 0x0004;
	static final int TYPE_DATE			= 0x0006;
	static final int TYPE_NULL			= 0x0007;
	static final int TYPE_GROUP			= 0x0008;
	static final int TYPE_TEXT			= 0x0010;
	static final int TYPE_ENUM			= 0x000a;
	static final int TYPE_INDEX			= 0x000b;

	abstract boolean readFrom(byte[] data, int length) throws Throwable;
	abstract ExposedByteStream serialize() throws Throwable;

	abstract String getLabel();
	boolean prepareRemove(int mode) { return true; }

	abstract Image getIcon();

	Item2 createCopy() throws Throwable { return null; }

	abstract ScreenHandler createScreen(int listIndex);

	int index = -1;
	int listIndex = -1;

	int flags = 0;
	long id = 0;

	Item2 next = null;

	/**
	 * Big-endian 32-bit read of four bytes from offset, matching DataOutputStream.writeInt. Bytes
	 * 00 00 01 02 give 258.
	 */
	static int readInt(byte[] buffer, int offset)
	{
		int result = ((buffer[offset++] & 0xff) << 24) + ((buffer[offset++] & 0xff) << 16);
		result += ((buffer[offset++] & 0xff) << 8) + (buffer[offset++] & 0xff);

		return result;
	}

}
