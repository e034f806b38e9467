/**
 * Opens a connection string and steps through its items by index.
 */
interface MediaController {
  public void flashScreen(int mode);
  public void play(String connStr, int item) throws Exception;
  public int isPlaying();
  public void vibrate(int i);
  public void applyFlags(int maxItems);
}
