/*
 * Shows the records of a RecordCache as an implicit list and turns the list's commands into edits
 * on those records. A constructor or setupCommands decides the mode and the commands, and show()
 * must run before any command, since it sets the display and host that later steps use. reload()
 * rebuilds the rows from the store's linked items once and records each row number in
 * item.listIndex, which addOrUpdate, removeItem and the select handling use to keep rows and
 * records in step. commandAction tells commands apart only by their priority number, and confirmed
 * deletions come back to it from a Form as a second command.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * A list screen over a RecordCache; the list position of each item is kept in item.listIndex.
 */
class MenuList extends List implements CommandListener, ScreenHandler {
	/**
	 * Named modes; setupCommands and commandAction also test the bare numbers 4, 6, 7 and 8.
	 */
	final static int MODE_PRIMARY=1, MODE_SECONDARY=2, MODE_TERTIARY=3;
	ScreenHandler subScreen;
	AboutScreen dialog;
	
	Display display;
	ScreenHandler host;
	/**
	 * mode is the low four bits of the constructor's mode argument, and flags keeps only bit
	 * 0x100, which reload passes on as the sort mode of a store it creates.
	 */
	int mode, flags;
	/**
	 * markedIndex is the row whose item has flag 0x10, or -1; pendingIndex is the row selected
	 * when a confirmation Form was opened, or -1.
	 */
	int markedIndex;
	int pendingIndex;
	RecordCache store;
	/**
	 * Set by reload and cleared by setupCommands, so later reloads return early and keep the rows
	 * as they are.
	 */
	boolean loaded;
	boolean checkable;
	
	public MenuList() {
		super("", List.IMPLICIT);
	}
	
	public boolean isReadOnly() {
		return false;
	}
	
	
	public MenuList(String title, int mode, RecordCache store, boolean checkable) {
		super(MailMan.localize(title), List.IMPLICIT);
		this.store=store;
		this.checkable=checkable;
		setupCommands(mode);
	}
	public MenuList(String title, int mode) {
		super(MailMan.localize(title), List.IMPLICIT);
		this.store=null;
		this.checkable=false;
		setupCommands(mode);
	}
	/**
	 * This constructor adds no commands and keeps loaded false, so the list fills on first show.
	 * Its store is made and loaded here, so items can be added before the list is shown.
	 */
	public MenuList(int mode) {
		super("", List.IMPLICIT);
		this.mode=mode;
		this.flags=0;
		this.store=new RecordCache(mode);
		this.store.load(0);
		this.checkable=false;
	}

	/**
	 * Returns true once the rows match the store, or when already loaded, and false only when no
	 * store exists and creating one throws.
	 */
	boolean reload() {
		if(loaded) return true;
		loaded=true;
		if(checkable) {
			Account.loadIcons();
		}
		
		while(size()>0) {
			delete(0);
		}
		markedIndex=-1;
		int selectedIndex=-1;
		boolean fresh=false;

		// The store is created and loaded here only when the constructor gave none, and it uses
		// the sort bit from flags.
		if(store==null) {
			try {
				store=new RecordCache(mode);
				fresh=true;
				store.sortMode=flags;
			} catch(Throwable t) {
			}
		}
		if(store!=null) {
			if(fresh) store.load(0);
			for(Item2 item=store.head;item!=null;item=item.next) {
				// Clears the check mark, because every row starts with the unchecked icon.
				item.flags&=~Item2.FLAG_CHECKED;
				selectedIndex=append(item.getLabel(), checkable ? Account.iconUnchecked : item.getIcon());
				item.listIndex=selectedIndex;
				// When several items carry flag 0x10, the last one appended becomes markedIndex.
				if((item.flags&0x10)!=0) {
					markedIndex=selectedIndex;
				}
			}
			return true;
		}
		return false;
	}

	public void showList() {
		// Drops the listener before the rows are rebuilt and attaches it again only after the list
		// is current.
		display.setCurrent(null);
		setCommandListener(null);
		subScreen=null;
		reload();
		display.setCurrent(this);
		setCommandListener(this);
		// In primary mode with checkMailOnStart above 0, each showList sends itself a priority-4
		// command, which takes the same path as the command that opens an AboutScreen.
		if(mode==MODE_PRIMARY && MailMan.checkMailOnStart>0) {
			commandAction(new Command("", Command.SCREEN, 4), null);
		}
	}

	public void show(Display display, ScreenHandler listener) {
		this.display=display;
		host=listener;
		showList();
	}

