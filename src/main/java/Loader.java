/**
 * Source of an item array with a display label.
 */
interface Loader {
  public Object[] getItems();
  public String getLabel();
}
