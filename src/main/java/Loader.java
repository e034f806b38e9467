/**
 * Source of contacts: a list of them, their addresses and names, and the list's title.
 */
interface Loader {
  public Object[] loadContacts();
  public String getTitle();
}