	/**
	 * Splits mode0; for example 0x102 gives mode 2 (MODE_SECONDARY) and flags 0x100, so its
	 * commands carry priorities 4, 1, 10, 11 and 50.
	 */
	void setupCommands(int mode0) {
		loaded=false;
		markedIndex=pendingIndex=-1;
		mode=mode0 & 0x0F;
		flags=mode0 & 0x100;
		if(mode==MODE_PRIMARY) {
			addCommand(new Command(MailMan.localize("mi90"), Command.SCREEN, 4));
			addCommand(new Command(MailMan.localize("mi91"), Command.SCREEN, 45));
		} else if(mode==6 || mode==7 || mode==8) {
			addCommand(new Command(MailMan.localize("mi01"), Command.SCREEN, 2));
			if(mode!=8) {
				addCommand(new Command(MailMan.localize("mi02"), Command.SCREEN, 1));
			}
		} else if(mode==MODE_SECONDARY) {
			addCommand(new Command(MailMan.localize("mi94"), Command.SCREEN, 4));
			addCommand(new Command(MailMan.localize("mi03"), Command.SCREEN, 1));
		}
		// Priorities 10 and 11 open a confirmation, and 50 returns to the host; commandAction
		// relies on these numbers, not on the labels.
		addCommand(new Command(MailMan.localize("d08"), Command.SCREEN, 10));
		addCommand(new Command(MailMan.localize("d07"), Command.SCREEN, 11));
		addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 50));
		if(checkable) {
			addCommand(new Command("OK", Command.SCREEN, 0));
		}
		if(mode==MODE_PRIMARY || mode==4) {
			addCommand(new Command(MailMan.localize("mi92"), Command.SCREEN, 48));
			if(mode==MODE_PRIMARY) {
				addCommand(new Command(MailMan.localize("mi93"), Command.SCREEN, 49));
			}
		}
	}

	/**
	 * Removes the list row only when store.remove succeeds. If it fails but store.remove changed
	 * the item's flags, the item is saved and its row redrawn instead.
	 */
	boolean removeItem(Item2 item, int removeMode) {
		if(item!=null) {
			int oldFlags=item.flags;
			int index=item.listIndex;
			if(index>=0) {
				// On removal later rows shift, and store.remove moves their listIndex down with
				// them.
				if(store.remove(index, removeMode)) {
					item.listIndex=-1;
					delete(index);
					return true;
				} else if(oldFlags!=item.flags) {
					store.save(item);
					set(index, item.getLabel(), item.getIcon());
				}
			}
		}
		return false;
	}

	/**
	 * Appends a new item and selects it, or saves an existing one and redraws its row. The itemAt
	 * identity check refuses an item whose listIndex no longer points at itself in the store.
	 */
	boolean addOrUpdate(Item2 item) {
		if(item!=null) {
			// listIndex -1 marks an item not yet in the list, as made by the create command.
			if(item.listIndex==-1) {
				//add new
				if(store.add(item, false)==null) {
					return false;
				}
				item.listIndex=append(item.getLabel(), item.getIcon());
				setSelectedIndex(item.listIndex, true);
				return true;
			} else if(store.itemAt(item.listIndex)==item) {
				//update existing
				if(store.save(item)) {
					set(item.listIndex, item.getLabel(), item.getIcon());
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Callback for sub-screens. Any failure shows an error Alert in place of the screen and
	 * returns false, so the caller keeps its editor open.
	 */
	public boolean acceptEntry(int cmd, Item2 item) {
		if(item==null || !addOrUpdate(item)) {
			Alert dialogAlert=new Alert("Error!", MailMan.localize("e02"), null, AlertType.ERROR);
			display.setCurrent(dialogAlert);
			return false;
		}
		return true;
	}

	/**
	 * The command's priority selects the action. Priorities 10, 11, 46, 48 and 49 only open a
	 * confirmation, and the work runs when that confirmation returns with the priority plus 81.
	 */
	public void commandAction(Command command, Displayable overlay) {
		if(command==null) return;
		int cmd=command.getPriority();
		if(command==List.SELECT_COMMAND) {
			int index=getSelectedIndex();
			if(index<0) return;
			if(checkable) {
				Item2 item=store.itemAt(index);
				if(item!=null) {
					boolean checked=(item.flags&Item2.FLAG_CHECKED)!=0;
					if(checked) {
						item.flags&=~Item2.FLAG_CHECKED;
					} else {
						item.flags|=Item2.FLAG_CHECKED;
					} 
					set(index, item.getLabel(), checked ? Account.iconUnchecked : Account.iconChecked);
				}
				return;
			} else if(store.type==7) {
				if(markedIndex==index) return;
				Item2 item=null;
				if(markedIndex!=-1 && (item=store.itemAt(markedIndex))!=null) {
					if(!store.setFlags(markedIndex, 0, 0x10)) return;
					set(markedIndex, item.getLabel(), item.getIcon());
					markedIndex=-1;
				}
				if((item=store.itemAt(index))!=null && store.setFlags(index, 0x10, 0)) {
					markedIndex=index;
					set(index, item.getLabel(), item.getIcon());
					return;
				}
			} else {
				Item2 item=store.itemAt(index);
				if(item!=null) {
					subScreen=null;
					int oldFlags=item.flags;
					// createScreen may change the item's flags even when it returns no screen, so
					// the flags are compared afterwards and saved.
					subScreen=item.createScreen(index);
					if(subScreen!=null) {
						subScreen.show(display, this);
					}
					if(oldFlags!=item.flags) {
						store.save(item);
						set(index, item.getLabel(), item.getIcon());
					}
					return;
				}
			}
		} else if(cmd==50) {
			host.showList();
			return;
		} else if(cmd==0) {
			host.acceptEntry(-100, null);
			return;
		} else if(cmd==1) {
			// Index -1 tells the new item's screen that it is not listed yet, so acceptEntry later
			// appends it through addOrUpdate.
			final int insertAt=-1;
			Item2 item=store.createItem();
			if(item!=null) {
				subScreen=null;
				item.id=System.currentTimeMillis();
				subScreen=item.createScreen(insertAt);
				if(subScreen!=null) {
					subScreen.show(display, this);
					return;
				}
			}
		} else if(cmd==2) {
			int index=getSelectedIndex();
			if(index>-1) {
				Item2 item=store.itemAt(index);
				if(item!=null) {
					subScreen=null;
					subScreen=item.createScreen(index);
					if(subScreen!=null) {
						subScreen.show(display, this);
						return;
					}
				}
			}
		} else if(cmd==91 || cmd==129 || cmd==127) {
			// Confirmed single deletions: 91 (from 10) uses remove mode 0, 129 (from 48) uses 100
			// and 127 (from 46) uses 60.
			int removeMode=0;
			if(cmd==129) {
				removeMode=100;
			} else if(cmd==127) {
				removeMode=60;
			}
			if(pendingIndex>=0) {
				boolean removed=removeItem(store.itemAt(pendingIndex), removeMode);
				// Rows after the removed one move up: marked row 5 with row 3 removed becomes 4,
				// and removing the marked row itself clears the mark.
				if(removed && markedIndex>=pendingIndex) markedIndex=markedIndex==pendingIndex?-1:markedIndex-1;
			}
			pendingIndex=-1;
			showList();
			return;
		} else if(cmd==92 || cmd==130) {
			// Confirmed delete-all: 92 (from 11) uses remove mode 0 and 130 (from 49) uses 100,
			// each applied to the items one by one.
			if(pendingIndex>=0) {
				int removeMode=(cmd==130) ? 100 : 0;
				for(Item2 item=store.head; item!=null; ) {
					removeItem(item, removeMode);
					item=item.next;
				}
				markedIndex=-1;
			}
			pendingIndex=-1;
			showList();
			return;
		} else if(cmd==90) {
			pendingIndex=-1;
			showList();
			return;
		} else if(cmd==10 || cmd==11 || cmd==49 || cmd==48 || cmd==46) {
			// The row is saved in pendingIndex because the list loses focus while the Form is
			// shown; for example command 10 returns as 91.
			pendingIndex=getSelectedIndex();
			if(pendingIndex>=0) {
				Form dialogConfirm=new Form(MailMan.localize("d00"));
				StringBuffer sb=new StringBuffer("\n");
				if(cmd==11 || cmd==49) {
					sb.append(MailMan.localize("d07"));
				} else {
					sb.append(MailMan.localize("d08"));
				}
				sb.append('?');
				dialogConfirm.append(sb.toString());
				// confirmation answers with the original command shifted by 81
				dialogConfirm.addCommand(new Command(MailMan.localize("d01"), Command.SCREEN, cmd+81));
				dialogConfirm.addCommand(new Command(MailMan.localize("d02"), Command.BACK, 90));
				display.setCurrent(dialogConfirm);
				dialogConfirm.setCommandListener(this);
				return;
			}
		} else if(cmd==4) {
			try {
				// Only secondary mode passes true and the co00 title to the AboutScreen; the other
				// modes pass false and co01.
				boolean sending=(mode==MODE_SECONDARY);
				dialog=new AboutScreen(sending ? MailMan.localize("co00") : MailMan.localize("co01"), display, this, this, sending, null, null);
				dialog.start();
				return;
			} catch(Throwable t) {
			}
		} else if(cmd==45) {
			int index=getSelectedIndex();
			if(index>-1) {
				Item2 item=store.itemAt(index);
				if(item!=null) {
					try {
						Item2 copy=item.createCopy();
						if(copy!=null) {
							// Replaces the low four flag bits with 4 on the copy, then the
							// original is removed with remove mode 50.
							copy.flags=copy.flags&~0xf|4;
							if(store.save(copy)) {
								if(removeItem(item, 50) && markedIndex==index) {
									markedIndex=-1;
								}
								showList();
								return;
							}
						}
					} catch(Throwable t) {
					}
					// Reached when the copy is null, cannot be saved, or anything throws.
					MailMan.showError(MailMan.localize("e01"));
				}
			}
		}
	}
}
