/*
 * Holds one address-book contact (name, e-mail, flags, id, timestamp), stores it as a binary
 * record and edits it on a form. createScreen builds the form and records the list row; show
 * stores the display and the ScreenHandler and puts the form on screen. commandAction then saves,
 * goes back or asks to discard changes. On save it checks the address, updates the fields and asks
 * the listener to accept the entry. readFrom and serialize must keep the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class ContactItem extends Item2 implements ScreenHandler, CommandListener {
	String userName;
	String email;
	
	/**
	 * Defaults to creation time; readFrom replaces it with the stored value.
	 */
	long timestamp = System.currentTimeMillis();
	
	/**
	 * Bit 8 lies inside the 0xff00 byte that saving clears, so the checkbox alone decides it.
	 */
	static final int DEFAULT_FLAGS				= 256;
	
	/**
	 * Refuses every entry, since a contact has no entries of its own.
	 */
	public boolean acceptEntry(int index, Item2 item) { return false; }

	boolean readFrom(byte[] data, int length) throws Throwable
	{
		ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, length);
		DataInputStream dataStream = new DataInputStream(stream);
		
		flags = dataStream.readInt();
		id = dataStream.readLong();
		// Reads and ignores the single byte that serialize always writes as 1, keeping the offsets
		// of later fields right.
		dataStream.readByte();
		
		timestamp = dataStream.readLong();
		
		userName = dataStream.readUTF();
		email = dataStream.readUTF();

		return true;
	}

	public void showList()
	{
		display.setCurrent(form);
		form.setCommandListener(this);
	}

	String cachedLabel;

	Display display;
	ScreenHandler listener;
	int listIndex;


	public void show(Display display, ScreenHandler listener)
	{
		this.display = display;
		this.listener = listener;

		showList();
	}

	String getLabel()
	{
		if ((userName == null) && (email == null)) return MailMan.localize("mi03");

		// The cache is cleared on save, so an edited name or address shows up in the next label.
		if (cachedLabel != null) return cachedLabel;

		cachedLabel = userName + " <" + email + ">";

		return cachedLabel;
	}

	Form form;

	public void commandAction(Command command, Displayable dsp)
	{
		if (command == null) return;
		// commands are told apart by priority: 2 save, 100 back, 101/20 answers of the discard confirmation
		switch (command.getPriority()) {
			case 2: {
				String newName = ((TextField) form.get(0)).getString().trim();
				String newEmail = ((TextField) form.get(1)).getString().trim();

				if ((newEmail.length() > 0) && (MailMan.isValidAddress(newEmail))) {
					userName = newName;
					email = newEmail;
					cachedLabel = null;
					// Clears bits 8 to 15 and keeps the low byte (FLAG_CHECKED 128 included), then
					// sets DEFAULT_FLAGS again only if the checkbox is ticked.
					flags &= ~0x0ff00;
					if (((ChoiceGroup) form.get(2)).isSelected(0)) flags |= DEFAULT_FLAGS;

					// The form is dropped only when the listener accepts the entry; otherwise it
					// stays on screen for more edits.
					if (listener.acceptEntry(listIndex, this)) {
						listener.showList();
						form = null;
					}
				} else MailMan.showError(null);
				return; 
			}

			case 20:
				// The discard was declined, so the form returns with the user's edits intact.
				showList();
				return;

			case 101:
			case 100: {
				// A trimmed form value is compared with the stored one, so "Ann " matches "Ann". A
				// new contact with a null name never matches, so going back always asks first.
				if (command.getPriority() == 100)
				{
					if (((TextField) form.get(0)).getString().trim().equals(userName)
						&& ((TextField) form.get(1)).getString().trim().equals(email)
						&& (((ChoiceGroup) form.get(2)).isSelected(0) == ((flags & DEFAULT_FLAGS) != 0)))
					{}
					else {
						// The confirmation calls back with priority 101 to discard or 20 to keep
						// editing.
						MailMan.showConfirm(this, null, 101, 20);
						return;
					}
				}
				// Priority 101 reaches here without the comparison and drops the edits.
				listener.showList();
				form = null;
				break; 
			}
		}
	}

	/**
	 * Only a contact marked as default gets an icon.
	 */
	Image getIcon() { return ((flags & DEFAULT_FLAGS) != 0) ? MailMan.loadImage("accsel.png") : null; }

	ScreenHandler createScreen(int index)
	{
		// Cleared first so that a failed build leaves form null and the method returns null.
		form = null;

		try {
			form = new Form(getLabel());
			form.addCommand(new Command(MailMan.localize("mi04"), Command.OK, 2));
			form.addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 100));

			form.append(new TextField(MailMan.localize("mi05"), (userName == null) ? "" : userName, 128, TextField.ANY));
			form.append(new TextField("E-mail", (email == null) ? "@.ru" : email, 64, TextField.EMAILADDR));

			ChoiceGroup field = null;

			// A one-option MULTIPLE group serves as the checkbox for DEFAULT_FLAGS; saving reads
			// its option 0.
			form.append(field = new ChoiceGroup("", ChoiceGroup.MULTIPLE));
			field.insert(0, MailMan.localize("ad00"), null);
			field.setSelectedIndex(0, (flags & DEFAULT_FLAGS) != 0);

			// Kept so that saving can pass this row to listener.acceptEntry.
			listIndex = index;

			return this;
		} catch (Throwable ex) { form = null; }

		return null;
	}

	ExposedByteStream serialize() throws Throwable
	{
		int bufferLen = 21 + userName.length() + email.length() + 4;
		bufferLen += 32;

		ExposedByteStream resultStream = new ExposedByteStream(bufferLen);
		DataOutputStream dataStream = new DataOutputStream(resultStream);

		dataStream.writeInt(flags);
		dataStream.writeLong(id);
		dataStream.writeByte(1);
		dataStream.writeLong(timestamp);

		dataStream.writeUTF(userName);
		dataStream.writeUTF(email);

		// Flushes so every written byte is in resultStream before it is returned.
		dataStream.flush();

		return resultStream;
	}
}
