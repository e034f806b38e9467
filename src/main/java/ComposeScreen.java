/*
 * Edits a FolderItem through a form, while recipient and attachment choices stay in this screen's
 * fields until the user saves. Every command, including those from the contacts list and the file
 * browser, arrives in commandAction and is chosen by its priority. Saving first checks the To
 * address, then splits the text into paragraphs and copies everything back into the message. It
 * then hands the message to menu or listener through acceptEntry. Back compares the form with the
 * message and asks before discarding any change.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Edits an outgoing message: To, subject, text, recipients from the address book and from the
 * contacts file, and an attachment. Saving queues the message for sending.
 */
class ComposeScreen extends Form implements CommandListener, ScreenHandler {
	FolderItem message;
	/**
	 * This value is passed to acceptEntry when the message is saved, so the receiver knows which
	 * entry it is.
	 */
	int index;
	/** The list that takes the saved message; when null, the screen that showed this one */
	MenuList menu;

	Display display;
	ScreenHandler listener;

	/**
	 * These fields start as the message's own objects, and Back compares them by reference. A new
	 * array from the address book therefore counts as a change even when it holds the same ids.
	 */
	long[] recipientIds;
	Vector recipientNames, recipientAddresses;
	/**
	 * updateSummary calls length() on this value, so it must not be null; FolderItem(true) sets it
	 * to "".
	 */
	String attachmentPath;

	/**
	 * This field is set only while the address book is open; acceptEntry ignores entry -100 at any
	 * other time.
	 */
	MenuList book;
	List contacts;
	/**
	 * Index 0 holds the List, index 1 the addresses and index 2 the names; entries in 1 and 2 line
	 * up with the rows of the list.
	 */
	Object[] contactData;
	StringItem summary;

