import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An outgoing message in the outbox. Flag 0x100 queues it for sending, 0x200 marks it sent and
 * 0x1000 marks body lines that convertText must prepare for sending.
 */
class FolderItem extends Item2 {
	String toAddress;
	String subject;
	/** Lines of the text, without line ends */
	Vector bodyLines;
	String attachmentPath;
	/** Ids of address-book recipients, or null */
	long[] recipientIds;
	/** Names and addresses of recipients from the contacts file, or null */
	Vector recipientNames;
	Vector recipientAddresses;
	/** Time of sending */
	long date;

	/**
	 * @param empty true for a new message with empty fields
	 */
	FolderItem(boolean empty) {
		// With false, every field stays null until readFrom fills it.
		if (empty) {
			toAddress = "";
			subject = "";
			attachmentPath = "";
			bodyLines = new Vector();
		}
	}

	/** The charset the message is sent in. */
	String getCharset() {
		return MailMan.charsetName;
	}

	/**
	 * Doubles a dot at the start of the text and of each of its lines, so that the server does not
	 * take a line of a single dot as the end of the message.
	 */
	String convertText(String text) {
		StringBuffer result = new StringBuffer(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only a dot right after a line end or at the very start is doubled: ".a\n.b" becomes
			// "..a\n..b", and "a.b" is unchanged.
			if (c == '.' && (i == 0 || text.charAt(i - 1) == '\n')) result.append('.');
			result.append(c);
		}
		return result.toString();
	}

	ComposeScreen compose(int index) {
		return new ComposeScreen(this, index);
	}

	ScreenHandler createScreen(int index) {
		return compose(index);
	}

	String getLabel() {
		// Falls back to the address when the subject is empty.
		return subject.length() > 0 ? subject : toAddress;
	}

	Image getIcon() {
		// The sent mark wins over the queued mark.
		if ((flags & 0x200) != 0) return MailMan.loadImage("email.png");
		if ((flags & 0x100) != 0) return MailMan.loadImage("emailwaitbody.png");
		return MailMan.loadImage("emailnobody.png");
	}

	/**
	 * Reads in the order serialize writes. A recipient count of -1 restores null and 0 restores an
	 * empty array or Vector, so null and empty stay distinct.
	 */
	boolean readFrom(byte[] data, int length) throws Throwable {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, length));
		flags = in.readInt();
		id = in.readLong();
		in.readByte();
		toAddress = in.readUTF();
		subject = in.readUTF();
		attachmentPath = in.readUTF();
		date = in.readLong();
		int count = in.readInt();
		bodyLines = new Vector(count + 1);
		for (int i = 0; i < count; i++) bodyLines.addElement(in.readUTF());
		count = in.readInt();
		recipientIds = (count < 0) ? null : new long[count];
		for (int i = 0; i < count; i++) recipientIds[i] = in.readLong();
		count = in.readInt();
		// Names and addresses share one count and are read in pairs.
		recipientNames = recipientAddresses = null;
		if (count >= 0) {
			recipientNames = new Vector(count + 1);
			recipientAddresses = new Vector(count + 1);
		}
		for (int i = 0; i < count; i++) {
			recipientNames.addElement(in.readUTF());
			recipientAddresses.addElement(in.readUTF());
		}
		return true;
	}

	ExposedByteStream serialize() throws Throwable {
		ExposedByteStream stream = new ExposedByteStream(256);
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(flags);
		out.writeLong(id);
		out.writeByte(1);
		out.writeUTF(toAddress);
		out.writeUTF(subject);
		out.writeUTF(attachmentPath);
		out.writeLong(date);
		out.writeInt(bodyLines.size());
		for (int i = 0; i < bodyLines.size(); i++) out.writeUTF((String) bodyLines.elementAt(i));
		// -1 stands for null, so readFrom gives null back rather than an empty array.
		out.writeInt(recipientIds == null ? -1 : recipientIds.length);
		for (int i = 0; recipientIds != null && i < recipientIds.length; i++) out.writeLong(recipientIds[i]);
		out.writeInt(recipientNames == null ? -1 : recipientNames.size());
		for (int i = 0; recipientNames != null && i < recipientNames.size(); i++) {
			out.writeUTF((String) recipientNames.elementAt(i));
			// recipientAddresses needs an element for every name, or elementAt throws.
			out.writeUTF((String) recipientAddresses.elementAt(i));
		}
		out.flush();
		return stream;
	}
}
