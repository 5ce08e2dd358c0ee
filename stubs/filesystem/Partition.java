// Part of the stand-in for the USB mass-storage library (see usb.UsbVolume): one partition of the
// drive image, whose file system it tells from the boot sector.
package filesystem;

import app.fs.ImageVolume;
import app.io.ByteSource;
import app.vfs.Volume;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.ReadOnlyException;
import de.waldheinz.fs.fat.FatFileSystem;

import usb.UsbVolume;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One partition of a USB drive. Its file system is told from its boot sector: NTFS is read by
 * ImageVolume, FAT12/16/32 by fat32-lib, and exFAT by ExfatVolume. The partition is the byte
 * source of the first and the last and the block device of the second.
 */
public class Partition implements ByteSource, BlockDevice {
    public static final int UNKNOWN = 0, NTFS = 1, FAT = 2, EXFAT = 4;

    private final UsbVolume device;
    private final long firstBlock;
    private final long blockCount;
    private Volume volume;
    private boolean closed;

    private Partition(UsbVolume device, long firstBlock, long blockCount) {
        this.device = device;
        this.firstBlock = firstBlock;
        this.blockCount = blockCount;
    }

    /** Opens the partition's volume; null when its file system is none of those read here. */
    public static Partition open(UsbVolume device, long firstBlock, long blockCount) throws IOException {
        Partition partition = new Partition(device, firstBlock, blockCount);
        ByteBuffer bootSector = ByteBuffer.allocate(UsbVolume.BLOCK_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        partition.read(0, bootSector);
        switch (typeOf(bootSector)) {
            case NTFS:
                partition.volume = ImageVolume.open(partition);
                break;
            case FAT:
                partition.volume = new FatVolume(FatFileSystem.read(partition, true), bootSector);
                break;
            case EXFAT:
                partition.volume = new ExfatVolume(partition, bootSector);
                break;
            default:
                return null;
        }
        return partition;
    }

    /** Tells the file system from a boot sector: the OEM name at 3, or the FAT type label. */
    public static int typeOf(ByteBuffer bootSector) {
        String oemName = text(bootSector, 3, 8);
        if (oemName.equals("NTFS    ")) {
            return NTFS;
        }
        if (oemName.equals("EXFAT   ")) {
            return EXFAT;
        }
        // FAT32 keeps its type label at 0x52, FAT12 and FAT16 at 0x36
        if (text(bootSector, 0x52, 5).equals("FAT32") || text(bootSector, 0x36, 3).equals("FAT")) {
            return FAT;
        }
        return UNKNOWN;
    }

    private static String text(ByteBuffer buffer, int offset, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = buffer.get(offset + i);
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public Volume getVolume() {
        return volume;
    }

    /** Fills dst from its position to its limit; bytes past the partition's end read as zeros. */
    @Override
    public void read(long byteOffset, ByteBuffer dst) throws IOException {
        long end = Math.min(byteOffset + dst.remaining(), getSize());
        if (byteOffset < end) {
            // The drive reads whole blocks: read those that hold the range and copy the range
            long first = byteOffset / UsbVolume.BLOCK_SIZE;
            long last = (end + UsbVolume.BLOCK_SIZE - 1) / UsbVolume.BLOCK_SIZE;
            ByteBuffer blocks = ByteBuffer.allocate((int) ((last - first) * UsbVolume.BLOCK_SIZE));
            device.readBlocks(firstBlock + first, blocks);
            dst.put(blocks.array(), (int) (byteOffset - first * UsbVolume.BLOCK_SIZE), (int) (end - byteOffset));
        }
        dst.put(new byte[dst.remaining()]);
    }

    @Override
    public long getSize() {
        return blockCount * UsbVolume.BLOCK_SIZE;
    }

    @Override
    public void write(long devOffset, ByteBuffer src) throws ReadOnlyException {
        throw new ReadOnlyException();
    }

    @Override
    public void flush() {
    }

    @Override
    public int getSectorSize() {
        return UsbVolume.BLOCK_SIZE;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
