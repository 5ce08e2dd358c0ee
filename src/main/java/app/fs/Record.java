/*
 * Walks the attribute headers of one MFT record held in a little-endian buffer and decodes the
 * header of a chosen attribute. find does the walk and is also called by EntryChain, at reads the
 * resident or non-resident fields, and parseRecord chains the two.
 */
package app.fs;

import java.nio.ByteBuffer;

/**
 * Header of one attribute in an MFT record.
 */
public class Record {
    /** 0 when resident, 1 when non-resident. */
    public int flag;
    /** Offset of the attribute in the record. */
    public int offset;
    /** Length of the attribute. */
    public int length;
    /** Resident value: where it starts and how long it is. */
    public final Attr attr = new Attr();
    /** Non-resident value: its real size. */
    public final Data data = new Data();

    /** Resident value fields. */
    public static class Attr {
        /** Offset of the value in the attribute. */
        public int valueOffset;
        /** Length of the value. */
        public long valueLength;
    }

    /** Non-resident value fields. */
    public static class Data {
        /** Real size in bytes. */
        public long size;
    }

    /** Parses the first attribute of a type, or returns null. */
    public static Record parseRecord(int attrType, ByteBuffer buffer) {
        int pos = find(attrType, buffer, 0);
        return pos < 0 ? null : at(buffer, pos);
    }

    /** Returns the offset of the first attribute of a type at or after pos (0: from the record's first), or -1. */
    static int find(int attrType, ByteBuffer buffer, int pos) {
        if (pos == 0) {
            // Position 0 stands for the start: the record header's u16 at 0x14 gives the first
            // attribute's offset.
            pos = buffer.getShort(0x14) & 0xFFFF;
        }
        // Walk {type, length} headers up to the 0xFFFFFFFF end marker.
        while (pos > 0 && pos + 0x18 <= buffer.limit()) {
            int type = buffer.getInt(pos);
            int length = buffer.getInt(pos + 4);
            // A length under the 24-byte header would stall the walk, and one reaching past the
            // buffer's limit cannot be read, so both end the search as not found.
            if (type == -1 || length < 0x18 || length > buffer.limit() - pos) {
                return -1;
            }
            if (type == attrType) {
                return pos;
            }
            pos += length;
        }
        return -1;
    }

    /** Parses the attribute header at pos. */
    static Record at(ByteBuffer buffer, int pos) {
        Record record = new Record();
        record.flag = buffer.get(pos + 0x08) & 0xFF;
        record.offset = pos;
        record.length = buffer.getInt(pos + 0x04);
        // Flag 0 is resident: the value length (u32 at 0x10, kept unsigned) and offset (u16 at
        // 0x14) locate the bytes inside the record; otherwise the real size is the u64 at 0x30.
        if (record.flag == 0) {
            record.attr.valueLength = buffer.getInt(pos + 0x10) & 0xFFFFFFFFL;
            record.attr.valueOffset = buffer.getShort(pos + 0x14) & 0xFFFF;
        } else {
            record.data.size = buffer.getLong(pos + 0x30);
        }
        return record;
    }
}
