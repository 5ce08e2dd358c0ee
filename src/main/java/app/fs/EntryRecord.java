/*
 * Holds what a folder scan learned about one child: its decoded name, whether the record header
 * marked it as a directory, and the MFT record number that is later read to load its size and
 * data.
 */
package app.fs;

/**
 * Simple child entry descriptor.
 */
public class EntryRecord {
    /** Entry name. */
    private String name;
    /** MFT record number of the entry. */
    private long recordNumber;
    /** Flag indicating directory. */
    private boolean directory;

    /** Private constructor. */
    private EntryRecord() {
    }

    /** Creates an entry record. */
    public static EntryRecord create(String name, boolean directory, long recordNumber) {
        // Create instance.
        EntryRecord entryRecord = new EntryRecord();
        // Store name.
        entryRecord.name = name;
        // Store directory flag.
        entryRecord.directory = directory;
        // Store record number.
        entryRecord.recordNumber = recordNumber;
        // The fields are set only here and have no setters, so a record never changes after
        // create; a null name is stored as given.
        return entryRecord;
    }

    /** Returns the entry name. */
    public String getName() {
        return name;
    }

    /** Returns the MFT record number of the entry. */
    public long getRecordNumber() {
        return recordNumber;
    }

    /** Returns true when directory. */
    public boolean isDirectory() {
        return directory;
    }
}
