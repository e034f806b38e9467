/*
 * Shows an account's settings as a list of five tabs, each opening a form that edits buffer fields
 * copied from an Account when the editor is built. The caller must call show with a Display and a
 * navigator before any command arrives, because every handler uses them. One commandAction serves
 * the list and every form, and it dispatches on command priority. Selecting a tab builds its form
 * with a Back of priority tab+10. Closing a tab checks the form and reads it back into the
 * buffers. OK (1) writes the buffers into the account and hands it on, while Back (100) asks for
 * confirmation when any buffer differs from the account.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Edits buffer copies of an Account, so the account itself changes only when the OK command saves,
 * or when an options tab opened with flag bit 2 closes.
 */
class AccountEditor extends List implements CommandListener, ScreenHandler
{
    // Editing a single account
    Display display;
    /**
     * Screen that receives the saved account through acceptEntry and is shown again when the
     * editor is left.
     */
    ScreenHandler navigator;
    /**
     * Handed back to navigator.acceptEntry on save, so the navigator can tell which entry the
     * account belongs to.
     */
    int accountIndex;

    /**
     * The account being edited; it is set to null once the editor saves or is left, so the editor
     * is not reused after that.
     */
    Account account;

    // Buffers
    String displayName;
    String emailAddress;
    String userName;
    String password;
    String popHost;
    int popPort;
    String smtpHost;
    int smtpPort;
    /**
     * Index into the four-choice exclusive group of the outgoing tab; it is passed to
     * setSelectedIndex, so it must be in the range 0..3.
     */
    int smtpAuthMode;
    String smtpUserName;
    String smtpPassword;
    /**
     * Edited id of the account, written to account.id on save; the constructor may shorten it for
     * an unsaved account.
     */
    long accountNumber;
    /**
     * Raised to at least 1300 when the options tab closes.
     */
    int maxDownloadSize;
    /**
     * Capped at maxDownloadSize when the options tab closes.
     */
    int autoDownloadSize;
    boolean leaveOnServer;
    boolean downloadFull;
    boolean checkAccount;
    String signature;
    /**
     * Kept within 0..10000 when the advanced tab closes.
     */
    int sendDelay;
    int maxMessages;
    boolean promptOnConnect;

    boolean popSsl;
    boolean smtpSsl;
    int popSslPort;
    int smtpSslPort;

    /**
     * Kept within 0..100 when the options tab closes.
     */
    int topLines;
    boolean fetchHeaders;

    /**
     * Bit 1 opens the options tab directly and is cleared after first use; bit 2 makes closing the
     * options tab save, and makes saving or leaving go to session instead of navigator.
     */
    int flags;

    /**
     * Receives refreshDisplay(0) instead of the navigator when flag bit 2 is set.
     */
    AboutScreen session;
    /**
     * The form of the tab opened last; each tab-close handler reads its items by position through
     * form.get.
     */
    Form form;

    /**
     * Returns false for any entry, so this screen takes none passed to it as a ScreenHandler.
     */
    public boolean acceptEntry(int unused, Item2 item)
    {
        return false;
    }

