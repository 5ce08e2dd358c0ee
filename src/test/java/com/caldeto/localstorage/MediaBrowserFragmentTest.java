/*
 * Runs the MediaStore-based local screen against a test provider in which setUp inserts eleven
 * rows. Each row is also registered with ShadowMediaPlayer as a 65-second track and mapped to its
 * name in tracks. The fragment queries in the background, so every helper that reads or taps rows
 * first waits for the progress bar to clear. Music tests deliver the service's start intents by
 * hand through its ServiceController, then identify the playing file by mapping the player's data
 * source back through tracks.
 */
package com.caldeto.localstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.caldeto.usbotgtrial.R;

import host.MediaProvider;
import host.ScreenTest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The MediaStore browser (local screen from API 30) and its music service, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserFragmentTest extends ScreenTest {
    /**
     * The provider registered under the "media" authority; its database is written directly and
     * closed after each test.
     */
    private MediaProvider media;
    private MediaBrowserFragment frag;
    private ServiceController<MusicPlayServiceMediaStore> service;
    /**
     * Maps each row's content Uri, as a player data source, to its display name, so playing() can
     * name the track.
     */
    private final Map<DataSource, String> tracks = new HashMap<>();

    /**
     * Creates the backing file only when onDisk is true, so "gone.mp3" has a row but no file; the
     * "Gone" bucket therefore shows no row.
     */
    private void add(String kind, long id, long bucketId, String bucket, String name, boolean onDisk) throws Exception {
        File file = new File(app.getFilesDir(), name);
        if (onDisk) file.createNewFile();
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("kind", "external_primary/" + kind);
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", bucket);
        v.put("_data", file.getPath());
        v.put("_display_name", name);
        // For example, ("audio", "Music") gives "Music/", ("video", null) gives "/" and any
        // download gives "Download/".
        v.put("relative_path", kind.equals("downloads") ? "Download/" : bucket == null ? "/" : bucket + "/");
        v.put("mime_type", "x/" + kind);
        // Every row is 1536 bytes, which the list shows as "1.5 KB".
        v.put("_size", 1536);
        media.db.insert("files", null, v);
        DataSource track = DataSource.toDataSource(app, uri(kind, id));
        // 65,000 ms shows as the total "01:05".
        ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(65000, 0));
        tracks.put(track, name);
    }

    private static Uri uri(String kind, long id) {
        Uri base = kind.equals("downloads") ? MediaStore.Downloads.getContentUri("external_primary")
                : Uri.parse("content://media/external_primary/" + kind + "/media");
        return Uri.withAppendedPath(base, "" + id);
    }

    @Before
    public void setUp() throws Exception {
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        add("audio", 1, 11, "Music", "b.mp3", true);
        add("audio", 2, 11, "Music", "a.mp3", true);
        add("audio", 3, 12, "Podcasts", "p.ogg", true);
        add("audio", 4, 13, "Gone", "gone.mp3", false);
        add("images", 5, 21, "Camera", "x.jpg", true);
        add("images", 6, 21, "Camera", "y.png", true);
        add("video", 7, 31, null, "v.mp4", true);
        add("downloads", 8, 0, null, "d.mp3", true);
        add("downloads", 9, 0, null, "e.jpg", true);
        add("downloads", 10, 0, null, "doc.pdf", true);
        add("downloads", 11, 0, null, "app.apk", true);
        // The user has allowed media access, so MainActivity asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        launch("0");
        frag = (MediaBrowserFragment) screen();
        // Controller for the service, whose intents the tests deliver themselves.
        service = host(MusicPlayServiceMediaStore.class);
    }

    @After
    @Override
    public void closeApp() {
        super.closeApp();
        // The database is closed after the parent's teardown has closed the app.
        media.db.close();
    }

    /** Lets queued work run and waits for the fragment's background query to show its result. */
    private void settle() throws InterruptedException {
        idle();
        // The progress bar stays visible while a query runs, so waiting for it to hide means the
        // new rows are set.
        waitFor(() -> frag.progressBar.getVisibility() != View.VISIBLE);
    }

    /** The rows as drawn once the screen has settled: name, and for files the size line. */
    private String rows() throws InterruptedException {
        settle();
        return drawnRows();
    }

    /** The rows as the adapter draws them now. */
    private String drawnRows() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < frag.listView.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row, so the text is what the adapter
            // would draw now, whatever the ListView has laid out.
            View row = frag.listView.getAdapter().getView(i, null, frag.listView);
            out.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.name_text)).getText());
            TextView sub = row.findViewById(R.id.subtitle_text);
            // Only rows with a subtitle_text view add "(size)", so categories and folders show
            // their name alone.
            if (sub != null) out.append(" (").append(sub.getText()).append(")");
        }
        return out.toString();
    }

    private void tap(String name) throws InterruptedException {
        settle();
        for (int i = 0; i < frag.listView.getAdapter().getCount(); i++) {
            View row = frag.listView.getAdapter().getView(i, null, frag.listView);
            if (name.equals(((TextView) row.findViewById(R.id.name_text)).getText().toString())) {
                frag.listView.performItemClick(row, i, i);
                settle();
                return;
            }
        }
        // The failure message lists the rows shown at the time.
        throw new AssertionError(name + " not listed: " + rows());
    }

    /** The Back key as the window delivers it: to the focused view, the fragment's root. */
    private void back() throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both halves of the key press are sent, as a real press would deliver them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Taps a row of the options dialog shown for the tapped file. */
    private void choose(int row) {
        click("SelectionDialogMediaStore", row);
    }

    @Test
    public void categoriesFoldersFilesAndBack() throws Exception {
        // The four categories come in this fixed order.
        assertEquals("Videos, Audios, Images, Downloads", rows());
        tap("Audios");
        // One row per bucket with a file on disk; "Gone" has none.
        assertEquals("Music, Podcasts", rows());
        tap("Music");
        // Name order puts a.mp3 before b.mp3, though b.mp3 was inserted first.
        assertEquals("a.mp3 (1.5 KB), b.mp3 (1.5 KB)", rows());
        back();
        assertEquals("Music, Podcasts", rows());
        back();
        assertEquals("Videos, Audios, Images, Downloads", rows());
        tap("Videos");
        // A video with no bucket name is grouped under "Root Directory".
        assertEquals("Root Directory", rows());
        tap("Root Directory");
        assertEquals("v.mp4 (1.5 KB)", rows());
        back();
        back();
        assertEquals("Videos, Audios, Images, Downloads", rows());
        assertFalse(activity.isFinishing());
        // At the top Back is left to the activity, which closes.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsDialogOpensImagesVideosAndOtherApps() throws Exception {
        tap("Images");
        tap("Camera");
        assertEquals("x.jpg (1.5 KB), y.png (1.5 KB)", rows());
        tap("y.png");
        assertEquals("y.png", ((TextView) window("SelectionDialogMediaStore").findViewById(R.id.file_name_text)).getText().toString());
        choose(R.id.row_open);
        // Choosing a row closes the options dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SelectionDialogMediaStore"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.caldeto.showimage.PhotoViewerTrialActivity", viewer.getAction());
        assertEquals(1, viewer.getIntExtra("strIsMediaStore", 0));
        assertEquals(0, viewer.getIntExtra("strIsUsbDevice", 1));
        // y.png is position 1 in the bucket's image list, which holds content Uris rather than
        // file paths.
        assertEquals(1, viewer.getIntExtra("strSelectedPhotoPosition", -1));
        assertEquals(List.of(uri("images", 5).toString(), uri("images", 6).toString()),
                viewer.getStringArrayListExtra("strAllPhotoFileNamesArray"));

        back();
        back();
        tap("Videos");
        tap("Root Directory");
        tap("v.mp4");
        choose(R.id.row_open);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.caldeto.usbotgtrial.VideoPlayerActivity", player.getAction());
        assertEquals(uri("video", 7), player.getParcelableExtra("contentUri"));
        assertEquals("v.mp4", player.getStringExtra("pure_filename"));
        // The row's stored relative path "/" reaches the player as an empty string.
        assertEquals("", player.getStringExtra("relative_path"));

        tap("v.mp4");
        choose(R.id.row_open_another);
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(uri("video", 7), other.getData());
        // The stored mime_type is "x/video", so "video/mp4" here is derived from the .mp4 name.
        assertEquals("video/mp4", other.getType());
        assertTrue((other.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deleteGoesThroughTheSystemRequest() throws Exception {
        tap("Audios");
        tap("Music");
        tap("b.mp3");
        choose(R.id.row_delete);
        // The test provider records the Uris passed to the system's delete request.
        assertEquals(List.of(uri("audio", 1)), media.deleteRequested);
        // The user says no: nothing changes.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("a.mp3 (1.5 KB), b.mp3 (1.5 KB)", rows());
        tap("b.mp3");
        choose(R.id.row_delete);
        // The user confirms: the system deletes the row and answers OK.
        assertEquals(1, app.getContentResolver().delete(uri("audio", 1), null, null));
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        assertEquals("a.mp3 (1.5 KB)", rows());
    }

    /** Opens an audio file from the current list and lets the service start it, as the system would. */
    private void play(String name) throws Exception {
        tap(name);
        choose(R.id.row_open);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Robolectric lists the bind among the started services, before the fragment's own start.
        assertEquals(2, shadowOf(app).getAllStartedServices().size());
        // Skips the bind entry, so deliver hands over the fragment's own start, which has no
        // action.
        shadowOf(app).getNextStartedService();
        assertNull(deliver(service).getAction());
    }

    /** The file the service's player is playing. */
    private String playing() {
        assertTrue(service.get().mediaPlayer.isPlaying());
        // Asserts that the player is playing before naming it, so a paused or stopped player fails
        // here.
        return tracks.get(shadowOf(service.get().mediaPlayer).getDataSource());
    }

    @Test
    public void audioPlaysInTheBottomPlayer() throws Exception {
        tap("Audios");
        tap("Music");
        play("a.mp3");
        assertEquals("a.mp3", playing());
        assertEquals(View.VISIBLE, frag.rootView.findViewById(R.id.musicPlayerBottomBar).getVisibility());
        assertEquals("a.mp3", frag.titleText.getText().toString());
        assertEquals("01:05", frag.totalText.getText().toString());
        // The service runs in the foreground under notification id 1337.
        assertEquals(1337, shadowOf(service.get()).getLastForegroundNotificationId());

        frag.playPauseButton.performClick();
        assertFalse(service.get().mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_music_player_play, icon(frag.playPauseButton));
        frag.playPauseButton.performClick();
        assertEquals("a.mp3", playing());
        assertEquals(R.drawable.ic_music_player_pause, icon(frag.playPauseButton));

        frag.nextButton.performClick();
        idle();
        assertEquals("b.mp3", playing());
        assertEquals("b.mp3", frag.titleText.getText().toString());
        frag.previousButton.performClick();
        idle();
        assertEquals("a.mp3", playing());
        assertEquals("a.mp3", frag.titleText.getText().toString());

        // Dragging the seek bar to the middle; the ticker then follows the track.
        frag.seekBar.setProgress(50);
        shadowOf(frag.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(frag.seekBar);
        idle();
        // Half of 65 s in whole seconds is 65 * 50 / 100 = 32.5, kept as 32, so 32,000 ms.
        assertEquals(32000, service.get().mediaPlayer.getCurrentPosition());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:33", frag.elapsedText.getText().toString());
        // After one more second 33 of 65 s is 50.7%, so the bar still reads 50.
        assertEquals(50, frag.seekBar.getProgress());
        // At the end of the track the next one plays.
        ShadowLooper.idleMainLooper(33, TimeUnit.SECONDS);
        assertEquals("b.mp3", playing());
        assertEquals("b.mp3", frag.titleText.getText().toString());

        // Tapping another track while playing switches to it.
        tap("a.mp3");
        assertEquals("a.mp3", playing());

        // Back first stops the player and stays in the folder.
        back();
        // Stopping also unbinds the connection and hides the bar, while the list stays on the
        // folder.
        assertEquals(new ComponentName(app, MusicPlayServiceMediaStore.class), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(View.GONE, frag.rootView.findViewById(R.id.musicPlayerBottomBar).getVisibility());
        assertEquals("a.mp3 (1.5 KB), b.mp3 (1.5 KB)", rows());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serviceKeepsOnePlayerAndLeavesAPauseToTheUser() throws Exception {
        tap("Audios");
        tap("Music");
        play("a.mp3");
        MusicPlayServiceMediaStore player = service.get();
        MediaPlayer first = player.mediaPlayer;
        // Like Android's, the player fails a call that its state does not allow.
        shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // A second plain start plays on the same player, not on a new one beside it.
        Intent plain = new Intent(app, MusicPlayServiceMediaStore.class);
        player.onStartCommand(plain, 0, 2);
        idle();
        assertEquals(first, player.mediaPlayer);
        assertEquals("a.mp3", playing());
        // Paused by the user, it stays paused when another app takes the focus a while.
        frag.playPauseButton.performClick();
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(first.isPlaying());
        // The notification's play while the next track prepares: it starts once prepared.
        player.playNext();
        player.onStartCommand(new Intent(plain).setAction("PLAYNPAUSE_MUSIC_MEDIASTORE"), 0, 3);
        idle();
        // playNext moved from a.mp3 to b.mp3, and the delayed play request started it once
        // prepared.
        assertEquals("b.mp3", playing());
        // Released, then played again; the service then ends with its new player.
        player.releasePlayer();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // After a release, playing from index 0 builds a new player for a.mp3.
        player.playFromIndex(0);
        idle();
        assertEquals("a.mp3", playing());
        MediaPlayer second = player.mediaPlayer;
        shadowOf(second).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        service.destroy();
        // Destroying the service releases the second player too.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    private void press(Notification n, int id) {
        // performClick returns true only if the view has a click handler, here the notification's
        // pending intent.
        assertTrue(shown(n).findViewById(id).performClick());
        idle();
    }

    @Test
    public void notificationButtonsDriveThePlayer() throws Exception {
        tap("Audios");
        tap("Music");
        play("a.mp3");
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("a.mp3", ((TextView) shown(n).findViewById(R.id.songName_NG_Custom_20)).getText().toString());
        press(n, R.id.imgNext_NG_Custom_20);
        assertEquals("NEXT_MUSIC_MEDIASTORE", deliver(service).getAction());
        assertEquals("b.mp3", playing());
        assertEquals("b.mp3", frag.titleText.getText().toString());
        n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("b.mp3", ((TextView) shown(n).findViewById(R.id.songName_NG_Custom_20)).getText().toString());

        press(n, R.id.imgPlayNPause_NG_Custom_20);
        assertEquals("PLAYNPAUSE_MUSIC_MEDIASTORE", deliver(service).getAction());
        assertFalse(service.get().mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_music_player_play, icon(frag.playPauseButton));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is posted again under id 1337 with the play icon once the player is
        // paused.
        assertEquals(R.drawable.music_play_ic_only, icon(shown(shadowOf(nm).getNotification(1337)).findViewById(R.id.imgPlayNPause_NG_Custom_20)));

        press(n, R.id.imgStop_NG_Custom_20);
        assertEquals("EXIT_MUSIC_MEDIASTORE", deliver(service).getAction());
        assertEquals(View.GONE, frag.rootView.findViewById(R.id.musicPlayerBottomBar).getVisibility());
        // Stop hides the bar and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsOpenTheirOwnAudioAndImages() throws Exception {
        // Lists of another folder are shown first, so a stale playlist would be at hand.
        tap("Audios");
        tap("Music");
        back();
        back();
        tap("Downloads");
        // Downloads lists every kind of file it holds, in name order.
        assertEquals("app.apk (1.5 KB), d.mp3 (1.5 KB), doc.pdf (1.5 KB), e.jpg (1.5 KB)", rows());
        tap("e.jpg");
        choose(R.id.row_open);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        // The viewer gets only the image in Downloads, not the Camera images listed earlier.
        assertEquals(List.of(uri("downloads", 9).toString()), viewer.getStringArrayListExtra("strAllPhotoFileNamesArray"));
        assertEquals(0, viewer.getIntExtra("strSelectedPhotoPosition", -1));
        // Files that are not media get no Open row; an APK is not handed to another app.
        tap("doc.pdf");
        assertEquals(View.GONE, window("SelectionDialogMediaStore").findViewById(R.id.row_open).getVisibility());
        dialog("SelectionDialogMediaStore").dismiss();
        tap("app.apk");
        choose(R.id.row_open_another);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.msg_cannot_install_apks), ShadowToast.getTextOfLatestToast());

        play("d.mp3");
        assertEquals("d.mp3", playing());
        assertEquals("d.mp3", frag.titleText.getText().toString());
    }

    @Test
    public void anUnreadableTrackClosesThePlayer() throws Exception {
        // Makes setting p.ogg as the data source throw, so playback fails before it starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, uri("audio", 3)), new IOException("unreadable"));
        tap("Audios");
        tap("Podcasts");
        play("p.ogg");
        assertEquals(app.getString(R.string.msg_finished), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, frag.rootView.findViewById(R.id.musicPlayerBottomBar).getVisibility());
        // The failure toasts, hides the bar and unbinds the service.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * Taps a row while the UI thread stands still, and waits until the worker's query has built
     * its playlist, its last step before it hands the rows to the UI thread.
     */
    private void tapWhileTheUiWaits(int position, int tracks) throws InterruptedException {
        // Compared by reference below, to see when the worker replaces the list.
        List before = MediaBrowserFragment.audioList;
        // Calls the listener directly and does not idle, so anything the worker posts to the main
        // looper stays queued.
        frag.listView.getOnItemClickListener().onItemClick(frag.listView, null, position, position);
        // Polls every 10 ms for up to 1000 rounds (10 s) until audioList is replaced and holds at
        // least the expected number of tracks; a tap that leads to buckets expects 0.
        for (int i = 0; i < 1000 && (MediaBrowserFragment.audioList == before || MediaBrowserFragment.audioList.size() < tracks); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void theShownRowsStayUntilTheUiThreadTakesTheQuerysResult() throws Exception {
        assertEquals("Videos, Audios, Images, Downloads", rows());
        tapWhileTheUiWaits(1, 0);
        // The worker has finished, but its rows still wait in the queue, so the old rows are
        // drawn.
        assertEquals("Videos, Audios, Images, Downloads", drawnRows());
        // rows() lets the UI thread take the result, and the new rows appear.
        assertEquals("Music, Podcasts", rows());
        tapWhileTheUiWaits(0, 2);
        assertEquals("Music, Podcasts", drawnRows());
        assertEquals("a.mp3 (1.5 KB), b.mp3 (1.5 KB)", rows());
    }
}
