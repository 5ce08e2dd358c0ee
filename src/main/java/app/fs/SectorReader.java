/*
 * Reads MFT records by number: it finds record 0 at the boot sector's $MFT start cluster, decodes
 * its data runs, and reads the wanted record through them before undoing the update sequence.
 * fixup also serves RecordScanner for INDX blocks.
 */
package app.fs;

import app.io.ByteSource;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Reads MFT records by number through the runs of $MFT itself.
 */
public class SectorReader {
    /** Volume bytes. */
    private final ByteSource source;
    /** Volume metadata. */
    private final VolumeHeader header;

    /** Constructs the reader. */
    public SectorReader(ByteSource source, VolumeHeader header) {
        this.source = source;
        this.header = header;
    }

    /** Reads MFT record number mftRecordNo into dst (position to limit) and applies its fixups. */
    public void readRecord(long mftRecordNo, ByteBuffer dst) throws IOException {
        int base = dst.position();
        ByteBuffer part = dst.duplicate();
        // Record 67 with 1024-byte records starts 68608 bytes into $MFT's data; the runs are read
        // again from record 0 on every call.
        RunParser.read(source, header, runs(), mftRecordNo * header.getMftRecordSize(), part);
        fixup(dst, base, dst.limit() - base);
    }

    /** Loads the runs of $MFT from record 0, which lies at the $MFT start cluster. */
    private List runs() throws IOException {
        ByteBuffer record = ByteBuffer.allocate(header.getMftRecordSize());
        source.read(header.getMftStart() * header.getSectorsPerCluster() * header.getBytesPerSector(), record);
        // fixup reads single bytes, so it works before the byte order is set; it must precede
        // parseRuns, as stride ends may fall inside the mapping pairs.
        fixup(record, 0, record.capacity());
        record.order(ByteOrder.LITTLE_ENDIAN);
        List mftRuns = new RunParser().parseRuns(new EntryChain(), 0x80, record);
        if (mftRuns.isEmpty()) {
            throw new IOException("$MFT has no data runs");
        }
        return mftRuns;
    }

    /**
     * Applies the update sequence of a multi-sector record (MFT record or INDX block) of length bytes at base:
     * the last two bytes of each 512-byte stride get back the saved bytes.
     */
    static void fixup(ByteBuffer buffer, int base, int length) {
        int usaOffset = u16(buffer, base + 0x04);
        int usaCount = u16(buffer, base + 0x06);
        if (usaCount == 0) {
            return;
        }
        // Entry 0 of the array is the sequence number itself and entry i belongs to stride i, e.g.
        // a 1024-byte record with count 3 restores bytes 510-511 and 1022-1023.
        for (int i = 1; i < usaCount && i * 512 <= length; i++) {
            int end = base + i * 512 - 2;
            int usa = base + usaOffset;
            buffer.put(end, buffer.get(usa + 2 * i));
            buffer.put(end + 1, buffer.get(usa + 2 * i + 1));
        }
    }

    /** Reads an unsigned little-endian 16-bit value. */
    private static int u16(ByteBuffer buffer, int pos) {
        return (buffer.get(pos) & 0xFF) | (buffer.get(pos + 1) & 0xFF) << 8;
    }
}
