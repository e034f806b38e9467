/*
 * Holds one mail account's settings and converts them to and from a record's bytes. serialize
 * writes the flags, the id, a version byte of 1 and then every setting in a fixed order, and
 * readFrom reads them back in that same order. getLabel gives the row text in the account list,
 * getIcon marks only the default account, and createScreen opens AccountEditor on its first tab.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * A mail account: POP3 and SMTP servers, logins and download options, edited by AccountEditor.
 * Flag 0x10 marks the default account, flag 0x100 an account that every mail check includes.
 */
class Account extends Item2 {
	String displayName = "";
	/**
	 * A new account starts with these values, and the editor's tabs accept them unchanged;
	 * AccountsTest saves the defaults of all five tabs without an error.
	 */
	String emailAddress = "user@example.com";
	String signature = "";

	String userName = "user";
	String password = "";
	String popHost = "pop.example.com";
	int popPort = 110;
	boolean popSsl = false;
	int popSslPort = 995;

	String smtpHost = "smtp.example.com";
	int smtpPort = 25;
	boolean smtpSsl = false;
	int smtpSslPort = 465;
	int smtpAuthMode = 0;
	String smtpUserName = "";
	String smtpPassword = "";

	boolean downloadFull = false;
	boolean fetchHeaders = false;
	int topLines = 10;
	boolean leaveOnServer = true;
	int maxDownloadSize = 30000;
	int autoDownloadSize = 3000;
	int maxMessages = 0;

	boolean promptOnConnect = false;
	int sendDelay = 0;

	long dateAdded = 0;

	/** Mailbox size seen by the last periodic check; not stored. */
	int lastMessageCount = 0;

	static Image iconChecked, iconUnchecked;

	static void loadIcons() {
		iconChecked = MailMan.loadImage("checked.png");
		iconUnchecked = MailMan.loadImage("unchecked.png");
	}

	String getLabel() {
		return emailAddress;
	}

	Image getIcon() {
		// Only the default account gets an image; every other account returns null, so its list
		// row has no icon.
		return ((flags & 0x10) != 0) ? MailMan.loadImage("accsel.png") : null;
	}

	ScreenHandler createScreen(int index) {
		return new AccountEditor(this, index, 0);
	}

	/**
	 * Fields must be read in exactly the order serialize writes them, because the format has no
	 * field names. Data that is too short makes DataInputStream throw, and the exception goes to
	 * the caller. When every read succeeds, the method returns true.
	 */
	boolean readFrom(byte[] data, int length) throws Throwable {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, length));
		flags = in.readInt();
		id = in.readLong();
		// The version byte is read and dropped without being checked.
		in.readByte();
		displayName = in.readUTF();
		emailAddress = in.readUTF();
		signature = in.readUTF();
		userName = in.readUTF();
		password = in.readUTF();
		popHost = in.readUTF();
		popPort = in.readInt();
		popSsl = in.readBoolean();
		popSslPort = in.readInt();
		smtpHost = in.readUTF();
		smtpPort = in.readInt();
		smtpSsl = in.readBoolean();
		smtpSslPort = in.readInt();
		smtpAuthMode = in.readInt();
		smtpUserName = in.readUTF();
		smtpPassword = in.readUTF();
		downloadFull = in.readBoolean();
		fetchHeaders = in.readBoolean();
		topLines = in.readInt();
		leaveOnServer = in.readBoolean();
		maxDownloadSize = in.readInt();
		autoDownloadSize = in.readInt();
		maxMessages = in.readInt();
		promptOnConnect = in.readBoolean();
		sendDelay = in.readInt();
		dateAdded = in.readLong();
		return true;
	}

	/**
	 * writeUTF throws if a string encodes to more than 65535 bytes, so a very long signature or
	 * host name stops the save.
	 */
	ExposedByteStream serialize() throws Throwable {
		ExposedByteStream stream = new ExposedByteStream(256);
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(flags);
		out.writeLong(id);
		out.writeByte(1);
		out.writeUTF(displayName);
		out.writeUTF(emailAddress);
		out.writeUTF(signature);
		out.writeUTF(userName);
		out.writeUTF(password);
		out.writeUTF(popHost);
		out.writeInt(popPort);
		out.writeBoolean(popSsl);
		out.writeInt(popSslPort);
		out.writeUTF(smtpHost);
		out.writeInt(smtpPort);
		out.writeBoolean(smtpSsl);
		out.writeInt(smtpSslPort);
		out.writeInt(smtpAuthMode);
		out.writeUTF(smtpUserName);
		out.writeUTF(smtpPassword);
		out.writeBoolean(downloadFull);
		out.writeBoolean(fetchHeaders);
		out.writeInt(topLines);
		out.writeBoolean(leaveOnServer);
		out.writeInt(maxDownloadSize);
		out.writeInt(autoDownloadSize);
		out.writeInt(maxMessages);
		out.writeBoolean(promptOnConnect);
		out.writeInt(sendDelay);
		out.writeLong(dateAdded);
		// The flush pushes any bytes still held by the DataOutputStream into stream before stream
		// is handed back.
		out.flush();
		return stream;
	}
}
