/*
 * Checks MediaUtils' pure helpers against fixed inputs: extension tests by file kind, byte-size
 * and duration strings, whole-second percentage arithmetic and a byte-sequence search. Around
 * every test the default locale is pinned to US and then restored, so the formatted sizes do not
 * depend on the machine running them.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MediaUtilsTest {
    private Locale saved;

    @Before
    public void useUsLocale() {
        saved = Locale.getDefault();
        // The expected size strings use a dot as the decimal separator, and fixing the locale
        // keeps that independent of the host's default.
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void extensionsAreMatchedAfterTheLastDotIgnoringCase() {
        // Only the text after the last dot counts, in any case: "Photo.Backup.JPG" matches through
        // "JPG", while a bare "jpg" has no dot and "song.mp3.txt" ends in "txt".
        assertTrue(MediaUtils.isImageFile("Photo.Backup.JPG"));
        assertFalse(MediaUtils.isImageFile("jpg"));
        assertTrue(MediaUtils.isAudioFile("song.flac"));
        assertFalse(MediaUtils.isAudioFile("song.mp3.txt"));
        assertTrue(MediaUtils.isVideoFile("clip.avi"));
        assertFalse(MediaUtils.isRemuxableFile("clip.avi"));
        assertTrue(MediaUtils.isRemuxableFile("clip.MKV"));
    }

    @Test
    public void fileSizesUseTheLargestPowerOf1024() {
        // 1023 is under 1024, so it stays in whole bytes; 1536 / 1024 = 1.5 gives "1.5 KB"; the GB
        // case is a long product, because 2 * 1024^3 = 2^31 would overflow an int.
        assertEquals("1023 B", MediaUtils.formatFileSize(1023));
        assertEquals("1.0 KB", MediaUtils.formatFileSize(1024));
        assertEquals("1.5 KB", MediaUtils.formatFileSize(1536));
        assertEquals("2.0 GB", MediaUtils.formatFileSize(2L * 1024 * 1024 * 1024));
    }

    @Test
    public void durationsShowHoursOnlyWhenThereAreAny() {
        assertEquals("00:05", MediaUtils.formatDuration(5000));
        assertEquals("01:05", MediaUtils.formatDuration(65000));
        assertEquals("1:02:05", MediaUtils.formatDuration(3725000));
    }

    @Test
    public void percentagesWorkInWholeSeconds() {
        // Both values drop to whole seconds first: 90 * 100 / 181 = 49.7, kept as 49; 181999 ms is
        // 181 s, so 100; 12345 ms is 12 s, and half of it is 6 s = 6000; 999 ms is 0 s, so 0.
        assertEquals(49, MediaUtils.percentOf(90500, 181000));
        assertEquals(100, MediaUtils.percentOf(181999, 181000));
        assertEquals(6000, MediaUtils.scalePercent(50, 12345));
        assertEquals(0, MediaUtils.scalePercent(50, 999));
    }

    @Test
    public void indexOfBytesFindsTheFirstMatchAfterAPartialOne() {
        // In "aaab", a match attempt at index 0 fails on the third byte, and the search must
        // restart at 1 rather than skip past the partial match.
        assertEquals(1, MediaUtils.indexOfBytes(bytes("aaab"), bytes("aab")));
        assertEquals(4, MediaUtils.indexOfBytes(bytes("GET \r\n\r\n"), bytes("\r\n\r\n")));
        assertEquals(-1, MediaUtils.indexOfBytes(bytes("abab"), bytes("abb")));
        // An empty haystack gives -1 rather than an exception.
        assertEquals(-1, MediaUtils.indexOfBytes(new byte[0], bytes("a")));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
