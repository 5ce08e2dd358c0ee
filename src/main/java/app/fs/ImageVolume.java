/*
 * Opens a disk image as an NTFS volume. The first 512 bytes are parsed into a VolumeHeader, and
 * the root FolderEntry, which reads its children at once, is built only when that header is valid.
 * Size queries are derived from the header's sector fields.
 */
package app.fs;

import app.io.ByteSource;
import app.vfs.FsNode;
import app.vfs.Volume;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageVolume implements Volume {
    /** Volume metadata. */
    private VolumeHeader header;
    /** Root folder node. */
    private FolderEntry root;

    /** Private constructor for volume. */
    private ImageVolume(ByteSource in) throws IOException {
        // Allocate header buffer.
        ByteBuffer buffer = ByteBuffer.allocate(512);
        // Read boot sector.
        in.read(0x0000, buffer);
        // Parse volume header.
        header = VolumeHeader.parse(buffer);
        // Load root when valid.
        root = (header.isValid()) ? FolderEntry.open(in, header) : null;
    }

    /** Opens an image volume. */
    public static ImageVolume open(ByteSource source) throws IOException {
        return new ImageVolume(source);
    }

    /** Returns the root node. */
    @Override
    public FsNode getRoot() {
        // null when the header was not valid at open time.
        return root;
    }

    /** Returns total size in bytes. */
    @Override
    public long getTotalSize() {
        return header.getTotalSectors() * header.getBytesPerSector();
    }

    /** Returns true if locked. */
    @Override
    public boolean isLocked() {
        return false;
    }

    /** Returns true if valid. */
    @Override
    public boolean isValid() {
        return header.isValid();
    }

    /** Returns the cluster size. */
    @Override
    public int getClusterSize() {
        // Bytes per cluster; for example, 8 sectors of 512 bytes give 4096.
        return header.getSectorsPerCluster() * header.getBytesPerSector();
    }

    /** Returns true: this is NTFS. */
    @Override
    public boolean isNtfs() {
        return true;
    }

    /** Returns false: this is NTFS. */
    @Override
    public boolean isExfat() {
        return false;
    }
}
