package app.fs;

/**
 * Fields of one $ATTRIBUTE_LIST entry.
 */
public class Stats {
    /** Attribute type. */
    public int val;
    /** Entry length. */
    public int index;
    /** Reference of the record that holds the attribute. */
    public long off;
}
