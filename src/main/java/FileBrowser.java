import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Walks the roots and folders of the root store and hands the chosen path back to its caller:
 * through caller.commandAction with a command whose priority is the caller's okCode, or its
 * cancelCode on Back.
 */
class FileBrowser extends List implements CommandListener {
	/**
	 * One shared browser: a second open takes over from the first caller.
	 */
	static FileBrowser instance = null;

	/** The chosen file */
	String selectedPath = null;

	CommandListener caller;
	int cancelCode, okCode;
	boolean withInternalStore;
	Display display;
	String defaultName;
	/** The folder shown; "" for the list of roots */
	String path;
	TextBox nameBox;
	Command saveCommand = new Command(MailMan.localize("mi04"), Command.SCREEN, 2);

	FileBrowser() {
		super("", List.IMPLICIT);
		// Priorities are the action codes: 1 back, 2 save in this folder, 3 accept the name.
		addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 1));
		setCommandListener(this);
	}

	static FileBrowser getInstance() {
		if (instance == null) instance = new FileBrowser();
		return instance;
	}

	/**
	 * Shows the roots.
	 *
	 * @param defaultName with a name, a file can also be named in a folder, for saving
	 */
	void open(CommandListener caller, int cancelCode, int okCode, boolean withInternalStore, Display display, String defaultName) {
		this.caller = caller;
		this.cancelCode = cancelCode;
		this.okCode = okCode;
		this.withInternalStore = withInternalStore;
		this.display = display;
		this.defaultName = defaultName;
		// Cleared so a browse cancelled with Back leaves no earlier path behind.
		selectedPath = null;
		showFolder("");
	}

	void close() {
		caller = null;
		display = null;
		nameBox = null;
		deleteAll();
	}

	void showFolder(String folder) {
		path = folder;
		deleteAll();
		String[] names;
		if (path.length() == 0) {
			names = BaseStore.root.listRoots();
		} else {
			// Inside a folder, row 0 is always "..".
			append("..", null);
			names = BaseStore.root.listNames(path);
		}
		for (int i = 0; names != null && i < names.length; i++) {
			// The internal store root is listed only when the caller asked for it.
			if (path.length() == 0 && !withInternalStore && names[i].equals("frms:\\")) continue;
			append(names[i], null);
		}
		setTitle(path.length() == 0 ? MailMan.localize("tl05") : path);
		// Removed each time, so Save appears only inside a folder and only when a default name was
		// given.
		removeCommand(saveCommand);
		if (defaultName != null && path.length() > 0) addCommand(saveCommand);
		display.setCurrent(this);
	}

	void choose(String name) {
		// Folder paths end with '\', so the name is simply appended: "e:\mail\" and "a.txt" give
		// "e:\mail\a.txt".
		selectedPath = path + name;
		// The caller tells the answers apart by the command priority alone, here okCode.
		caller.commandAction(new Command("", Command.OK, okCode), this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == List.SELECT_COMMAND) {
			int i = getSelectedIndex();
			if (i < 0) return;
			String name = getString(i);
			if (name.equals("..")) {
				// up to the folder that holds this one, or to the roots
				int end = path.substring(0, path.length() - 1).lastIndexOf('\\');
				showFolder(end < 0 ? "" : path.substring(0, end + 1));
			} else if (path.length() == 0 || name.endsWith("\\")) {
				showFolder(path + name);
			} else {
				choose(name);
			}
			return;
		}
		switch (command.getPriority()) {
			case 1:
				caller.commandAction(new Command("", Command.BACK, cancelCode), this);
				return;
			case 2:
				nameBox = new TextBox(MailMan.localize("mi05"), defaultName, 256, TextField.ANY);
				nameBox.addCommand(new Command("OK", Command.OK, 3));
				nameBox.addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 4));
				nameBox.setCommandListener(this);
				display.setCurrent(nameBox);
				return;
			case 3:
				// A blank name is ignored and the name box stays open.
				if (nameBox.getString().trim().length() > 0) choose(nameBox.getString().trim());
				return;
			case 4:
				display.setCurrent(this);
				return;
		}
	}
}
