// Stand-in for the USB mass-storage driver (bulk-only transport, SCSI block commands), which no
// served package provides. A device is one that Android's UsbManager lists with a mass-storage
// interface. Its blocks are read from the disk image named by the system property usbotg.image
// rather than through SCSI READ(10) over the bulk endpoints. The MBR partition table of that image
// is read for real; an image that starts with a boot sector is one partition.
package usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import filesystem.Partition;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class UsbVolume {
    /** Bytes per logical block, as a USB drive reports it. */
    public static final int BLOCK_SIZE = 512;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private final List partitions = new ArrayList();
    private RandomAccessFile image;

    private UsbVolume(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    /** Lists the attached devices that have a mass-storage (SCSI, bulk-only) interface. */
    public static UsbVolume[] getDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ArrayList devices = new ArrayList();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
                        && usbInterface.getInterfaceSubclass() == 6 && usbInterface.getInterfaceProtocol() == 80) {
                    devices.add(new UsbVolume(usbManager, device));
                    break;
                }
            }
        }
        return (UsbVolume[]) devices.toArray(new UsbVolume[0]);
    }

    /** Opens the drive and reads its partitions; false when it cannot be used. */
    public boolean init() throws IOException {
        String path = System.getProperty("usbotg.image");
        if (!usbManager.hasPermission(usbDevice) || path == null || !new File(path).isFile()) {
            return false;
        }
        image = new RandomAccessFile(path, "r");
        partitions.clear();
        ByteBuffer sector = ByteBuffer.allocate(BLOCK_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        readBlocks(0, sector);
        if (Partition.typeOf(sector) != Partition.UNKNOWN) {
            addPartition(0, image.length() / BLOCK_SIZE);
        } else if (sector.getShort(510) == (short) 0xAA55) {
            // Four primary entries: type at +4, first block at +8, block count at +12
            for (int entry = 446; entry < 510; entry += 16) {
                long count = sector.getInt(entry + 12) & 0xFFFFFFFFL;
                if (sector.get(entry + 4) != 0 && count != 0) {
                    addPartition(sector.getInt(entry + 8) & 0xFFFFFFFFL, count);
                }
            }
        }
        return true;
    }

    private void addPartition(long firstBlock, long blockCount) throws IOException {
        Partition partition = Partition.open(this, firstBlock, blockCount);
        if (partition != null) {
            partitions.add(partition);
        }
    }

    /** Fills dst, a heap buffer, from its position to its limit with whole blocks from the given block on. */
    public synchronized void readBlocks(long block, ByteBuffer dst) throws IOException {
        // Through the file rather than its channel: an interrupt of the reading thread (a cancelled
        // copy) closes a channel, and the drive with it
        image.seek(block * BLOCK_SIZE);
        image.readFully(dst.array(), dst.arrayOffset() + dst.position(), dst.remaining());
        dst.position(dst.limit());
    }

    public List getPartitions() {
        return partitions;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void close() {
        try {
            if (image != null) {
                image.close();
            }
        } catch (IOException e) {}
        image = null;
    }
}
