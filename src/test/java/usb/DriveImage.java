/*
 * Makes drive images for the USB tests: resource unpacks a gzipped classpath image, and write
 * places such images at given blocks of a temporary file behind an MBR that lists them.
 */
package usb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

/** Disk images for the USB stand-in, made in tests from the gzipped partition images. */
public final class DriveImage {
    private DriveImage() {
    }

    /** A gzipped test resource, unpacked. */
    public static byte[] resource(String name) throws IOException {
        // A missing resource gives a null stream, which the GZIPInputStream constructor rejects
        // with a NullPointerException.
        try (InputStream in = new GZIPInputStream(DriveImage.class.getResourceAsStream(name))) {
            return in.readAllBytes();
        }
    }

    /**
     * Writes a temporary drive image holding {type, first block, bytes} per partition, with an
     * MBR listing them.
     */
    public static File write(Object... partitions) throws IOException {
        File image = File.createTempFile("usb", ".img");
        try (RandomAccessFile out = new RandomAccessFile(image, "rw")) {
            ByteBuffer table = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < partitions.length; i += 3) {
                byte[] bytes = (byte[]) partitions[i + 2];
                // The third triple (i = 6) fills 478 to 493, so four entries fit before the
                // signature at 510.
                int entry = 446 + 16 * (i / 3);
                table.put(entry + 4, (byte) (int) (Integer) partitions[i]);
                table.putInt(entry + 8, (Integer) partitions[i + 1]);
                // Only whole blocks are counted, so 1000 bytes give a count of 1.
                table.putInt(entry + 12, bytes.length / 512);
                out.seek(512L * (Integer) partitions[i + 1]);
                out.write(bytes);
            }
            table.putShort(510, (short) 0xAA55);
            // The table is written last, so block 0 holds it even if a partition starts there.
            out.seek(0);
            out.write(table.array());
        }
        return image;
    }
}
