/**
 * Source of an item array with a display label.
 */
interface Loader {
  public Object[] loadContacts();
  public String getTitle();
}