	ComposeScreen(FolderItem message, int index) {
		super(MailMan.localize("mm02"));
		this.message = message;
		this.index = index;
		recipientIds = message.recipientIds;
		recipientNames = message.recipientNames;
		recipientAddresses = message.recipientAddresses;
		attachmentPath = message.attachmentPath;

		// Priorities are the action codes: 2 save, 100 back, 101/20 answers of the discard
		// confirmation, 30 address book, 31 contacts file, 32 attachment, 33/34 file browser.
		addCommand(new Command(MailMan.localize("mi04"), Command.OK, 2));
		addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 100));
		addCommand(new Command(MailMan.localize("mm04"), Command.SCREEN, 30));
		addCommand(new Command(MailMan.localize("ot19"), Command.SCREEN, 31));
		addCommand(new Command(MailMan.localize("co13"), Command.SCREEN, 32));

		append(new TextField(MailMan.localize("cm00"), message.toAddress, 256, TextField.EMAILADDR));
		append(new TextField(MailMan.localize("cm01"), message.subject, 256, TextField.ANY));
		// If the joined text is longer than 4096 characters, the TextField constructor throws
		// IllegalArgumentException.
		append(new TextField(MailMan.localize("in01"), getText(), 4096, TextField.ANY));
		append(summary = new StringItem(MailMan.localize("cm02"), ""));
		updateSummary();
	}

	/** The text: paragraphs of the message joined by blank lines. */
	String getText() {
		// For example, bodyLines ["Hi", "Bye"] becomes "Hi\n\nBye", and an empty vector gives "".
		// The save step splits on the same blank-line separator, so an unchanged text returns the
		// same paragraphs.
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < message.bodyLines.size(); i++) {
			if (i > 0) text.append("\n\n");
			text.append((String) message.bodyLines.elementAt(i));
		}
		return text.toString();
	}

	void updateSummary() {
		StringBuffer text = new StringBuffer();
		// The summary starts with the number of address-book recipients, followed by the contact
		// names; 2 ids and the contact "Ann" show as "2, Ann".
		text.append(recipientIds == null ? 0 : recipientIds.length);
		for (int i = 0; recipientNames != null && i < recipientNames.size(); i++) {
			text.append(", ").append(recipientNames.elementAt(i));
		}
		if (attachmentPath.length() > 0) text.append('\n').append(MailMan.localize("co13")).append(": ").append(attachmentPath);
		summary.setText(text.toString());
	}

	String getField(int i) {
		return ((TextField) get(i)).getString();
	}

	/**
	 * This method must run before any command arrives, because showList and every sub-screen use
	 * display.
	 */
	public void show(Display display, ScreenHandler listener) {
		this.display = display;
		this.listener = listener;
		showList();
	}

	public void showList() {
		display.setCurrent(this);
		setCommandListener(this);
	}

	/**
	 * Takes the address-book choice: OK of the checkable list comes here as entry -100.
	 */
	public boolean acceptEntry(int entryType, Item2 item) {
		if (entryType == -100 && book != null) {
			// The first pass counts the checked entries so the array can be sized, and the second
			// pass fills it. When nothing is checked, the result is null, which FolderItem writes
			// as -1.
			int count = 0;
			for (Item2 it = book.store.head; it != null; it = it.next) if ((it.flags & Item2.FLAG_CHECKED) != 0) count++;
			recipientIds = (count == 0) ? null : new long[count];
			count = 0;
			for (Item2 it = book.store.head; it != null; it = it.next) if ((it.flags & Item2.FLAG_CHECKED) != 0) recipientIds[count++] = it.id;
			// Clearing book makes any later -100 a no-op until the address book is opened again.
			book = null;
			updateSummary();
			showList();
		}
		return false;
	}

	public void commandAction(Command command, Displayable displayable) {
		switch (command.getPriority()) {
			case 2: {
				// An invalid address shows an error and leaves the message untouched, because
				// nothing has been copied into it yet.
				String to = getField(0).trim();
				if (!MailMan.isValidAddress(to)) {
					MailMan.showError(null);
					return;
				}
				String text = getField(2);
				message.toAddress = to;
				message.subject = getField(1).trim();
				message.bodyLines = new Vector();
				int start = 0, end;
				// The text is split on blank lines, so "A\n\nB\n\n" becomes ["A", "B", ""].
				while ((end = text.indexOf("\n\n", start)) >= 0) {
					message.bodyLines.addElement(text.substring(start, end));
					start = end + 2;
				}
				message.bodyLines.addElement(text.substring(start));
				message.recipientIds = recipientIds;
				message.recipientNames = recipientNames;
				message.recipientAddresses = recipientAddresses;
				message.attachmentPath = attachmentPath;
				// This clears 0x1000 and 0x200 (sent) and sets 0x100, so an edited message goes
				// back into the queue even if it was sent before.
				message.flags &= ~0x1200;
				message.flags |= 0x100;
				// 0x1000 is set again only when the text starts with a dot or a line does; these
				// are the same places where convertText doubles the dot.
				if (text.startsWith(".") || text.indexOf("\n.") >= 0) message.flags |= 0x1000;
				// The message goes to menu when one is set and to listener otherwise. The previous
				// screen is shown only when acceptEntry returns true.
				if ((menu != null ? (ScreenHandler) menu : listener).acceptEntry(index, message)) listener.showList();
				return;
			}
			case 100:
				// The To and subject fields are trimmed before the comparison because save stores
				// them trimmed; without this, surrounding spaces alone would trigger the
				// confirmation.
				if (!getField(0).trim().equals(message.toAddress) || !getField(1).trim().equals(message.subject)
						|| !getField(2).equals(getText()) || recipientIds != message.recipientIds
						|| recipientNames != message.recipientNames || !attachmentPath.equals(message.attachmentPath)) {
					MailMan.showConfirm(this, null, 101, 20);
					return;
				}
			// When nothing changed, case 100 falls through to this case and goes back without
			// asking.
			case 101:
				listener.showList();
				return;
			case 20:
				showList();
				return;
			case 30:
				// Keeping the list in book lets acceptEntry read the checked items from
				// book.store.
				book = new MenuList("mm04", 262, null, true);
				book.show(display, this);
				return;
			case 31: {
				// If the contacts module cannot be created, or it returns no list, an error is
				// shown and the form stays as it was.
				Loader loader = (Loader) MailMan.createInstance("contactsmodule", false);
				contactData = (loader == null) ? null : loader.loadContacts();
				if (contactData == null || contactData[0] == null) {
					MailMan.showError(null);
					return;
				}
				contacts = (List) contactData[0];
				contacts.setTitle(loader.getTitle());
				// Back from the contacts list uses priority 20, which only shows this form again
				// and keeps the earlier contact choice.
				contacts.addCommand(new Command("OK", Command.OK, 35));
				contacts.addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 20));
				display.setCurrent(contacts);
				contacts.setCommandListener(this);
				return;
			}
			case 35: {
				// Each OK replaces the earlier contact recipients completely. Selecting nobody
				// leaves empty vectors rather than null, so FolderItem writes a count of 0.
				recipientNames = new Vector();
				recipientAddresses = new Vector();
				for (int i = 0; i < contacts.size(); i++) {
					if (contacts.isSelected(i)) {
						recipientAddresses.addElement(((Vector) contactData[1]).elementAt(i));
						recipientNames.addElement(((Vector) contactData[2]).elementAt(i));
					}
				}
				contacts = null;
				contactData = null;
				updateSummary();
				showList();
				return;
			}
			case 32:
				// 33 is the cancel code and 34 the OK code. A null default name means the browser
				// offers no save-under-a-name step.
				FileBrowser.getInstance().open(this, 33, 34, true, display, null);
				return;
			case 33:
				showList();
				return;
			case 34:
				// The chosen path must be read before close, because close drops the caller and
				// the display.
				attachmentPath = FileBrowser.getInstance().selectedPath;
				FileBrowser.getInstance().close();
				updateSummary();
				showList();
				return;
		}
	}
}
