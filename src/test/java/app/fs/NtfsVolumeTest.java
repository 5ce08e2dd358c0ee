/*
 * Runs the NTFS reader end to end on a small gzipped volume image from the test resources: listing
 * folders whose entries sit in the index root, in INDX blocks or behind an attribute list, reading
 * resident and non-resident data at several offsets, and parsing the boot sector. The image is
 * served by an in-memory ByteSource, and contents are checked against generated byte patterns.
 */
package app.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.io.ByteSource;
import app.vfs.FsNode;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import org.junit.Test;

/** Reads ntfs.img.gz, a 4 MiB volume made by mkntfs and ntfs-3g (make-ntfs-image.sh). */
public class NtfsVolumeTest {
    /** MFT record of the folder Streams, whose $ATTRIBUTE_LIST is non-resident (checked by the script). */
    private static final long STREAMS_RECORD = 67;

    /** The image's bytes; reads past the end give zeros. */
    private static ByteSource source(byte[] image) {
        return (offset, dst) -> {
            int from = (int) Math.min(offset, image.length);
            // The bytes that exist are copied and the rest zero-filled, so dst always ends at its
            // limit; e.g. 100 image bytes, offset 90 and 20 wanted give 10 image bytes and 10
            // zeros.
            dst.put(image, from, Math.min(dst.remaining(), image.length - from)).put(new byte[dst.remaining()]);
        };
    }

    private static byte[] image() throws IOException {
        try (InputStream in = new GZIPInputStream(NtfsVolumeTest.class.getResourceAsStream("ntfs.img.gz"))) {
            return in.readAllBytes();
        }
    }

    private static TreeMap<String, FsNode> list(FsNode folder) throws IOException {
        TreeMap<String, FsNode> byName = new TreeMap<>();
        for (FsNode node : folder.listChildren()) {
            // put returns the previous value, so a name listed twice fails here instead of quietly
            // collapsing in the map.
            assertNull("listed twice: " + node.getName(), byName.put(node.getName(), node));
        }
        return byName;
    }

    private static Set<String> names(List nodes) {
        Set<String> names = new HashSet<>();
        for (Object node : nodes) {
            names.add(((FsNode) node).getName());
        }
        return names;
    }

