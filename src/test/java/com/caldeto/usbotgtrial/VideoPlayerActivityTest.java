/*
 * Runs VideoPlayerActivity under Robolectric, started with the two kinds of intent the app sends.
 * Each test then reads the ExoPlayer behind the activity's StyledPlayerView to check three things:
 * the media item, the subtitle found beside the video, and the playback position saved in the
 * "MyVariables" preferences on close and restored on the next open. Each test builds an activity
 * with open or openLocal, inspects it through player and subtitle, and ends it with close, which
 * is the step that saves the position. A test that lowers SDK_INT relies on restoreSdk to put the
 * real level back afterwards.
 */
package com.caldeto.usbotgtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The API level at construction, captured before any test changes it.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        // SDK_INT is a static field, so a lowered value would otherwise stay in force for every
        // later test in the process.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static File write(File dir, String name) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Eight fixed bytes: the tests need files that exist under a given name, not playable
            // content.
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        return f;
    }

    /** A folder below the storage root, where the MediaStore's videos are. */
    private static File folder(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // mkdirs returns false when the folder already exists, so each folder name can be used
        // only once per test.
        assertTrue(dir.mkdirs());
        return dir;
    }

    /** Opens the video as MediaBrowserFragment does: its MediaStore URI, name and relative_path. */
    private ActivityController<VideoPlayerActivity> open(File video) {
        Intent i = new Intent("com.caldeto.usbotgtrial.VideoPlayerActivity");
        i.setPackage(app.getPackageName());
        i.putExtra("contentUri", Uri.parse("content://media/external_primary/video/media/7"));
        i.putExtra("pure_filename", video.getName());
        // Only the folder's own name is sent, e.g. "clips" for a video in the storage root's clips
        // folder.
        i.putExtra("relative_path", video.getParentFile().getName());
        return open(i);
    }

    /** Opens the video as LocalStorageFragment does below API 30: a file URI and its folder. */
    private ActivityController<VideoPlayerActivity> openLocal(File video) {
        Intent i = new Intent("com.caldeto.usbotgtrial.VideoPlayerActivity");
        i.setPackage(app.getPackageName());
        i.putExtra("contentUri", Uri.fromFile(video));
        i.putExtra("fromNetwork", false);
        i.putExtra("pure_filename", video.getName());
        // Unlike open, which names the file by a content URI plus relative_path, this gives the
        // full parent path for the activity to look in.
        i.putExtra("absolute_parent_dir_path", video.getParent());
        return open(i);
    }

    private ActivityController<VideoPlayerActivity> open(Intent i) {
        // Fails early if the manifest no longer maps this action to VideoPlayerActivity, since the
        // app starts the player by action.
        assertEquals(VideoPlayerActivity.class.getName(),
                app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup();
        // setup runs create through resume; idling the main looper then runs the work those steps
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static Player player(ActivityController<VideoPlayerActivity> c) {
        return ((StyledPlayerView) c.get().findViewById(R.id.player_view)).getPlayer();
    }

    private static MediaItem.SubtitleConfiguration subtitle(ActivityController<VideoPlayerActivity> c) {
        MediaItem.LocalConfiguration item = player(c).getCurrentMediaItem().localConfiguration;
        // Exactly one subtitle must be attached; none or several fails here.
        assertEquals(1, item.subtitleConfigurations.size());
        return item.subtitleConfigurations.get(0);
    }

    private SharedPreferences positions() {
        return app.getSharedPreferences("MyVariables", Context.MODE_PRIVATE);
    }

    private static void close(ActivityController<VideoPlayerActivity> c) {
        // Pausing and stopping before destroy runs the lifecycle steps in which the activity
        // stores its current position.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localVideoPlaysWithItsSubtitleAndResumesWhereItClosed() throws Exception {
        // At API 29 the activity is opened as LocalStorageFragment opens it, with file URIs.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        File dir = tmp.newFolder("Movies");
        File video = write(dir, "my movie.mp4");
        File srt = write(dir, "my movie.srt");

        ActivityController<VideoPlayerActivity> first = openLocal(video);
        assertEquals(Uri.fromFile(video), player(first).getCurrentMediaItem().localConfiguration.uri);
        MediaItem.SubtitleConfiguration sub = subtitle(first);
        assertEquals(Uri.fromFile(srt), sub.uri);
        assertEquals("application/x-subrip", sub.mimeType);
        // 1 is ExoPlayer's default selection flag, so the subtitle is shown without the user
        // picking it.
        assertEquals(1, sub.selectionFlags);
        player(first).seekTo(4200);
        close(first);

        // The map is keyed by the URL-encoded name.
        assertEquals(4200, new JSONObject(positions().getString("My_map", "{}")).getLong("my+movie.mp4"));
        // A fresh activity for the same file must start at the stored 4200 ms.
        assertEquals(4200, player(openLocal(video)).getCurrentPosition());
    }

    @Test
    public void subtitlesMatchTheBaseNameAndPreferSrtThenAssThenSsa() throws Exception {
        File dir = folder("clips");
        File video = write(dir, "clip.mkv");
        // Neither "clip.en.srt" nor "other.srt" may match: the subtitle's base name must equal the
        // video's "clip", with only letter case ignored.
        write(dir, "clip.en.srt");
        write(dir, "other.srt");
        File ssa = write(dir, "clip.ssa");
        File ass = write(dir, "CLIP.ass");

        MediaItem.SubtitleConfiguration sub = subtitle(open(video));
        // With no .srt present, "CLIP.ass" wins over "clip.ssa", which also shows that the name
        // match ignores case.
        assertEquals(Uri.fromFile(ass), sub.uri);
        assertEquals("text/x-ssa", sub.mimeType);

        // An .srt added with an upper-case extension takes precedence over the .ass on the next
        // open.
        File srt = write(dir, "clip.SRT");
        sub = subtitle(open(video));
        assertEquals(Uri.fromFile(srt), sub.uri);
        assertEquals("application/x-subrip", sub.mimeType);

        assertTrue(srt.delete() && ass.delete());
        assertEquals(Uri.fromFile(ssa), subtitle(open(video)).uri);

        assertTrue(ssa.delete());
        // With no matching file left, the media item carries no subtitle configuration at all.
        assertTrue(player(open(video)).getCurrentMediaItem().localConfiguration.subtitleConfigurations.isEmpty());
    }

    @Test
    public void resumePositionsKeepTheNineLatestFiles() throws Exception {
        JSONObject old = new JSONObject();
        for (int n = 1; n <= 9; n++) {
            old.put("old" + n + ".mp4", n * 1000L);
        }
        // commit rather than apply, so the map is stored before the activity reads it.
        positions().edit().putString("My_map", old.toString()).commit();

        // Opening and closing new.mp4 without seeking saves position 0 for it.
        close(open(write(folder("v"), "new.mp4")));

        JSONObject saved = new JSONObject(positions().getString("My_map", "{}"));
        assertEquals(9, saved.length());
        // The map already held nine entries, so adding a tenth drops old1.mp4, the first one
        // inserted, and keeps old2 to old9.
        assertFalse(saved.has("old1.mp4"));
        assertEquals(9000, saved.getLong("old9.mp4"));
        assertEquals(0, saved.getLong("new.mp4"));
    }
}
