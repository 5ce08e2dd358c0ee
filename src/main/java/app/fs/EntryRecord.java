package app.fs;

/**
 * Simple child entry descriptor.
 */
public class EntryRecord {
    /** Entry name. */
    private String name;
    /** Entry offset. */
    private long offset;
    /** Flag indicating directory. */
    private boolean directory;

    /** Private constructor. */
    private EntryRecord() {
    }

    /** Creates an entry record. */
    public static EntryRecord create(String name, boolean directory, long offset) {
        // Create instance.
        EntryRecord entryRecord = new EntryRecord();
        // Store name.
        entryRecord.name = name;
        // Store directory flag.
        entryRecord.directory = directory;
        // Store offset.
        entryRecord.offset = offset;
        return entryRecord;
    }

    /** Returns the entry name. */
    public String getName() {
        return name;
    }

    /** Returns the entry offset. */
    public long getOffset() {
        return offset;
    }

    /** Returns true when directory. */
    public boolean isDirectory() {
        return directory;
    }
}
