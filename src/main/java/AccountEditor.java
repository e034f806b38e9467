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
 * Edits a copy of an account's fields across five tab forms and writes them back to the account
 * only on OK, so Back can compare the copy with the account to detect changes.
 */
class AccountEditor extends List implements CommandListener, ScreenHandler
{
    // Editing a single account
    Display display;
    ScreenHandler navigator;
    int accountIndex;

    Account account;

    // Buffers
    String userName;
    String emailAddress;
    String incomingHost;
    String incomingPassword;
    String outgoingHost;
    int outgoingPort;
    String pollPath;
    int pollPort;
    int authType;
    String replyTo;
    String signature;
    long pollInterval;
    int maxSize;
    int minSize;
    boolean useTls;
    boolean useSsl;
    boolean useSecureAuth;
    String displayName;
    int retryCount;
    int timeout;
    boolean keepAlive;

    boolean outgoingSsl;
    boolean pollEnabled;
    int outgoingPortAlt;
    int pollPortAlt;

    int checkLimit;
    boolean deleteOnServer;

    int flags;

    AboutScreen session;
    Form form;

    /**
     * Always refuses the entry; this screen accepts nothing handed back from a child screen.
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
        // The five list entries appended below must keep their order, because the selected index
        // picks the tab form and fixes its Back command priority as index plus 10.
        super(MailMan.localize("mm05"), List.IMPLICIT);
        account = (Account) entry;
        this.accountIndex = accountIndex;

        this.flags = flags;

        // Command priorities double as action codes in commandAction: 1 saves, 100 leaves with a
        // change check, and 10 to 14 close a tab form.
        addCommand(new Command(MailMan.localize("mi04"), Command.OK, 1));
        addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 100));

        append(MailMan.localize("ms00"), null);
        append(MailMan.localize("ms01"), null);
        append(MailMan.localize("ms02"), null);
        append(MailMan.localize("ms03"), null);
        append(MailMan.localize("ms04"), null);

        // Populate buffers from the account
        userName = account.displayName;
        emailAddress = account.emailAddress;

        incomingHost = account.userName;
        incomingPassword = account.password;

        outgoingHost = account.popHost;
        outgoingPort = account.popPort;

        pollPath = account.smtpHost;
        pollPort = account.smtpPort;

        authType = account.smtpAuthMode;
        replyTo = account.smtpUserName;
        signature = account.smtpPassword;

        useSsl = account.downloadFull;
        useTls = account.leaveOnServer;
        maxSize = account.maxDownloadSize;
        minSize = account.autoDownloadSize;
        displayName = account.signature;
        retryCount = account.sendDelay;
        timeout = account.maxMessages;
        keepAlive = account.promptOnConnect;

        outgoingPortAlt = account.popSslPort;
        pollPortAlt = account.smtpSslPort;

        outgoingSsl = account.popSsl;
        pollEnabled = account.smtpSsl;

        // The editor reuses the account id field as the poll interval buffer. A new account, not
        // saved yet, keeps only the last three digits of its id; an id of 12345 shows as 345.
        // Saving writes the edited value back to account.id.
        pollInterval = account.id;
        if (pollInterval > 1000 && account.dateAdded == 0) pollInterval %= 1000;

        checkLimit = account.topLines;

        deleteOnServer = account.fetchHeaders;

        // Bit 0x100 of the account flags holds the secure authentication choice; saving clears and
        // re-sets only that bit, leaving the others untouched.
        useSecureAuth = (account.flags & 0x100) != 0;
    }

    /**
     * Layout hints exist only from MIDP 2 on, so on MIDP 1 the item is returned unchanged.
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
        // Bit 1 is consumed here so the options tab opens only the first time; later calls show
        // the list normally.
        if ((flags & 1) != 0)
        {
            flags &= ~1;
            // Index 3 is the options tab.
            setSelectedIndex(3, true);
            commandAction(SELECT_COMMAND, null);
        }
        else
        {
            display.setCurrent(this);
            setCommandListener(this);
        }
    }

    public void show(Display display, ScreenHandler navigator)
    {
        this.display = display;
        this.navigator = navigator;
        showList();
    }

    public void commandAction(Command c, Displayable d)
    {
        int cL = c.getPriority();

        // Opening a tab builds a new form each time from the current buffers, so values stay in
        // the buffers between visits even if the form is discarded.
        if (c == SELECT_COMMAND)
        {
            form = null;
            int fT = getSelectedIndex();
            switch (fT)
            {
                // General
                case 0:
                    form = new Form(MailMan.localize("ms00"));
                    form.append(new TextField(MailMan.localize("ms05"), userName, 32, TextField.ANY));
                    form.append(new TextField("E-mail", emailAddress, 64, TextField.EMAILADDR));
                    form.append(new TextField(MailMan.localize("ms06"), displayName, 256, TextField.ANY));
                    break;

                // Incoming
                case 1:
                    form = new Form(MailMan.localize("ms01"));
                    form.append(new TextField(MailMan.localize("ms07"), incomingHost, 64, TextField.ANY));
                    form.append(new TextField(MailMan.localize("ms08"), incomingPassword, 64, TextField.PASSWORD));
                    form.append(new TextField(MailMan.localize("ms09"), outgoingHost, 64, TextField.ANY));
                    form.append(new TextField(MailMan.localize("ms10"), Integer.toString(outgoingPort), 10, TextField.NUMERIC));
                    ChoiceGroup c1;
                    form.append(c1 = new ChoiceGroup("SSL:", ChoiceGroup.MULTIPLE));
                    c1.insert(0, MailMan.localize("ms11"), null);
                    c1.setSelectedIndex(0, outgoingSsl);
                    form.append(new TextField(MailMan.localize("ms14"), Integer.toString(outgoingPortAlt), 10, TextField.NUMERIC));
                    form.append(c1 = new ChoiceGroup(MailMan.localize("ms12"), ChoiceGroup.MULTIPLE));
                    c1.insert(0, MailMan.localize("ms13"), null);
                    c1.setSelectedIndex(0, useSecureAuth);
                    break;

                // Outgoing
                case 2:
                    form = new Form(MailMan.localize("ms02"));
                    form.append(new TextField(MailMan.localize("ms15"), pollPath, 64, TextField.ANY));
                    form.append(new TextField(MailMan.localize("ms10"), Integer.toString(pollPort), 10, TextField.NUMERIC));
                    form.append(c1 = new ChoiceGroup("SSL:", ChoiceGroup.MULTIPLE));
                    c1.insert(0, MailMan.localize("ms11"), null);
                    c1.setSelectedIndex(0, pollEnabled);
                    form.append(new TextField(MailMan.localize("ms14"), Integer.toString(pollPortAlt), 10, TextField.NUMERIC));
                    form.append(c1 = new ChoiceGroup(MailMan.localize("ms16"), ChoiceGroup.EXCLUSIVE));
                    c1.insert(0, MailMan.localize("ms17"), null);
                    c1.insert(1, MailMan.localize("ms18"), null);
                    c1.insert(2, MailMan.localize("ms19"), null);
                    c1.insert(3, MailMan.localize("ms20"), null);
                    c1.setSelectedIndex(authType, true);
                    form.append(new TextField(MailMan.localize("ms21"), replyTo, 64, TextField.ANY));
                    form.append(new TextField(MailMan.localize("ms22"), signature, 64, TextField.PASSWORD));
                    break;

                // Options
                case 3:
                    form = new Form(MailMan.localize("ms03"));
                    form.append(c1 = new ChoiceGroup(MailMan.localize("ms23"), ChoiceGroup.EXCLUSIVE));
                    c1.insert(0, MailMan.localize("ms24"), null);
                    c1.insert(1, MailMan.localize("ms25"), null);
                    c1.insert(2, MailMan.localize("ms26"), null);
                    // The three exclusive choices map onto two booleans; when both are set, useSsl
                    // wins and choice 1 is shown.
                    if (useSsl) c1.setSelectedIndex(1, true);
                    else if (deleteOnServer) c1.setSelectedIndex(2, true);
                    else c1.setSelectedIndex(0, true);
                    form.append(new TextField(MailMan.localize("ms27"), Integer.toString(checkLimit), 10, TextField.NUMERIC));
                    form.append(c1 = new ChoiceGroup(MailMan.localize("ms28"), ChoiceGroup.MULTIPLE));
                    c1.insert(0, MailMan.localize("ms29"), null);
                    c1.setSelectedIndex(0, useTls);
                    // The plain strings and string items appended here shift the item positions,
                    // so the options form is read back at positions 0, 1, 2, 4, 7 and 10; adding
                    // or removing an item changes those positions.
                    form.append(MailMan.localize("ms30"));
                    form.append(new TextField("", Integer.toString(maxSize), 10, TextField.NUMERIC));
                    form.append(applyLayout(new StringItem(null, MailMan.localize("ms31"))));
                    form.append(MailMan.localize("ms32"));
                    form.append(new TextField("", Integer.toString(minSize), 10, TextField.NUMERIC));
                    form.append(applyLayout(new StringItem(null, MailMan.localize("ms33"))));
                    form.append(MailMan.localize("ms34"));
                    form.append(applyLayout(new TextField("", Integer.toString(timeout), 10, TextField.NUMERIC)));
                    form.append(MailMan.localize("ms35"));
                    break;

                // Advanced
                case 4:
                    form = new Form(MailMan.localize("ms04"));
                    form.append(c1 = new ChoiceGroup(MailMan.localize("ms36"), ChoiceGroup.MULTIPLE));
                    c1.insert(0, MailMan.localize("ms37"), null);
                    c1.setSelectedIndex(0, keepAlive);
                    form.append(new TextField(MailMan.localize("ms38"), Integer.toString(retryCount), 10, TextField.NUMERIC));
                    form.append(MailMan.localize("ms39"));
                    form.append(new TextField(MailMan.localize("ms40"), Long.toString(pollInterval), 10, TextField.NUMERIC));
                    break;

                default:
                    return;
            }
            // Priority fT plus 10 tells commandAction which tab is being closed, since one
            // listener serves the list and every form.
            form.addCommand(new Command(MailMan.localize("mi00"), Command.BACK, fT + 10));
            display.setCurrent(form);
            form.setCommandListener(this);
            return;
        }

        else if (cL == 10)
        {
            // Form positions must match the order the general form was built in.
            userName = ((TextField) form.get(0)).getString().trim();
            emailAddress = ((TextField) form.get(1)).getString().trim();
            displayName = ((TextField) form.get(2)).getString().trim();
            // The list returns only for a non-empty valid address; otherwise control falls through
            // to the error at the end and the form stays open.
            if (emailAddress.length() > 0 && MailMan.isValidAddress(emailAddress))
            {
                showList();
                return;
            }
        }
        else if (cL == 11)
        {
            try
            {
                incomingHost = ((TextField) form.get(0)).getString().trim();
                incomingPassword = ((TextField) form.get(1)).getString().trim();
                outgoingHost = ((TextField) form.get(2)).getString().trim();
                outgoingPort = Integer.parseInt(((TextField) form.get(3)).getString());
                outgoingSsl = ((ChoiceGroup) form.get(4)).isSelected(0);
                outgoingPortAlt = Integer.parseInt(((TextField) form.get(5)).getString());
                useSecureAuth = ((ChoiceGroup) form.get(6)).isSelected(0);

                // The form stays open with an error unless the host is set and both ports are
                // positive.
                if (outgoingHost.length() > 0 && outgoingPort > 0 && outgoingPortAlt > 0)
                {
                    showList();
                    return;
                }
            }
            // A field left empty or too long for a number keeps the tab open with the error.
            catch (NumberFormatException e) { }
        }
        else if (cL == 12)
        {
            try
            {
                pollPath = ((TextField) form.get(0)).getString().trim();
                pollPort = Integer.parseInt(((TextField) form.get(1)).getString());
                pollEnabled = ((ChoiceGroup) form.get(2)).isSelected(0);
                pollPortAlt = Integer.parseInt(((TextField) form.get(3)).getString());
                authType = ((ChoiceGroup) form.get(4)).getSelectedIndex();
                replyTo = ((TextField) form.get(5)).getString().trim();
                signature = ((TextField) form.get(6)).getString().trim();

                // The form stays open with an error unless the path is set, both ports are
                // positive and one auth choice is selected.
                if (pollPath.length() > 0 && pollPort > 0 && pollPortAlt > 0 && authType >= 0)
                {
                    showList();
                    return;
                }
            }
            // A field left empty or too long for a number keeps the tab open with the error.
            catch (NumberFormatException e) { }
        }
        else if (cL == 13)
        {
            try
            {
                useSsl = ((ChoiceGroup) form.get(0)).isSelected(1);
                deleteOnServer = ((ChoiceGroup) form.get(0)).isSelected(2);
                checkLimit = Integer.parseInt(((TextField) form.get(1)).getString());
                useTls = ((ChoiceGroup) form.get(2)).isSelected(0);
                maxSize = Integer.parseInt(((TextField) form.get(4)).getString());
                minSize = Integer.parseInt(((TextField) form.get(7)).getString());
                timeout = Integer.parseInt(((TextField) form.get(10)).getString());

                // clamp the values
                if (checkLimit < 0) checkLimit = 0;
                else if (checkLimit > 100) checkLimit = 100;
                if (maxSize < 1300) maxSize = 1300;
                if (minSize > maxSize) minSize = maxSize;

                // without bit 2 go back to the list
                if ((flags & 2) == 0)
                {
                    showList();
                    return;
                }
                // with bit 2 save at once
                cL = 1;
            }
            // A field left empty or too long for a number keeps the tab open with the error.
            catch (NumberFormatException e) { }
        }
        else if (cL == 14)
        {
            try
            {
                keepAlive = ((ChoiceGroup) form.get(0)).isSelected(0);
                retryCount = Integer.parseInt(((TextField) form.get(1)).getString());
                // Position 3 skips the plain string appended at position 2 of the advanced form.
                pollInterval = Long.parseLong(((TextField) form.get(3)).getString());

                // Keeps the retry count within 0..10000.
                if (retryCount < 0) retryCount = 0;
                else if (retryCount > 10000) retryCount = 10000;
                showList();
                return;
            }
            // A field left empty or too long for a number keeps the tab open with the error.
            catch (NumberFormatException e) { }
        }

        if (cL == 1)
        {
            // The added time is set only once, on the first save.
            if (account.dateAdded == 0)
                account.dateAdded = System.currentTimeMillis();
            account.displayName = userName;
            account.emailAddress = emailAddress;
            account.userName = incomingHost;
            account.password = incomingPassword;
            account.popHost = outgoingHost;
            account.popPort = outgoingPort;
            account.smtpHost = pollPath;
            account.smtpPort = pollPort;
            account.smtpAuthMode = authType;
            account.smtpUserName = replyTo;
            account.smtpPassword = signature;
            account.downloadFull = useSsl;
            account.leaveOnServer = useTls;
            account.maxDownloadSize = maxSize;
            account.autoDownloadSize = minSize;
            account.signature = displayName;
            account.flags &= ~0x100;
            if (useSecureAuth) account.flags |= 0x100;
            account.sendDelay = retryCount;
            account.maxMessages = timeout;
            account.promptOnConnect = keepAlive;
            account.popSslPort = outgoingPortAlt;
            account.smtpSslPort = pollPortAlt;
            account.popSsl = outgoingSsl;
            account.smtpSsl = pollEnabled;
            account.topLines = checkLimit;
            account.fetchHeaders = deleteOnServer;
            account.id = pollInterval;

            // With bit 2 the session takes over instead of the navigator, and the navigator is not
            // told about the entry.
            if ((flags & 2) != 0)
            {
                session.refreshDisplay(0);
                account = null;
                return;
            }
            navigator.acceptEntry(accountIndex, account);
            navigator.showList();
            // Dropping the account reference stops later commands from writing to it again.
            account = null;
            return;
        }
        else if (cL == 100)
        {
            // The Back command asks for confirmation only if some buffer differs from the account,
            // including bit 0x100 of its flags; otherwise it leaves at once through code 101.
            if (
                    !account.displayName.equals(userName) || !account.emailAddress.equals(emailAddress) || !account.userName.equals(incomingHost)
                            || !account.password.equals(incomingPassword) || !account.popHost.equals(outgoingHost)
                            || account.popPort != outgoingPort || !account.smtpHost.equals(pollPath) || account.smtpPort != pollPort
                            || account.smtpAuthMode != authType || !account.smtpUserName.equals(replyTo) || !account.smtpPassword.equals(signature)
                            || account.downloadFull != useSsl || account.leaveOnServer != useTls || account.maxDownloadSize != maxSize
                            || account.autoDownloadSize != minSize || !account.signature.equals(displayName) || account.sendDelay != retryCount
                            || account.maxMessages != timeout || account.promptOnConnect != keepAlive || account.popSslPort != outgoingPortAlt
                            || account.smtpSslPort != pollPortAlt || account.popSsl != outgoingSsl || account.smtpSsl != pollEnabled
                            || account.id != pollInterval || account.topLines != checkLimit || account.fetchHeaders != deleteOnServer
                            || useSecureAuth != ((account.flags & 0x100) != 0))
            {
                // The confirmation answers with 101 to discard and leave, or 20 to go back to the
                // list.
                MailMan.showConfirm(this, null, 101, 20);
                return;
            }
            cL = 101;
        }

        if (cL == 20)
        {
            showList();
            return;
        }
        else if (cL == 101)
        {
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
        // Reached only when a tab's validation fails or the code is unknown.
        MailMan.showError(null);
    }
}
