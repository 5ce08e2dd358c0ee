/*
 * Turns an attribute's mapping pairs into Run objects and uses them to read the attribute from the
 * volume. parseRuns decodes the pairs, map turns an attribute byte offset into a volume byte
 * offset by summing the signed start deltas, and read copies piece by piece through ByteSource.
 */
package app.fs;

import app.io.ByteSource;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the data runs (mapping pairs) of a non-resident attribute.
 */
public class RunParser {
    /** Returns the runs of the first attribute of a type in the record; empty when it is missing or resident. */
    public List parseRuns(EntryChain chain, int attrType, ByteBuffer buffer) {
        List result = new ArrayList();
        Record record = Record.parseRecord(attrType, buffer);
        if (record == null || record.flag != 1) {
            return result;
        }
        // The pairs start at the u16 offset at 0x20 of the non-resident header and run at most to
        // the attribute's end.
        int pos = record.offset + (buffer.getShort(record.offset + 0x20) & 0xFFFF);
        int end = record.offset + record.length;
        // Each pair: a header byte (low nibble: length bytes, high nibble: offset bytes), then both fields.
        while (pos < end) {
            int head = buffer.get(pos) & 0xFF;
            int lengthBytes = head & 0x0F;
            int offsetBytes = head >> 4;
            // A zero header byte ends the list, and a pair that would cross the attribute's end is
            // dropped; e.g. head 0x31 takes 1 length byte and 3 offset bytes.
            if (head == 0 || pos + 1 + lengthBytes + offsetBytes > end) {
                break;
            }
            Run run = new Run();
            run.length = number(buffer, pos + 1, lengthBytes, false);
            // No offset bytes: a sparse run, which leaves the running cluster as it is.
            run.start = number(buffer, pos + 1 + lengthBytes, offsetBytes, true);
            result.add(run);
            pos += 1 + lengthBytes + offsetBytes;
        }
        return result;
    }

    /** Reads a little-endian number of n bytes, sign-extended when signed. */
    private static long number(ByteBuffer buffer, int pos, int n, boolean signed) {
        long value = 0;
        for (int i = n - 1; i >= 0; i--) {
            value = (value << 8) | (buffer.get(pos + i) & 0xFF);
        }
        // One byte 0xF0 first reads as 240, then ORing -1L << 8 makes it -16; n = 0 gives 0, and n
        // = 8 already fills the long.
        if (signed && n > 0 && n < 8 && (buffer.get(pos + n - 1) & 0x80) != 0) {
            value |= -1L << (8 * n);
        }
        return value;
    }

    /** Returns the volume byte offset of byte vbo of an attribute, or -1 when the runs do not reach it. */
    static long map(List runs, long vbo, long clusterSize) {
        long vcn = vbo / clusterSize;
        long lcn = 0;
        for (int i = 0; i < runs.size(); i++) {
            Run run = (Run) runs.get(i);
            lcn += run.start;
            // E.g. runs {4 clusters, start 100} and {2, start -30}, cluster 4096, vbo 5 * 4096 +
            // 10: vcn 5 passes the first run leaving 1, lcn becomes 70, result 71 * 4096 + 10.
            if (vcn < run.length) {
                return (lcn + vcn) * clusterSize + vbo % clusterSize;
            }
            vcn -= run.length;
        }
        return -1;
    }

    /** Fills dst from its position to its limit with the attribute's bytes from vbo on. */
    static void read(ByteSource source, VolumeHeader header, List runs, long vbo, ByteBuffer dst) throws IOException {
        long clusterSize = (long) header.getSectorsPerCluster() * header.getBytesPerSector();
        for (int pos = dst.position(); pos < dst.limit(); ) {
            long disk = map(runs, vbo, clusterSize);
            if (disk < 0) {
                throw new IOException("Byte " + vbo + " lies past the attribute's runs");
            }
            // Read up to the end of the cluster, whose successor may lie elsewhere.
            int n = (int) Math.min(dst.limit() - pos, clusterSize - vbo % clusterSize);
            // A duplicate narrowed to this piece lets the source fill it while dst's own position
            // and limit stay as they were.
            ByteBuffer part = dst.duplicate();
            part.limit(pos + n);
            part.position(pos);
            source.read(disk, part);
            pos += n;
            vbo += n;
        }
    }
}