    private static byte[] pattern(int from, int length, boolean big) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int at = from + i;
            // Small files hold 'a' + at % 26, so byte 300 is 'o'; big ones hold at % 251 + at /
            // 65536, e.g. 223 at 70000. 251 divides no power of two, so bytes read from a wrong
            // sector or cluster differ.
            bytes[i] = (byte) (big ? at % 251 + at / 65536 : 'a' + at % 26);
        }
        return bytes;
    }

    /** Reads like the HTTP server: chunks of 40960 bytes from offset to the end. */
    private static byte[] readFrom(FsNode file, long offset) throws IOException {
        ByteBuffer all = ByteBuffer.allocate((int) (file.getSize() - offset));
        ByteBuffer chunk = ByteBuffer.allocate(40960);
        // Each chunk's limit is cut to what is left: 160000 bytes from offset 0 are three chunks
        // of 40960 and one of 37120; only chunk.limit() bytes from index 0 are copied out.
        for (long at = offset; at < file.getSize(); at += chunk.limit()) {
            chunk.clear().limit((int) Math.min(chunk.capacity(), file.getSize() - at));
            file.readAt(at, chunk);
            all.put(chunk.array(), 0, chunk.limit());
        }
        return all.array();
    }

    @Test
    public void listsFoldersAndReadsFilesOfAnNtfsVolume() throws IOException {
        ImageVolume volume = ImageVolume.open(source(image()));
        TreeMap<String, FsNode> root = list(volume.getRoot());
        // Long names only: no 8.3 twin (LONGPH~1.JPG) and no system file ($MFT, $Extend, ...).
        assertTrue(root.keySet().containsAll(Arrays.asList("Long Photo Name.jpg", "Many", "Music",
                "big.bin", "small.txt", "spacer", "tune.mp3")));
        assertFalse(root.containsKey("LONGPH~1.JPG"));
        assertTrue(root.keySet().stream().noneMatch(name -> name.startsWith("$") || name.equals(".")));
        assertTrue(root.get("Music").isDirectory() && !root.get("small.txt").isDirectory());
        // These lists come from the listChildren call made just above through list.
        assertEquals(Set.of("Long Photo Name.jpg"), names(volume.getRoot().getImageFiles()));
        assertEquals(Set.of("tune.mp3"), names(volume.getRoot().getAudioFiles()));

        FsNode music = root.get("Music");
        assertEquals(Set.of("cover.jpg", "notes.txt", "song.mp3", "track.flac"), list(music).keySet());
        assertEquals(Set.of("cover.jpg"), names(music.getImageFiles()));
        assertEquals(Set.of("song.mp3", "track.flac"), names(music.getAudioFiles()));
        // 40 long names do not fit in $INDEX_ROOT: most come from the folder's INDX blocks.
        Set<String> many = list(root.get("Many")).keySet();
        assertEquals(40, many.size());
        // Numbers 10 to 49 are exactly 40, so these are the first and last expected names.
        assertTrue(many.contains("entry number 10 with a rather long name.txt") && many.contains("entry number 49 with a rather long name.txt"));

        // Resident data, which crosses the record's first update-sequence stride.
        FsNode small = root.get("small.txt");
        assertEquals(600, small.getSize());
        small.prepareRuns();
        assertArrayEquals(pattern(0, 600, false), readFrom(small, 0));
        // Non-resident data in three runs, from several offsets, as the HTTP server reads it.
        FsNode big = root.get("big.bin");
        assertEquals(160000, big.getSize());
        big.prepareRuns();
        for (int offset : new int[] {0, 100, 20000, 20481, 123457}) {
            assertArrayEquals("from " + offset, pattern(offset, 160000 - offset, true), readFrom(big, offset));
        }
        // Short reads that start mid-file, apart from the 40960-byte steps used above.
        for (int offset : new int[] {30001, 40900}) {
            ByteBuffer few = ByteBuffer.allocate(300);
            big.readAt(offset, few);
            assertArrayEquals(pattern(offset, 300, true), few.array());
        }
    }

    @Test
    public void residentReadsStartAtTheOffsetAndStopAtTheBuffersEnd() throws IOException {
        FsNode small = list(ImageVolume.open(source(image())).getRoot()).get("small.txt");
        small.prepareRuns();
        ByteBuffer buffer = ByteBuffer.allocate(50);
        small.readAt(300, buffer);
        assertArrayEquals(pattern(300, 50, false), buffer.array());
        buffer.clear();
        // Only 10 of the 600 bytes lie past 590, so the read ends early at position 10 rather than
        // failing.
        small.readAt(590, buffer);
        assertEquals(10, buffer.position());
        assertArrayEquals(pattern(590, 10, false), Arrays.copyOf(buffer.array(), 10));
    }

    @Test
    public void volumeFiguresComeFromTheBootSector() throws IOException {
        ImageVolume volume = ImageVolume.open(source(image()));
        assertTrue(volume.isValid());
        // mkntfs leaves the last sector of the 4 MiB for the backup boot sector.
        assertEquals(4 * 1024 * 1024 - 512, volume.getTotalSize());
        // A volume that is not NTFS has no root.
        ImageVolume blank = ImageVolume.open(source(new byte[4096]));
        assertFalse(blank.isValid());
        assertNull(blank.getRoot());
    }

    @Test
    public void folderWithAnAttributeListIsListed() throws IOException {
        byte[] image = image();
        VolumeHeader header = VolumeHeader.parse(ByteBuffer.wrap(image));
        // The folder is built straight from its MFT record number instead of being found by
        // listing.
        FolderEntry streams = FolderEntry.create(EntryRecord.create("Streams", true, STREAMS_RECORD), source(image), header, null);
        Set<String> names = list(streams).keySet();
        // File numbers 10 to 39 are exactly 30 names.
        assertEquals(30, names.size());
        assertTrue(names.contains("file number 10 with a long name.txt") && names.contains("file number 39 with a long name.txt"));
    }
}
