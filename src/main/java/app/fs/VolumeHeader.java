/*
 * Decodes the boot sector fields the readers need: sector and cluster sizes, volume length, the
 * $MFT start cluster, and the MFT record and index block sizes. parse fills every field even when
 * the signature check fails, leaving callers to test isValid.
 */
package app.fs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fields of the NTFS boot sector.
 */
public class VolumeHeader {
    /** True when the OEM id and the boot signature are NTFS's. */
    private boolean valid;
    /** Bytes per sector. */
    private int bytesPerSector;
    /** Sectors per cluster. */
    private int sectorsPerCluster;
    /** Sectors in the volume. */
    private long totalSectors;
    /** First cluster of $MFT. */
    private long mftStart;
    /** Bytes per MFT record. */
    private int mftRecordSize;
    /** Bytes per index block. */
    private int indexBlockSize;

    /** Parses a boot sector. */
    public static VolumeHeader parse(ByteBuffer buffer) {
        // The boot sector is little-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        VolumeHeader header = new VolumeHeader();
        // Check the OEM id "NTFS    " and the 0xAA55 signature.
        byte[] oem = new byte[8];
        for (int i = 0; i < oem.length; i++) {
            oem[i] = buffer.get(0x03 + i);
        }
        header.valid = new String(oem, java.nio.charset.StandardCharsets.US_ASCII).equals("NTFS    ")
                && (buffer.getShort(0x1FE) & 0xFFFF) == 0xAA55;
        // Read unsigned from 0x0B, with no check against zero.
        header.bytesPerSector = buffer.getShort(0x0B) & 0xFFFF;
        // Values above 128 give the count as a negative power of two.
        int spc = buffer.get(0x0D) & 0xFF;
        // E.g. 0xF4 reads as 244, and 1 << (256 - 244) gives 4096 sectors.
        header.sectorsPerCluster = spc > 128 ? 1 << (256 - spc) : spc;
        // Total sectors and $MFT's start cluster are read as signed 64-bit values.
        header.totalSectors = buffer.getLong(0x28);
        header.mftStart = buffer.getLong(0x30);
        // The cluster size must be known before sizeOf, since positive sizes count clusters.
        int clusterSize = header.sectorsPerCluster * header.bytesPerSector;
        header.mftRecordSize = sizeOf(buffer.get(0x40), clusterSize);
        header.indexBlockSize = sizeOf(buffer.get(0x44), clusterSize);
        return header;
    }

    /** Decodes a record size: clusters when positive, 2^-v bytes when negative. */
    private static int sizeOf(byte value, int clusterSize) {
        // The byte is signed: 0xF6 is -10, giving 1 << 10 = 1024 bytes; 1 with 4096-byte clusters
        // gives 4096.
        return value < 0 ? 1 << -value : value * clusterSize;
    }

    /** Returns true for an NTFS boot sector. */
    public boolean isValid() {
        return valid;
    }

    /** Returns bytes per sector. */
    public int getBytesPerSector() {
        return bytesPerSector;
    }

    /** Returns sectors per cluster. */
    public int getSectorsPerCluster() {
        return sectorsPerCluster;
    }

    /** Returns the number of sectors in the volume. */
    public long getTotalSectors() {
        return totalSectors;
    }

    /** Returns the first cluster of $MFT. */
    public long getMftStart() {
        return mftStart;
    }

    /** Returns bytes per MFT record. */
    public int getMftRecordSize() {
        return mftRecordSize;
    }

    /** Returns bytes per index block. */
    public int getIndexBlockSize() {
        return indexBlockSize;
    }
}
