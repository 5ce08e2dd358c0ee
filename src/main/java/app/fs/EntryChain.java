/*
 * Finds one attribute in an MFT record buffer by walking its headers through Record.find, and
 * wraps that attribute's header and offset. The Info and Extra holders start empty and are filled
 * by callers that parse an index.
 */
package app.fs;

import java.nio.ByteBuffer;

/**
 * An attribute found in an MFT record, with scratch fields for index parsing.
 */
public class EntryChain {
    /** The attribute's header. */
    public Record record;
    /** Offset of the attribute in the record. */
    public int offset;
    /** Index root header. */
    public final Info info = new Info();
    /** Index node header. */
    public final Extra extra = new Extra();

    /** Index root header fields. */
    public static class Info {
        /** Offset of the index node header in the record (set by the caller). */
        public int nodeHeaderOffset;

        /** Returns the size of the $INDEX_ROOT header before the node header. */
        public int getSize() {
            return 0x10;
        }
    }

    /** Index node header fields. */
    public static class Extra {
        /** Offset of the first entry from the node header (set by the caller). */
        public int firstEntryOffset;
    }

    /** Finds the first attribute of a type, preferring a $FILE_NAME outside the DOS namespace, or returns null. */
    public static EntryChain parseChain(int attrType, ByteBuffer buffer) {
        int found = -1;
        // Each step resumes Record.find just past the current attribute, using its length at pos +
        // 4; find gives -1 when none is left, which ends the loop.
        for (int pos = Record.find(attrType, buffer, 0); pos > 0; pos = Record.find(attrType, buffer, pos + buffer.getInt(pos + 4))) {
            // The first match is kept as a fallback, so a file whose only $FILE_NAME is in the DOS
            // namespace still yields that one.
            if (found < 0) {
                found = pos;
            }
            // Namespace 2 is the 8.3 twin of a long name.
            if (attrType != 0x30 || buffer.get(pos + (buffer.getShort(pos + 0x14) & 0xFFFF) + 0x41) != 2) {
                found = pos;
                break;
            }
        }
        if (found < 0) {
            return null;
        }
        EntryChain chain = new EntryChain();
        chain.record = Record.at(buffer, found);
        chain.offset = found;
        return chain;
    }
}
