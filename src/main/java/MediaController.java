/**
 * Opens a connection string and steps through its items by index.
 */
interface MediaController {
  public void setMode(int mode);
  public void open(String connStr, int item) throws Exception;
  public int getCount();
  public void setIndex(int i);
  public void setLimit(int maxItems);
}
