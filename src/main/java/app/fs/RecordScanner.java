/*
 * Gathers the MFT record numbers of a folder's children from both parts of its index: the entries
 * in $INDEX_ROOT and those in the INDX blocks of $INDEX_ALLOCATION, read through RunParser. Blocks
 * are filtered by the index $BITMAP and repaired by SectorReader.fixup first. Both paths end in
 * one entry walk that skips DOS-namespace names and feeds Results.
 */
package app.fs;

import app.io.ByteSource;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Collects the record numbers of a folder's index entries.
 */
public class RecordScanner {
    /** Collects the entries of $INDEX_ROOT from the first one at firstEntryOffset. */
    public void collectChain(int firstEntryOffset, ByteBuffer mftRecord, Results results) {
        // Only the buffer's limit bounds this walk, so it relies on the last-entry flag to stop
        // inside the root's entries.
        collect(firstEntryOffset, mftRecord.limit(), mftRecord, results);
    }

    /** Collects the entries of every INDX block in use of the record's $INDEX_ALLOCATION. */
    public void collectRecords(ByteSource source, VolumeHeader header, ByteBuffer mftRecord, Results results) throws IOException {
        Record allocation = Record.parseRecord(0xA0, mftRecord);
        if (allocation == null || allocation.flag != 1) {
            return;
        }
        List runs = new RunParser().parseRuns(new EntryChain(), 0xA0, mftRecord);
        byte[] bitmap = readBitmap(source, header, mftRecord);
        int blockSize = header.getIndexBlockSize();
        // The block count is the real size over the block size, e.g. 8192 / 4096 gives blocks 0
        // and 1; a partial last block is not read.
        for (long block = 0; block < allocation.data.size / blockSize; block++) {
            // Blocks cleared in $BITMAP are free and may hold stale entries.
            if (bitmap != null && (block / 8 >= bitmap.length || (bitmap[(int) (block / 8)] & (1 << (block % 8))) == 0)) {
                continue;
            }
            ByteBuffer indx = ByteBuffer.allocate(blockSize).order(ByteOrder.LITTLE_ENDIAN);
            RunParser.read(source, header, runs, block * blockSize, indx);
            if (indx.getInt(0) != 0x58444E49) {
                continue;
            }
            // The fixup must come first, since each 512-byte stride still ends in the update
            // sequence number instead of its real bytes.
            SectorReader.fixup(indx, 0, blockSize);
            // The node header at 0x18 gives the first entry and the end of the entries.
            collect(0x18 + indx.getInt(0x18), Math.min(blockSize, 0x18 + indx.getInt(0x1C)), indx, results);
        }
    }

    /** Walks index entries from pos: {file reference u64, length u16, key length u16, flags u16, key}. */
    private void collect(int pos, int end, ByteBuffer buffer, Results results) {
        // pos + 0x10 <= end keeps the fixed entry header inside the range.
        while (pos >= 0 && pos + 0x10 <= end) {
            int length = buffer.getShort(pos + 0x08) & 0xFFFF;
            int keyLength = buffer.getShort(pos + 0x0A) & 0xFFFF;
            int flags = buffer.getShort(pos + 0x0C) & 0xFFFF;
            // The last entry carries no key.
            if ((flags & 0x02) != 0 || length < 0x10) {
                return;
            }
            // The key is a $FILE_NAME; namespace 2 is the 8.3 twin of a long name.
            if (keyLength > 0x41 && pos + 0x10 + 0x41 < end && buffer.get(pos + 0x10 + 0x41) != 2) {
                // The low 48 bits of the file reference are the record number; the top 16, its
                // sequence number, are dropped.
                results.add(buffer.getLong(pos) & 0xFFFFFFFFFFFFL);
            }
            pos += length;
        }
    }

    /** Returns the $BITMAP of the index blocks, or null when the record does not hold it. */
    private byte[] readBitmap(ByteSource source, VolumeHeader header, ByteBuffer mftRecord) throws IOException {
        Record record = Record.parseRecord(0xB0, mftRecord);
        if (record == null) {
            return null;
        }
        if (record.flag == 0) {
            byte[] bitmap = new byte[(int) record.attr.valueLength];
            for (int i = 0; i < bitmap.length; i++) {
                bitmap[i] = mftRecord.get(record.offset + record.attr.valueOffset + i);
            }
            return bitmap;
        }
        ByteBuffer bitmap = ByteBuffer.allocate((int) record.data.size);
        RunParser.read(source, header, new RunParser().parseRuns(new EntryChain(), 0xB0, mftRecord), 0, bitmap);
        return bitmap.array();
    }
}
