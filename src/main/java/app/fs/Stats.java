package app.fs;

/**
 * Fields of one $ATTRIBUTE_LIST entry.
 */
public class Stats {
    /** Attribute type. */
    public int type;
    /** Entry length. */
    public int length;
    /** Reference of the record that holds the attribute. */
    public long reference;
}
