/*
 * Builds disk images holding one partition taken from a gzipped exFAT or FAT32 image and attaches
 * each as a USB stick. The files on them are then read through UsbVolume, Partition, Volume and
 * FsNode, and listings, names and bytes are checked against patterns the tests recompute. attach
 * is the shared entry point: it writes the image, attaches it, expects exactly one device and
 * initialises it, and closeDrive undoes all of that after each test. The second test serves a
 * FAT32 file over loopback through AcceptLoop, first as one fixed file, then from a list looked up
 * by request path. Each raw reply is read until the server closes the connection.
 */
package filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.server.AcceptLoop;
import app.vfs.FsNode;
import app.vfs.Volume;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usb.DriveImage;
import usb.UsbHost;
import usb.UsbVolume;

/**
 * Drives made in the test: an MBR written here, then a partition from exfat.img.gz
 * (make-exfat-image.sh) or fat32.img.gz (make-fat32-image.sh), read through UsbVolume,
 * Partition, the volume and its nodes; the HTTP server streams a FAT file.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbDriveTest {
    /**
     * Kept in fields so closeDrive can release them even when an assertion fails midway through a
     * test.
     */
    private UsbVolume drive;
    private File image;

    @After
    public void closeDrive() {
        if (drive != null) {
            drive.close();
        }
        if (image != null) {
            image.delete();
        }
        // Cleared so the next test starts without the property set.
        System.clearProperty("usbotg.image");
    }

    /** Writes a drive image (see DriveImage.write) and attaches a stick that UsbManager lists and reads it. */
    private UsbVolume attach(Object... partitions) throws Exception {
        // The arguments are passed to DriveImage.write unchanged, in the order it expects them.
        image = DriveImage.write(partitions);
        UsbHost.attach(image.getPath(), true);
        Context context = RuntimeEnvironment.getApplication();
        UsbVolume[] devices = UsbVolume.getDevices(context);
        // Any number of devices other than one fails the test before init is tried.
        assertEquals(1, devices.length);
        drive = devices[0];
        // init must succeed before getPartitions is used.
        assertTrue(drive.init());
        return drive;
    }

    private static Volume volume(UsbVolume drive, int index) {
        // The cast requires the listed entry to be a Partition; index 0 is the only partition
        // these images hold.
        return ((Partition) drive.getPartitions().get(index)).getVolume();
    }

    private static List names(Object[] nodes) {
        List names = new ArrayList();
        for (Object node : nodes) {
            names.add(((FsNode) node).getName());
        }
        return names;
    }

    private static byte[] read(FsNode file, long offset, int length) throws Exception {
        // prepareRuns is always called before readAt by this helper.
        file.prepareRuns();
        ByteBuffer buffer = ByteBuffer.allocate(length);
        file.readAt(offset, buffer);
        // The whole backing array is returned, so any bytes readAt left unfilled stay zero and
        // fail the comparisons.
        return buffer.array();
    }

    /**
     * Recomputes the track's contents: the byte at file offset i is (i * 7) % 251, for offsets
     * from inclusive to to exclusive; e.g. track(100, 6100)[0] is 700 % 251 = 198.
     */
    private static byte[] track(int from, int to) {
        byte[] bytes = new byte[to - from];
        for (int i = from; i < to; i++) {
            bytes[i - from] = (byte) ((i * 7) % 251);
        }
        return bytes;
    }

    @Test
    public void exfatPartitionListsFoldersAndReadsFiles() throws Exception {
        Volume volume = volume(attach(0x07, 2048, DriveImage.resource("/filesystem/exfat.img.gz")), 0);
        // isExfat confirms the partition was recognised as exFAT before anything is read.
        assertTrue(volume.isExfat());

        FsNode root = volume.getRoot();
        FsNode[] children = root.listChildren();
        // The label, allocation bitmap and upcase table entries are no files
        assertEquals(Arrays.asList("Music", "big.bin", "notes.txt"), names(children));
        assertEquals("hello exfat\n", new String(read(children[2], 0, 12), StandardCharsets.US_ASCII));
        // big.bin is one run of ten clusters (NoFatChain)
        byte[] big = new byte[4000];
        for (int i = 0; i < big.length; i++) {
            // The file byte at offset k is k % 253, so this buffer starts at (700 + 0) % 253 =
            // 194, matching a read from offset 700.
            big[i] = (byte) ((700 + i) % 253);
        }
        // The read starts 700 bytes in, so the right cluster must be found from the run alone.
        assertArrayEquals(big, read(children[1], 700, 4000));

        FsNode[] music = children[0].listChildren();
        assertEquals(Arrays.asList("Deep", "Track One.mp3"), names(music));
        // getAudioFiles leaves out the "Deep" folder and keeps only the .mp3.
        assertEquals(Arrays.asList("Track One.mp3"), names(children[0].getAudioFiles().toArray()));
        // Track One.mp3 is a FAT chain of six clusters in three pieces
        assertEquals(3000, music[1].getSize());
        // All 3000 bytes are read, crossing every piece of the chain, so a wrong link shows up as
        // a wrong byte.
        assertArrayEquals(track(0, 3000), read(music[1], 0, 3000));

        // A name of three file name entries
        FsNode deep = music[0];
        String photo = "\u00c9t\u00e9 \u00e0 Z\u00fcrich, photo \u21161.jpg";
        assertEquals(Arrays.asList(photo), names(deep.listChildren()));
        assertEquals(Arrays.asList(photo), names(deep.getImageFiles().toArray()));
        // The photo's content is "JPEG" repeated, read back as 40 ASCII bytes.
        assertEquals("JPEG".repeat(10), new String(read(deep.listChildren()[0], 0, 40), StandardCharsets.US_ASCII));
    }

    /** Sends one request and returns all the server wrote before it closed the connection. */
    private static String get(ServerSocket server, String request) throws Exception {
        try (Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // transferTo reads to end of stream, so it returns only once the server closes the
            // connection; a server that kept it open would hang the test here.
            socket.getInputStream().transferTo(reply);
            // ISO-8859-1 maps each byte to one char, so the reply compares byte for byte with
            // body.
            return reply.toString(StandardCharsets.ISO_8859_1.name());
        }
    }

    private static String body(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void serverStreamsAFileWholeByRangeAndByName() throws Exception {
        // The first child of the FAT32 root is the music folder, and its first child is the
        // 12000-byte track.
        FsNode musicFolder = volume(attach(0x0C, 2048, DriveImage.resource("/filesystem/fat32.img.gz")), 0).getRoot().listChildren()[0];
        FsNode track = musicFolder.listChildren()[0];
        // The runs are prepared once, before the server starts reading the file.
        track.prepareRuns();

        // Port 0 lets the system pick a free port on the loopback address.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // One file is given, with no list and list mode off.
        AcceptLoop loop = new AcceptLoop(server, track, 512, null, false);
        loop.start();
        String reply = get(server, "GET /Track%20One.mp3 HTTP/1.1\r\nHost: localhost\r\n\r\n");
        assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(reply.contains("Content-Length: 12000\r\nContent-Type: audio/mpeg\r\n"));
        // The body is all 12000 bytes, following the blank line that ends the headers.
        assertTrue(reply.endsWith("\r\n\r\n" + body(track(0, 12000))));
        // Range as the last header
        reply = get(server, "GET /Track%20One.mp3 HTTP/1.1\r\nHost: localhost\r\nRange: bytes=100-6099\r\n\r\n");
        assertTrue(reply.startsWith("HTTP/1.1 206 Partial Content\r\n"));
        // bytes=100-6099 is inclusive at both ends, so 6099 - 100 + 1 = 6000 bytes are sent.
        assertTrue(reply.contains("Content-Length: 6000\r\nContent-Range: bytes 100-6099/12000\r\n"));
        assertTrue(reply.endsWith("\r\n\r\n" + body(track(100, 6100))));
        reply = get(server, "HEAD /Track%20One.mp3 HTTP/1.1\r\nHost: localhost\r\n\r\n");
        // HEAD gets the same status and headers but no body, so the reply ends at the blank line.
        assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.endsWith("Connection: close\r\n\r\n"));
        loop.closeServer();
        // join waits up to 5 s, so the accept loop must end on its own after closeServer.
        loop.join(5000);
        assertFalse(loop.isAlive());

        // List mode finds the file by name; an unknown name gets no answer
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // List mode: the loop gets the folder's audio files and picks one by the decoded request
        // path.
        loop = new AcceptLoop(server, null, 512, musicFolder.getAudioFiles(), true);
        loop.start();
        // An open range from 11990 runs to the last byte, 11999, which is the final 10 of the
        // 12000 bytes.
        reply = get(server, "GET /Track%20One.mp3 HTTP/1.1\r\nRange: bytes=11990-\r\n\r\n");
        assertTrue(reply.contains("Content-Range: bytes 11990-11999/12000\r\n"));
        assertTrue(reply.endsWith("\r\n\r\n" + body(track(11990, 12000))));
        // An unknown name gets the connection closed with no bytes written.
        assertEquals("", get(server, "GET /Track%20Two.mp3 HTTP/1.1\r\nHost: localhost\r\n\r\n"));
        loop.closeServer();
    }
}
