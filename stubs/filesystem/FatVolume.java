// Part of the stand-in for the USB mass-storage library (see usb.UsbVolume): a FAT volume, handed
// on to the served fat32-lib.
package filesystem;

import app.vfs.FsNode;
import app.vfs.Volume;

import de.waldheinz.fs.fat.FatFileSystem;

import java.nio.ByteBuffer;

/** A FAT12/16/32 volume read by fat32-lib. */
public class FatVolume implements Volume {
    private final FatNode root;
    private final long totalSize;
    private final int clusterSize;

    public FatVolume(FatFileSystem fileSystem, ByteBuffer bootSector) {
        root = new FatNode(null, fileSystem.getRoot());
        // Bytes per sector at 0x0B, sectors per cluster at 0x0D, sector count at 0x13 or, when
        // that is 0, at 0x20
        int bytesPerSector = bootSector.getShort(0x0B) & 0xFFFF;
        long sectors = bootSector.getShort(0x13) & 0xFFFF;
        if (sectors == 0) {
            sectors = bootSector.getInt(0x20) & 0xFFFFFFFFL;
        }
        totalSize = sectors * bytesPerSector;
        clusterSize = (bootSector.get(0x0D) & 0xFF) * bytesPerSector;
    }

    @Override
    public FsNode getRoot() {
        return root;
    }

    @Override
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public int getClusterSize() {
        return clusterSize;
    }

    @Override
    public boolean isNtfs() {
        return false;
    }

    @Override
    public boolean isExfat() {
        return false;
    }
}
