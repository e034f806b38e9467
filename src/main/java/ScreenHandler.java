import javax.microedition.lcdui.Display;

/**
 * ScreenHandler.<br>
 * Something that can show a screen and receive entries.
 */
interface ScreenHandler
{
    /**
     * Shows the handler's display.
     * 
     * @param display the display to use
     * @param prevHandler the handler shown before this one
     */
    void show(Display display,ScreenHandler prevHandler);
    
    /**
     * Gives a ScreenHandler a new or changed Item2.<br>
     */
    boolean acceptEntry(int entryType,Item2 item);
    
    /**
     * Shows the handler's list as current.<br>
     */
    void showList();
}