    /**
     * Creates an Account editor screen.
     *
     * @param entry        account to edit
     * @param accountIndex index handed back to the navigator on save
     * @param flags        bit 1 opens the options tab at once, bit 2 hands control to the session when done
     */
    public AccountEditor(Item2 entry, int accountIndex, int flags)
    {
        // An IMPLICIT list delivers SELECT_COMMAND to its listener when an entry is picked, and
        // that command is what opens a tab.
        super(MailMan.localize("mm05"), List.IMPLICIT);
        account = (Account) entry;
        this.accountIndex = accountIndex;

        this.flags = flags;

        // The priorities 1 (save) and 100 (leave) double as dispatch codes in commandAction, so
        // they must not clash with 10..14, 20 or 101.
        addCommand(new Command(MailMan.localize("mi04"), Command.OK, 1));
        addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 100));

        // The order of these entries gives the tab numbers used by the switch in commandAction,
        // and showList relies on index 3 being the options tab.
        append(MailMan.localize("ms00"), null);
        append(MailMan.localize("ms01"), null);
        append(MailMan.localize("ms02"), null);
        append(MailMan.localize("ms03"), null);
        append(MailMan.localize("ms04"), null);

        // Populate buffers from the account
        displayName = account.displayName;
        emailAddress = account.emailAddress;

        userName = account.userName;
        password = account.password;

        popHost = account.popHost;
        popPort = account.popPort;

        smtpHost = account.smtpHost;
        smtpPort = account.smtpPort;

        smtpAuthMode = account.smtpAuthMode;
        smtpUserName = account.smtpUserName;
        smtpPassword = account.smtpPassword;

        downloadFull = account.downloadFull;
        leaveOnServer = account.leaveOnServer;
        maxDownloadSize = account.maxDownloadSize;
        autoDownloadSize = account.autoDownloadSize;
        signature = account.signature;
        sendDelay = account.sendDelay;
        maxMessages = account.maxMessages;
        promptOnConnect = account.promptOnConnect;

        popSslPort = account.popSslPort;
        smtpSslPort = account.smtpSslPort;

        popSsl = account.popSsl;
        smtpSsl = account.smtpSsl;

        // The account number is the account id. A new account, not saved yet, keeps only the
        // last three digits of its id; an id of 12345 shows as 345. Saving writes the edited
        // value back to account.id.
        accountNumber = account.id;
        if (accountNumber > 1000 && account.dateAdded == 0) accountNumber %= 1000;

        topLines = account.topLines;

        fetchHeaders = account.fetchHeaders;

        // Bit 0x100 of the account flags holds "Check this account"; saving clears and re-sets
        // only that bit, leaving the others untouched.
        checkAccount = (account.flags & 0x100) != 0;
    }

    /**
     * Starts a new line after the item; the call is guarded because Item.setLayout exists only
     * from MIDP 2.0 on.
     */
    Item applyLayout(Item item)
    {
        if (MailMan.midpVersion > 1) item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        return item;
    }

    /**
     * Shows list of tabs of account properties.
     */
    public void showList()
    {
        // The bit is cleared first, so returning to the list later shows the list itself instead
        // of reopening the options tab.
        if ((flags & 1) != 0)
        {
            flags &= ~1;
            setSelectedIndex(3, true);
            // Runs the tab handler directly, as if the user had picked Options; the list is not
            // made current on this path.
            commandAction(SELECT_COMMAND, null);
        }
        else
        {
            display.setCurrent(this);
            // The list gets its listener only here, so with bit 1 set it first receives commands
            // after the options tab returns to showList.
            setCommandListener(this);
        }
    }

    public void show(Display display, ScreenHandler navigator)
    {
        // Both values are needed by showList and every handler, so they must be set before the
        // first command.
        this.display = display;
        this.navigator = navigator;
        showList();
    }

    public void commandAction(Command c, Displayable d)
    {
        // The dispatch code: 1 saves, 10..14 close tabs 0..4, 20 returns to the list, 100 leaves,
        // and 101 leaves without saving.
        int code = c.getPriority();

        if (c == SELECT_COMMAND)
        {
            // A new form is built on every selection, so each form shows the current buffer values
            // rather than its last typed text.
            form = null;
            int tab = getSelectedIndex();
            switch (tab)
            {
                // General
                case 0:
                    form = new Form(MailMan.localize("ms00"));
                    form.append(new TextField(MailMan.localize("ms05"), displayName, 32, TextField.ANY));
                    form.append(new TextField("E-mail", emailAddress, 64, TextField.EMAILADDR));
                    form.append(new TextField(MailMan.localize("ms06"), signature, 256, TextField.ANY));
                    break;

                // Incoming
                case 1:
                    form = new Form(MailMan.localize("ms01"));
                    form.append(new TextField(MailMan.localize("ms07"), userName, 64, TextField.ANY));
                    form.append(new TextField(MailMan.localize("ms08"), password, 64, TextField.PASSWORD));
                    form.append(new TextField(MailMan.localize("ms09"), popHost, 64, TextField.ANY));
                    // Numeric fields allow 10 characters, and a value above the int range fails to
                    // parse when the tab closes.
                    form.append(new TextField(MailMan.localize("ms10"), Integer.toString(popPort), 10, TextField.NUMERIC));
                    ChoiceGroup c1;
                    form.append(c1 = new ChoiceGroup("SSL:", ChoiceGroup.MULTIPLE));
                    c1.insert(0, MailMan.localize("ms11"), null);
                    c1.setSelectedIndex(0, popSsl);
                    form.append(new TextField(MailMan.localize("ms14"), Integer.toString(popSslPort), 10, TextField.NUMERIC));
                    form.append(c1 = new ChoiceGroup(MailMan.localize("ms12"), ChoiceGroup.MULTIPLE));
                    c1.insert(0, MailMan.localize("ms13"), null);
                    c1.setSelectedIndex(0, checkAccount);
                    break;

                // Outgoing
                case 2:
                    form = new Form(MailMan.localize("ms02"));
                    form.append(new TextField(MailMan.localize("ms15"), smtpHost, 64, TextField.ANY));
                    form.append(new TextField(MailMan.localize("ms10"), Integer.toString(smtpPort), 10, TextField.NUMERIC));
                    form.append(c1 = new ChoiceGroup("SSL:", ChoiceGroup.MULTIPLE));
                    c1.insert(0, MailMan.localize("ms11"), null);
                    c1.setSelectedIndex(0, smtpSsl);
                    form.append(new TextField(MailMan.localize("ms14"), Integer.toString(smtpSslPort), 10, TextField.NUMERIC));
                    form.append(c1 = new ChoiceGroup(MailMan.localize("ms16"), ChoiceGroup.EXCLUSIVE));
                    c1.insert(0, MailMan.localize("ms17"), null);
                    c1.insert(1, MailMan.localize("ms18"), null);
                    c1.insert(2, MailMan.localize("ms19"), null);
                    c1.insert(3, MailMan.localize("ms20"), null);
                    // Selects the buffered auth mode; a value outside 0..3 would make this call
                    // fail.
                    c1.setSelectedIndex(smtpAuthMode, true);
                    form.append(new TextField(MailMan.localize("ms21"), smtpUserName, 64, TextField.ANY));
                    form.append(new TextField(MailMan.localize("ms22"), smtpPassword, 64, TextField.PASSWORD));
                    break;

                // Options
                case 3:
                    form = new Form(MailMan.localize("ms03"));
                    form.append(c1 = new ChoiceGroup(MailMan.localize("ms23"), ChoiceGroup.EXCLUSIVE));
                    c1.insert(0, MailMan.localize("ms24"), null);
                    c1.insert(1, MailMan.localize("ms25"), null);
                    c1.insert(2, MailMan.localize("ms26"), null);
                    // The three exclusive choices map onto two booleans; when both are set,
                    // downloadFull wins and choice 1 is shown.
                    if (downloadFull) c1.setSelectedIndex(1, true);
                    else if (fetchHeaders) c1.setSelectedIndex(2, true);
                    else c1.setSelectedIndex(0, true);
                    // Item positions here are 0 download choice, 1 top lines, 2 leave-on-server, 3
                    // label, 4 max size, 5 unit, 6 label, 7 auto size, 8 unit, 9 label, 10 max
                    // messages, and 11 label.
                    form.append(new TextField(MailMan.localize("ms27"), Integer.toString(topLines), 10, TextField.NUMERIC));
                    form.append(c1 = new ChoiceGroup(MailMan.localize("ms28"), ChoiceGroup.MULTIPLE));
                    c1.insert(0, MailMan.localize("ms29"), null);
                    c1.setSelectedIndex(0, leaveOnServer);
                    // form.append(String) adds a StringItem, so each label takes an item slot;
                    // this is why code 13 reads positions 4, 7 and 10.
                    form.append(MailMan.localize("ms30"));
                    form.append(new TextField("", Integer.toString(maxDownloadSize), 10, TextField.NUMERIC));
                    form.append(applyLayout(new StringItem(null, MailMan.localize("ms31"))));
                    form.append(MailMan.localize("ms32"));
                    form.append(new TextField("", Integer.toString(autoDownloadSize), 10, TextField.NUMERIC));
                    form.append(applyLayout(new StringItem(null, MailMan.localize("ms33"))));
                    form.append(MailMan.localize("ms34"));
                    form.append(applyLayout(new TextField("", Integer.toString(maxMessages), 10, TextField.NUMERIC)));
                    form.append(MailMan.localize("ms35"));
                    break;

                // Advanced
                case 4:
                    form = new Form(MailMan.localize("ms04"));
                    form.append(c1 = new ChoiceGroup(MailMan.localize("ms36"), ChoiceGroup.MULTIPLE));
                    c1.insert(0, MailMan.localize("ms37"), null);
                    c1.setSelectedIndex(0, promptOnConnect);
                    form.append(new TextField(MailMan.localize("ms38"), Integer.toString(sendDelay), 10, TextField.NUMERIC));
                    form.append(MailMan.localize("ms39"));
                    // This field is at position 3 because the label appended just before it takes
                    // position 2.
                    form.append(new TextField(MailMan.localize("ms40"), Long.toString(accountNumber), 10, TextField.NUMERIC));
                    break;

                default:
                    // With no known tab selected, nothing is shown.
                    return;
            }
            // Priority tab plus 10 tells commandAction which tab is being closed, since one
            // listener serves the list and every form.
            form.addCommand(new Command(MailMan.localize("mi00"), Command.BACK, tab + 10));
            // Selecting the list entry again rebuilds the form from the buffers.
            display.setCurrent(form);
            form.setCommandListener(this);
            return;
        }

        else if (code == 10)
        {
            // The buffers are updated before the check, so a rejected address such as "abc" still
            // stays in emailAddress.
            displayName = ((TextField) form.get(0)).getString().trim();
            emailAddress = ((TextField) form.get(1)).getString().trim();
            signature = ((TextField) form.get(2)).getString().trim();
            // An empty or rejected address skips showList and falls through to
            // MailMan.showError(null) at the end.
            if (emailAddress.length() > 0 && MailMan.isValidAddress(emailAddress))
            {
                showList();
                return;
            }
        }
        else if (code == 11)
        {
            try
            {
                userName = ((TextField) form.get(0)).getString().trim();
                password = ((TextField) form.get(1)).getString().trim();
                popHost = ((TextField) form.get(2)).getString().trim();
                // If a parse fails here, the fields read before it are already stored and the
                // fields after it keep their old values.
                popPort = Integer.parseInt(((TextField) form.get(3)).getString());
                popSsl = ((ChoiceGroup) form.get(4)).isSelected(0);
                popSslPort = Integer.parseInt(((TextField) form.get(5)).getString());
                checkAccount = ((ChoiceGroup) form.get(6)).isSelected(0);

                // Both ports must be positive even when SSL is off, since neither is checked
                // against the SSL choice.
                if (popHost.length() > 0 && popPort > 0 && popSslPort > 0)
                {
                    showList();
                    return;
                }
            }
            // A field left empty or too long for a number keeps the tab open with the error.
            catch (NumberFormatException e) { }
        }
        else if (code == 12)
        {
            try
            {
                smtpHost = ((TextField) form.get(0)).getString().trim();
                smtpPort = Integer.parseInt(((TextField) form.get(1)).getString());
                smtpSsl = ((ChoiceGroup) form.get(2)).isSelected(0);
                smtpSslPort = Integer.parseInt(((TextField) form.get(3)).getString());
                // getSelectedIndex gives -1 when nothing is selected, which the check below
                // rejects.
                smtpAuthMode = ((ChoiceGroup) form.get(4)).getSelectedIndex();
                smtpUserName = ((TextField) form.get(5)).getString().trim();
                smtpPassword = ((TextField) form.get(6)).getString().trim();

                // The form stays open with an error unless the SMTP server is set, both ports are
                // positive and one auth choice is selected.
                if (smtpHost.length() > 0 && smtpPort > 0 && smtpSslPort > 0 && smtpAuthMode >= 0)
                {
                    showList();
                    return;
                }
            }
            // A field left empty or too long for a number keeps the tab open with the error.
            catch (NumberFormatException e) { }
        }
        else if (code == 13)
        {
            try
            {
                // Choice 0 leaves both booleans false, which matches the mapping used when this
                // tab is built.
                downloadFull = ((ChoiceGroup) form.get(0)).isSelected(1);
                fetchHeaders = ((ChoiceGroup) form.get(0)).isSelected(2);
                topLines = Integer.parseInt(((TextField) form.get(1)).getString());
                leaveOnServer = ((ChoiceGroup) form.get(2)).isSelected(0);
                maxDownloadSize = Integer.parseInt(((TextField) form.get(4)).getString());
                autoDownloadSize = Integer.parseInt(((TextField) form.get(7)).getString());
                maxMessages = Integer.parseInt(((TextField) form.get(10)).getString());

                // clamp the values
                if (topLines < 0) topLines = 0;
                else if (topLines > 100) topLines = 100;
                // For example, 500 becomes 1300, and an automatic size of 5000 is then capped to
                // 1300 on the next line.
                if (maxDownloadSize < 1300) maxDownloadSize = 1300;
                if (autoDownloadSize > maxDownloadSize) autoDownloadSize = maxDownloadSize;

                // without bit 2 go back to the list
                if ((flags & 2) == 0)
                {
                    showList();
                    return;
                }
                // with bit 2 save at once
                code = 1;
            }
            // A field left empty or too long for a number keeps the tab open with the error.
            catch (NumberFormatException e) { }
        }
        else if (code == 14)
        {
            try
            {
                promptOnConnect = ((ChoiceGroup) form.get(0)).isSelected(0);
                sendDelay = Integer.parseInt(((TextField) form.get(1)).getString());
                // Any value that parses as a long is accepted as the new id, with no range check.
                accountNumber = Long.parseLong(((TextField) form.get(3)).getString());

                // Keeps the send delay within 0..10000.
                if (sendDelay < 0) sendDelay = 0;
                else if (sendDelay > 10000) sendDelay = 10000;
                // Fields that fail to parse leave the earlier fields of this tab already stored.
                showList();
                return;
            }
            // A field left empty or too long for a number keeps the tab open with the error.
            catch (NumberFormatException e) { }
        }

        // Reached from the list's OK command, or from the options tab when flag bit 2 turned code
        // into 1.
        if (code == 1)
        {
            // A nonzero dateAdded marks the account as saved, so later editors no longer cut its
            // id to three digits.
            if (account.dateAdded == 0)
                account.dateAdded = System.currentTimeMillis();
            account.displayName = displayName;
            account.emailAddress = emailAddress;
            account.userName = userName;
            account.password = password;
            account.popHost = popHost;
            account.popPort = popPort;
            account.smtpHost = smtpHost;
            account.smtpPort = smtpPort;
            account.smtpAuthMode = smtpAuthMode;
            account.smtpUserName = smtpUserName;
            account.smtpPassword = smtpPassword;
            account.downloadFull = downloadFull;
            account.leaveOnServer = leaveOnServer;
            account.maxDownloadSize = maxDownloadSize;
            account.autoDownloadSize = autoDownloadSize;
            account.signature = signature;
            // Only bit 0x100 is rewritten; all other account flag bits are kept.
            account.flags &= ~0x100;
            if (checkAccount) account.flags |= 0x100;
            account.sendDelay = sendDelay;
            account.maxMessages = maxMessages;
            account.promptOnConnect = promptOnConnect;
            account.popSslPort = popSslPort;
            account.smtpSslPort = smtpSslPort;
            account.popSsl = popSsl;
            account.smtpSsl = smtpSsl;
            account.topLines = topLines;
            account.fetchHeaders = fetchHeaders;
            // The id may be the shortened value from the constructor, or one typed on the advanced
            // tab.
            account.id = accountNumber;

            if ((flags & 2) != 0)
            {
                session.refreshDisplay(0);
                account = null;
                return;
            }
            // The navigator receives the account before it is shown again, so the saved values are
            // there by the time its list appears.
            navigator.acceptEntry(accountIndex, account);
            navigator.showList();
            // The account reference is dropped once it has been handed over.
            account = null;
            return;
        }
        else if (code == 100)
        {
            // Every buffer is compared with the account. An unsaved account whose id is 12345
            // holds 345 here, so the ids differ and the confirmation appears even when nothing was
            // edited.
            if (
                    !account.displayName.equals(displayName) || !account.emailAddress.equals(emailAddress) || !account.userName.equals(userName)
                            || !account.password.equals(password) || !account.popHost.equals(popHost)
                            || account.popPort != popPort || !account.smtpHost.equals(smtpHost) || account.smtpPort != smtpPort
                            || account.smtpAuthMode != smtpAuthMode || !account.smtpUserName.equals(smtpUserName) || !account.smtpPassword.equals(smtpPassword)
                            || account.downloadFull != downloadFull || account.leaveOnServer != leaveOnServer || account.maxDownloadSize != maxDownloadSize
                            || account.autoDownloadSize != autoDownloadSize || !account.signature.equals(signature) || account.sendDelay != sendDelay
                            || account.maxMessages != maxMessages || account.promptOnConnect != promptOnConnect || account.popSslPort != popSslPort
                            || account.smtpSslPort != smtpSslPort || account.popSsl != popSsl || account.smtpSsl != smtpSsl
                            || account.id != accountNumber || account.topLines != topLines || account.fetchHeaders != fetchHeaders
                            || checkAccount != ((account.flags & 0x100) != 0))
            {
                // The codes 101 and 20 given to the confirmation are handled below: 20 returns to
                // the list and 101 leaves without saving.
                MailMan.showConfirm(this, null, 101, 20);
                return;
            }
            // Nothing changed, so the editor leaves at once without asking.
            code = 101;
        }

        // Returns to the tab list with the buffers kept as they are.
        if (code == 20)
        {
            showList();
            return;
        }
        else if (code == 101)
        {
            // Leaves without writing any buffer into the account.
            if ((flags & 2) != 0)
            {
                session.refreshDisplay(0);
                account = null;
                return;
            }
            navigator.showList();
            account = null;
            return;
        }
        // Reached when a tab fails its check or a number fails to parse, and for any priority not
        // handled above.
        MailMan.showError(null);
    }
}
