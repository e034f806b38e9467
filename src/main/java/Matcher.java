/**
 * Filter for RecordCache.loadFiltered. In a result, bit 1 skips the record and bit 2 stops the
 * scan after it.
 */
abstract class Matcher {
    /** Checks a record by its flags alone, before the record is read. */
    abstract int matchFlags(int flags);

    /** Checks an item read from a record that passed matchFlags. */
    abstract int matchEntry(Item2 item);
}
