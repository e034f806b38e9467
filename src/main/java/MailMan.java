import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Represents the main midlet instance.<br>
 * Also provides some utility functions.
 */
public class MailMan extends MIDlet
    implements CommandListener,ScreenHandler
{
    public MailMan() {
        display=Display.getDisplay(this);
        
        // Preloads classes unless "fastload" is set
        if(getAppProperty("fastload")==null) {
            // Creating one instance of each class loads them at start-up; any failure is ignored.
            try {
                new MessageItem(); new ContactItem();
                new MenuList(); new RecordCache(-1);
                new AboutScreen(); new Account();
            }
            catch(Throwable e) {
            }
        }
        
        // Check for "MIDP-x.y" part of microedition.profiles
        String profiles=System.getProperty("microedition.profiles");
        int dotIndex;
        // Takes the major version from a value such as "MIDP-2.0", which gives 2. The dot must
        // come after at least one digit, otherwise the default of 1 stays.
        if(profiles.regionMatches(true,0,"MIDP-",0,5)
                &&((dotIndex=profiles.indexOf(".",5))>5)) {
            midpVersion=Integer.parseInt(
                profiles.substring(5,dotIndex));        
        }
        
    }
    
    static int midpVersion=1;
    
    /**
     * Value of the "StartUpCheckMail" setting;
     * mail is checked on start if positive.
     */
    static int checkMailOnStart=0;
    
    /**
     * If set, record stores are not listed and
     * "binary" is opened directly.
     */
    static boolean noDefrag=false;

    /** Locale strings loaded from langpack file. */
    static byte[] langPack=null;
    
    /** Contents of mm.conf. */
    static byte[] config=null;
    
    /** Stores available charset names. */
    static Vector charsetNames;
    
    /** Stores corresponding charset labels. */
    static Vector charsetLabels;
    
    /** Current default charset name. */
    static String charsetName;
    
    /** Charset index of the default charset. */
    static int charsetIndex=100;
    
    /**
     * Returns charset name for the specified index or
     * an empty string.
     */
    static String getCharsetName(int index) {
        // Any index of 100 or more stands for utf-8.
        if(index>=100) return "utf-8";
        if((index>=0)&&(index<charsetNames.size()))
            return (String)charsetNames.elementAt(index);
        return "";
    }
    
    /**
     * Returns charset labels for the specified index .
     */
    static String getCharsetLabel(int index) {
        return ((index>=0)&&
            (index<charsetLabels.size()))?
            (String)charsetLabels.elementAt(index):null;
    }
    
    /**
     * Returns charset index for the specified name
     * or -1 if not found.
     */
    static int findCharsetIndex(String name) {
        if(name!=null) {
            // The last element of charsetNames is always "utf-8", so the loop leaves it out; utf-8
            // is matched above as 100.
            if(name.regionMatches(true,0,"utf-8",0,5)) return 100;
            for(int i=0;i<charsetNames.size()-1;i++) {
                String csn=(String)charsetNames.elementAt(i);
                // Matches when the name starts with the charset name, ignoring case.
                if(name.regionMatches(true,0,csn,0,csn.length()))
                    return i;
            }
        }
        return -1;
    }
    
    /**
     * Checks the internet email address according
     * to the following rules:
     * - Chars#<=0x20||Chars#>=0x7F are wrong
     * - No ":;<>", no "()," and no '"' or '\\'
     * - No "[]" before the first "@"
     * - The last "@" is neither at start nor at end
     * A null or empty address is accepted.
     */
    static boolean isValidAddress(String addr) {
        if(addr==null) return true;
        int c,i,r=-1,len=addr.length();
        for(i=0;i<len;i++) {
            c=addr.charAt(i);
            // Any character above 0xFF is rejected before the low byte is checked.
            if((c&0xFF00)!=0) return false;
            c&=0xFF;
            if((c<=0x20)||(c>=0x7F)) return false;
            if(((c>=':')&&(c<=';'))||(c=='<')||(c=='>'))
                return false;
            if((c=='(')||(c==')')||(c==','))
                return false;
            if(c=='"'||(c=='\\')) return false;
            // r stays -1 until the first '@', so brackets are rejected only before it. From then
            // on r holds the position of the last '@'.
            if((r==-1)&&((c=='[')||(c==']'))) return false;
            if(c=='@') r=i;
        }
        // For example, "a@b" passes (r=1, len=3), while "@b" and "a@" fail.
        return (len==0)||((r>0)&&(r<len-1));
    }
    
    /**
     * Returns the localized text for the specified key.
     */
    static String localize(String key) {
        return MailMan.lookupValue(key,langPack);
    }

    /**
     * Looks up the key in the given table and decodes
     * its value.
     * 
     * @param key the key to look up
     * @return the value, or if it was not found the key
     * itself (null when looking up in the config table)
     */
    static String lookupValue(String key,byte[] table) {
        try {
            byte[] buf=key.getBytes();
            int[] off=new int[2];
            if(MessageCanvas.matchHeader(table,0,table.length,buf,off)) {
                int start=off[0], len=off[1];
                char[] chars; int length;
                // Config values are decoded with charset -1 and other tables with the current
                // charsetIndex.
                if((len>0)&&((chars=new char[len])!=null)
                    &&((length=MessageCanvas.decodeEncodedWords(table,start,len,
                        chars,0,table==config?-1:charsetIndex))>=0))
                    return new String(chars,0,length);
            }
        }
        catch (Throwable e)  {}
        // A missing key in the config table gives null, which callers use to test whether a
        // setting is present.
        return table==config?null:key;
    }
    
    /** Instance of itself */
    static MailMan instance=null;

    /** Database where all persistent data storaged */
    static RecordStore recordStore=null;
    
    static byte[] loadResource(String name) {    
        byte[] buf=null; InputStream is=null;
        try {
            is=instance.getClass().getResourceAsStream(
                "/res/"+name);
            // Reads to the end of the stream, since available() and a single read may both give
            // less than the whole resource.
            ByteArrayOutputStream bos=new ByteArrayOutputStream(is.available());
            buf=new byte[512];
            for(int n;(n=is.read(buf))>0;) bos.write(buf,0,n);
            buf=bos.toByteArray(); is.close();
        }
        catch (Throwable e) {
            try { if(is!=null) is.close(); } 
            catch(Throwable e2) {}
            buf=null;
        }
        return buf;
    }

    /*
    * Loads the default charset name from the langpack
    * and the charset tables named in the config file.
    */
    static void loadCharsets() { 
        // loadCharsets runs while charsetIndex is -1, so the language pack is read before any
        // charset is chosen.
        charsetName=localize("charsetdef");
        // localize gives the key itself when the pack lacks it or is not loaded.
        if(charsetName==null||charsetName.equals("charsetdef")) charsetName="utf-8";
        charsetNames=new Vector(3);
        charsetLabels=new Vector(3);
        int i=0;
        do { // Load lang charset data
            // Tries the keys csname0 to csname24. Each found table's label is decoded as utf-8
            // (100), and a name is added only if its label decodes.
            String csn=lookupValue("csname"+i,config);
            if((csn!=null)&&(csn.length()>0)) {
                byte[] table=loadResource(
                    csn+".cs");
                int length; char[] chars; 
                if((table!=null)&&((length=table.length)>0)
                    &&((chars=new char[length])!=null)) {
                    length=MessageCanvas.decodeEncodedWords(
                        table,0,length,chars,0,100);
                    if(length>=0) {
                        charsetNames.addElement(csn);
                        charsetLabels.addElement(
                            new String(chars,0,length));
                    }
                }
            }
        } while(++i<25);
        
        // This is always the last and the only one
        // that wouldn't need a parsing
        charsetNames.addElement("utf-8"); 
    }

    /**
     * Retrieves an image from the resources directory
     * and caches it.<br>
     *
     * @param name file name of the image
     * @return the image or null if the file was not found or 
     * any other kind of error occurred
     */
    static Image loadImage(String name) {
        Image image = (Image)imageCache.get(name);
        if(image==null) {
            try {
                image = Image.createImage("/res/"+name);
                if(image!=null) imageCache.put(name,image);
            }
            // We do not really care too much
            // about the image, when it breaks...
            catch(Throwable ex) {}
        }
        return image;
    }
    
    /**
     * Shows a warning, awaits reaction from a listener.
     * 
     * @param listener the listener to invoke after the user made a decision
     * @param text text to display
     * @param okCode priority of the confirm command
     * @param cancelCode priority of the cancel command
     */
    static void showConfirm(CommandListener listener, String text, int okCode, int cancelCode) {
        Form f=new Form(localize("d00"));
        f.append(new StringItem(null,text==null?localize("d09"):text));
        f.addCommand(new Command(localize("d01"),Command.SCREEN,okCode));
        f.addCommand(new Command(localize("d02"),Command.BACK,cancelCode));
        display.setCurrent(f);
        f.setCommandListener(listener);
    }

    public static void main(String[] args) {
        new MailMan().startApp();
    }

    /**
     * Starts this midlet.
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    protected void startApp() {
        // A second startApp call, for example on resume, does nothing.
        if(instance!=null) return;
        boolean fsOk; instance=this;
        
        /* Loads and sets up global string resources. */
        config=loadResource("mm.conf");
        langPack=loadResource(lookupValue("langpack",config));
        charsetIndex=-1; loadCharsets();
        // The language pack's charset is chosen only after the tables are loaded; -1 means it was
        // not found.
        charsetIndex=findCharsetIndex(localize("charset"));
        
        noDefrag=(lookupValue("nodefrag",config)!=null);
        
        inboxIndex=-1; outboxIndex=-1;addressBookIndex=-1;accountsIndex=-1;settingsIndex=-1;
        // Opening the store is tried up to 3 times. When stores are listed, the first is opened
        // without creating it; with nodefrag, "binary" is opened and created if needed.
        int count=0; while(true) {
            try {
                String[] rsNames=noDefrag?null:RecordStore.listRecordStores();
                if(rsNames!=null) { if(rsNames.length>1)
                    FolderScreen.keepNewestStore(rsNames);
                }
                recordStore=RecordStore.openRecordStore(
                    rsNames==null?"binary":rsNames[0],rsNames==null);
            }
            catch(Throwable e) { if(++count<3) continue; }
            break;
        }
        // Without a record store the midlet cannot run, so it quits.
        if (recordStore == null) {
            this.notifyDestroyed();
            return;
        }
        fsOk=BaseStore.mount(new Setting());

        mainList=new List(localize("mm00"),javax.microedition.lcdui.Choice.IMPLICIT);
        mainList.addCommand(exitCommand=new Command(localize("mm99"),
            Setting.getInt("btnExit",0)!=0
            	?Command.BACK:Command.SCREEN,0));
        
        // Fill in main menu items
        int mmIconIndex=Setting.getInt("showMIcon",1);
        inboxIndex=mainList.append(localize("mm01"),
            mmIconIndex==1?loadImage("1.png"):null); 
        outboxIndex=mainList.append(localize("mm02"),
            mmIconIndex==1?loadImage("2.png"):null); 
        savedIndex=mainList.append(localize("mm03"),
            mmIconIndex==1?loadImage("3.png"):null); 
        addressBookIndex=mainList.append(localize("mm04"),
            mmIconIndex==1?loadImage("4.png"):null); 
        accountsIndex=mainList.append(localize("mm05"),
            mmIconIndex==1?loadImage("5.png"):null); 
        settingsIndex=mainList.append(localize("mm06"),
            mmIconIndex==1?loadImage("6.png"):null); 
        toolsIndex=mainList.append(localize("mm07"),
            mmIconIndex==1?loadImage("7.png"):null); 
        showList();

        // Report message after showList()
        if(!fsOk) showError("FileSystem failed!");
        else BaseStore.loadAll();

        // Optionally check mail on start
        checkMailOnStart=Setting.getInt("StartUpCheckMail",0);
        // Selects the first menu item and acts on it as if the user had chosen it.
        if(checkMailOnStart>0) {
            mainList.setSelectedIndex(inboxIndex,true);
            commandAction(List.SELECT_COMMAND,null);
        }
    }
    
    /**
     * Exits the midlet.
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    protected void destroyApp(boolean arg0) {
        if(recordStore!=null) try { recordStore.closeRecordStore(); }
        	catch (Exception e) {};
        this.notifyDestroyed();
    }
    
    /**
     * Pauses midlet.
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    protected void pauseApp() {
        this.notifyPaused();
    }
    
    /**
     * This function does nothing. It's
     * present to let the MailMan class implement
     * the ScreenHandler interface.
     * 
     * @param display
     * @param prevHandler
     */
    public void show(Display display,ScreenHandler prevHandler) {}
    
    /** 
     * This function does nothing. It's
     * present to let the MailMan class implement
     * the ScreenHandler interface.
     */
    public boolean acceptEntry(int entryType,Item2 item) {
        return false;
    }
    
    /** 
     * Always returns false.
     */
    public boolean isLocked() { return false; }

    /** 
     * Shows the main menu list and listens to its commands.
     */
    public void showList() {
        display.setCurrent(mainList);
        mainList.setCommandListener(this);
    }

    /**
     * Implements CommandAction, handles 'enter', 'exit' etc.
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command command, Displayable displayable) {
        if(command==exitCommand) {
            destroyApp(false);
            return;
        }
        
        if(command==List.SELECT_COMMAND) {
            try {
                int itemIndex=mainList.getSelectedIndex();
                if(itemIndex<0) return;
                if(itemIndex==inboxIndex) 
                    new MenuList("mm01",1)
                        .show(display,this);
                else if(itemIndex==savedIndex)
                    new MenuList("mm03",4).show(display,this);
                else if(itemIndex==outboxIndex)
                    new MenuList("mm02",2).show(display,this);
                else if(itemIndex==accountsIndex)
                    new MenuList("mm05",7).show(display,this);
                else if(itemIndex==settingsIndex)
                    new MenuList("mm06",264,
                        Setting.getRegistry(),false).show(display,this);
                else if(itemIndex==addressBookIndex)
                    new MenuList("mm04",262).show(display,this);
                else if(itemIndex==toolsIndex)
                    new FolderScreen(localize("mm07")).show(display,this);
            }
            catch(Throwable e) {}
            return;
        }
    }
    
    /**
     * Just shows the "Error" Alert and awaits 
     * for some time until it disappears.<br>
     *
     * @param error - error message or null
     */
    static void showError(String error) {
        if(error==null) error=localize("e00");
        Alert alert=new Alert("Error!",error,null,AlertType.ERROR);
        // The alert stays up for 15 seconds.
        alert.setTimeout(15000);
        display.setCurrent(alert); 
    }
    
    static Object createInstance(String className,boolean retClass) {
        try { 
            // The class name is looked up in the config table; a missing key or class gives null.
            Class cls=Class.forName(lookupValue(className,config).trim());
            if(retClass) return cls;
            return cls.newInstance();
        }
        catch(Throwable e) {}
        return null;
    }
    
    /** Common used display. */
    static Display display;

    /** Main menu list */
    List mainList;
    
    /** Command to exit the app */
    Command exitCommand;

    /** Indices of the main menu items */
    int inboxIndex, outboxIndex, addressBookIndex;
    int settingsIndex, accountsIndex, toolsIndex, savedIndex;
    
    // Image cache
    static Hashtable imageCache=new Hashtable(30);

    // Months
    static final String[] MONTHS={
        "Jan","Feb","Mar","Apr","May","Jun",
    	"Jul","Aug","Sep","Oct","Nov","Dec"
    };

    /**
     * Formats time (in milliseconds) as an RFC 2822
     * style date-time string with a fixed +0400 zone.
     */
    static String formatDate(long millis) {
        int seconds,minutes,hours,day,month,year;
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(new Date(millis));
        day=calendar.get(Calendar.DAY_OF_MONTH);
        month=calendar.get(Calendar.MONTH);
        year=calendar.get(Calendar.YEAR);
        hours=calendar.get(Calendar.HOUR_OF_DAY);
        minutes=calendar.get(Calendar.MINUTE);
        seconds=calendar.get(Calendar.SECOND);
        // Day, hours, minutes and seconds are padded to two digits. The zone is always written as
        // +0400, whatever the calendar's zone. For example, it gives "05 Mar 2004 09:07:03 +0400".
        return (day<10?"0":"")+day
            +" "+MONTHS[month]
            +" "+year+" "+(hours<10?"0":"")+hours
            +":"+(minutes<10?"0":"")+minutes
            +":"+(seconds<10?"0":"")+seconds+" +0400";
    }
}
