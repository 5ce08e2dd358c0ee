/*
 * Robolectric tests that drive the microSD screen end to end over real temporary folders. They
 * cover browsing, playback through MusicPlayServiceSdCard, opening files in other activities, and
 * copy, move, delete, rename and new-folder work, both by plain file paths and through a granted
 * document tree. Setup points internal storage and the card at two temp folders with fixed StatFs
 * figures, and it holds every AsyncTask in `tasks`, so progress dialogs can be checked before
 * runTasks lets the work finish. Each test must call showScreen before any row helper, because
 * those helpers read `screen`, which only showScreen sets.
 */
package com.caldeto.localstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.caldeto.usbotgtrial.MyApplication;
import com.caldeto.usbotgtrial.R;

import host.ExternalStorageProvider;
import host.ScreenTest;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The microSD screen below API 30, hosted by MainActivity from its drawer, on real folders. */
@RunWith(RobolectricTestRunner.class)
public class MicroSdCardFragmentTest extends ScreenTest {
    /**
     * A fresh rule-managed folder for each test, so files written by one test never show up as
     * rows in another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by showScreen; rows, tap, select and every control lookup dereference it.
     */
    private MicroSdCardFragment screen;
    /**
     * `card` is the folder the screen browses as the microSD root, and `internal` stands for the
     * device's external storage directory.
     */
    private File card, internal;
    /** AsyncTasks wait here until runTasks, so the dialogs they report to can be seen first. */
    private final List<Runnable> tasks = new ArrayList<>();

    /**
     * Runs before each test: fixes the API level, storage folders and free space, then launches
     * the activity with the card as the current path.
     */
    @Before
    public void openMicroSdScreen() throws Exception {
        // Applied before anything else so the activity and the storage code take their
        // below-API-30 paths from the start.
        belowApi30();
        // From here on, an AsyncTask's background work is only queued, not run; runTasks has to
        // drain the queue, otherwise copies and deletions never finish.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        card = tmp.newFolder("card");
        internal = tmp.newFolder("internal");
        ShadowEnvironment.setExternalStorageDirectory(internal.toPath());
        // ShadowStatFs counts 4096-byte blocks, so 262144 available blocks make 1 GiB, which the
        // screen shows as "(Free 1.0 GB)". Later tests re-register these figures to make a
        // destination full.
        ShadowStatFs.registerStats(card, 262144, 262144, 262144);
        ShadowStatFs.registerStats(internal, 262144, 262144, 262144);
        File appDir = ContextCompat.getExternalFilesDirs(app, null)[0];
        // Marking the app's own external files folder as removable is what lets the app treat it
        // as the microSD card at all.
        ShadowEnvironment.setExternalStorageRemovable(appDir, true);
        launch("0");
        // StorageVolumes widened the removable app folder to its mount, by total space; in the
        // temp folder that climbs to "/". The card is this test's folder.
        assertTrue(appDir.getAbsolutePath().startsWith(MyApplication.getCurrentPath()));
        // Runs only after the assertion, so the screen browses the test's card folder rather than
        // the widened mount found at launch.
        MyApplication.setCurrentPath(card.getAbsolutePath());
    }

    /**
     * Opens the screen from the drawer item and keeps the fragment that is then showing.
     */
    private void showScreen() {
        select(R.id.microsd_storage);
        screen = (MicroSdCardFragment) screen();
    }

    /**
     * The first idle lets posted UI work, such as showing a progress dialog, happen before any
     * queued work runs. Tasks run oldest first, with an idle after each, so their results reach
     * the screen. Because the loop rechecks the queue each round, a task queued by a finished one,
     * such as a refresh after a copy, also runs.
     */
    private void runTasks() {
        idle();
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            idle();
        }
    }

    /**
     * Creates any missing parent folders under the card, so nested paths like "Music/z.mp3" need
     * no separate mkdir. The returned File lets a test register media info or delete the file
     * later.
     */
    private File write(String path, String text) throws Exception {
        File f = new File(card, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /**
     * Reads a result back from either root, so one helper checks copies on the card and in
     * internal storage alike.
     */
    private static String read(File folder, String path) throws Exception {
        return new String(Files.readAllBytes(new File(folder, path).toPath()));
    }

    /**
     * Builds each row afresh from the adapter with no view to reuse, then reads its item_name
     * text. The list order is the screen's own sort order.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        ListView list = screen.listView;
        // Reads the adapter's own count and views, so the names come from the screen's list data
        // rather than from whatever rows are currently on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }

    /**
     * Clicks the row by its index in rows(). A name that is not listed gives -1, so the test must
     * only tap names that are shown.
     */
    private void tap(String name) {
        int i = rows().indexOf(name);
        screen.listView.performItemClick(null, i, i);
        idle();
    }

    /**
     * Sends only a key-down; the activity's handling of that single event is what the test checks.
     */
    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void browsesFoldersFirstHidesHiddenGoesInAndBack() throws Exception {
        write("b.txt", "b");
        write("A.mp3", "a");
        write(".hidden", "h");
        write("Music/z.mp3", "z");
        write("docs/x.txt", "x");
        showScreen();
        assertEquals(activity.getString(R.string.microsd_label), activity.getSupportActionBar().getTitle());
        // The 1 GiB registered in setup for the card.
        assertEquals("(Free 1.0 GB)", activity.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("docs", "Music", "A.mp3", "b.txt"), rows());

        tap("Music");
        assertEquals(Arrays.asList("z.mp3"), rows());
        // The path line ends with a separator after the folder name.
        assertEquals(new File(card, "Music").getPath() + File.separator, screen.pathText.getText().toString());
        back();
        // Back returns to the card's root listing rather than leaving the screen.
        assertEquals(Arrays.asList("docs", "Music", "A.mp3", "b.txt"), rows());
    }

    @Test
    public void tappedTrackPlaysThroughTheServiceAndTheControlsFollowIt() throws Exception {
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            File f = write("Music/" + name, name);
            // Each track is given a 60000 ms length in the media shadow, so durations and progress
            // come out as whole seconds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        showScreen();
        ServiceController<MusicPlayServiceSdCard> hosted = host(MusicPlayServiceSdCard.class);
        MusicPlayServiceSdCard service = hosted.get();
        tap("Music");
        tap("b.mp3");
        click("SelectionDialogSdCard", R.id.open_option);
        // A non-null result shows that choosing Open started the service with an intent.
        assertNotNull(deliver(hosted));
        assertEquals(View.VISIBLE, screen.rootView.findViewById(R.id.musicplay_controls).getVisibility());
        assertEquals("b.mp3", screen.fileNameText.getText().toString());
        assertEquals("01:00", screen.durationText.getText().toString());
        assertTrue(service.isPlaying());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Another app ducks the music for a while; when the focus comes back, full volume.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // While ducked, the player runs at 0.1 volume.
        assertEquals(0.1f, shadowOf(service.mediaPlayer).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(service.mediaPlayer).getLeftVolume(), 0);
        assertTrue(service.isPlaying());
        // Advancing the main looper's clock by six seconds also moves the shadow player's position
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("00:06", screen.elapsedText.getText().toString());
        // Six seconds into a 60-second track gives progress 10.
        assertEquals(10, screen.progressSeekBar.getProgress());
        screen.rootView.findViewById(R.id.button_play_pause).performClick();
        assertFalse(service.isPlaying());
        int paused = service.getPosition();
        screen.rootView.findViewById(R.id.button_forward).performClick();
        idle();
        // Forward, pressed while paused, moves the position on by exactly 10000 ms.
        assertEquals(paused + 10000, service.getPosition());

        // Another track tapped while playing: the service's index follows.
        tap("c.mp3");
        // The index counts tracks in folder order, so c.mp3 is 2.
        assertEquals(2, service.currentIndex);
        assertEquals(DataSource.toDataSource(new File(card, "Music/c.mp3").getAbsolutePath()), shadowOf(service.mediaPlayer).getDataSource());
        screen.rootView.findViewById(R.id.button_stop).performClick();
        idle();
        // Stop returns to the first track, index 0, and the screen shows its name.
        assertEquals(0, service.currentIndex);
        assertEquals("a.mp3", screen.fileNameText.getText().toString());
        screen.rootView.findViewById(R.id.button_previous).performClick();
        idle();
        // Previous from the first track wraps around to the last, index 2.
        assertEquals(2, service.currentIndex);

        Intent next = new Intent(app, MusicPlayServiceSdCard.class).setAction("NEXT_MUSIC_SDCARD").setPackage(app.getPackageName());
        // FLAG_NO_CREATE returns an existing matching PendingIntent or null, so a non-null result
        // shows the service has already built this next action, presumably for its notification.
        PendingIntent button = PendingIntent.getService(app, 0, next, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(button);
        // Sends the saved intent with start id 2, as if the button had been pressed; next from the
        // last track wraps to 0.
        service.onStartCommand(shadowOf(button).getSavedIntent(), 0, 2);
        idle();
        assertEquals(0, service.currentIndex);
        assertEquals("a.mp3", screen.fileNameText.getText().toString());
        // A track that ends gives way to the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, service.currentIndex);
        assertEquals("b.mp3", screen.fileNameText.getText().toString());
        assertTrue(service.isPlaying());
        // The two mode buttons exclude each other; with repeat on, next plays the same track again.
        screen.rootView.findViewById(R.id.button_repeat).performClick();
        assertTrue(service.shuffle);
        assertEquals(activity.getString(R.string.txt_shuffle_on), ShadowToast.getTextOfLatestToast());
        screen.rootView.findViewById(R.id.button_shuffle).performClick();
        assertTrue(service.repeat && !service.shuffle);
        assertEquals(activity.getString(R.string.txt_repeat_on), ShadowToast.getTextOfLatestToast());
        screen.rootView.findViewById(R.id.button_stop).performClick();
        idle();
        // With repeat on, stop leaves the index at 1, unlike the earlier stop that went back to 0.
        assertEquals(1, service.currentIndex);

        // Reuses the next intent with only its action changed, so it stays aimed at the same
        // service.
        service.onStartCommand(new Intent(next).setAction("EXIT_MUSIC_SDCARD"), 0, 3);
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(View.GONE, screen.rootView.findViewById(R.id.musicplay_controls).getVisibility());
        // Exit finishes the activity, hides the controls and stops the service.
        assertEquals(MusicPlayServiceSdCard.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceKeepsOnePlayerAndLeavesAPauseToTheUser() throws Exception {
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            File f = write("Music/" + name, name);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        showScreen();
        ServiceController<MusicPlayServiceSdCard> hosted = host(MusicPlayServiceSdCard.class);
        MusicPlayServiceSdCard service = hosted.get();
        tap("Music");
        tap("a.mp3");
        click("SelectionDialogSdCard", R.id.open_option);
        // Keeps the exact intent that started playback so it can be sent again as a second plain
        // start.
        Intent plain = deliver(hosted);
        // Held so the test can show later that the same player is still in use and can check its
        // final state.
        MediaPlayer player = service.mediaPlayer;
        // Like Android's, the player fails a call that its state does not allow.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // A second plain start plays on the same player, not on a new one beside it.
        service.onStartCommand(plain, 0, 2);
        idle();
        // Compares references: the service must still hold the very same player object.
        assertEquals(player, service.mediaPlayer);
        assertTrue(service.isPlaying());
        // Paused by the user, it stays paused when another app takes the focus a while.
        screen.rootView.findViewById(R.id.button_play_pause).performClick();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // The focus gain after a transient loss must not restart a track the user paused.
        assertFalse(service.isPlaying());
        // The notification's play while the next track prepares: it starts once prepared.
        service.playNext();
        service.onStartCommand(new Intent(plain).setAction("PLAYNPAUSE_MUSIC_SDCARD"), 0, 3);
        idle();
        assertTrue(service.isPlaying());
        // Released, then played again.
        service.releasePlayer();
        // END shows the held player was released, not merely stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        service.togglePlayPause();
        idle();
        // Play/pause after a release must still end in playback, without relying on the released
        // player.
        assertTrue(service.isPlaying());
    }

    @Test
    public void actionSheetOpensPhotosVideosAndOtherApps() throws Exception {
        write("Pics/b.png", "b");
        write("Pics/a.jpg", "a");
        write("Pics/clip.mp4", "v");
        write("Pics/notes.pdf", "n");
        write("Pics/app.apk", "k");
        showScreen();
        tap("Pics");
        tap("b.png");
        View sheet = window("SelectionDialogSdCard");
        assertEquals("b.png", ((TextView) sheet.findViewById(R.id.selection_title)).getText().toString());
        click("SelectionDialogSdCard", R.id.open_option);
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.caldeto.showimage.PhotoViewerTrialActivity", photo.getAction());
        // Photos are sorted as a.jpg then b.png, so the tapped b.png is position 1 of the two
        // photos passed on; the mp4, pdf and apk are left out.
        assertEquals(1, photo.getIntExtra("strSelectedPhotoPosition", -1));
        assertEquals(Arrays.asList(new File(card, "Pics/a.jpg").getAbsolutePath(), new File(card, "Pics/b.png").getAbsolutePath()),
                photo.getStringArrayListExtra("strAllPhotoFileNamesArray"));
        // 0 marks that the photos come from the card rather than a USB device.
        assertEquals(0, photo.getIntExtra("strIsUsbDevice", -1));

        tap("clip.mp4");
        click("SelectionDialogSdCard", R.id.open_option);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.caldeto.usbotgtrial.VideoPlayerActivity", video.getAction());
        assertEquals(Uri.fromFile(new File(card, "Pics/clip.mp4")), video.getParcelableExtra("contentUri"));
        assertEquals("clip.mp4", video.getStringExtra("pure_filename"));
        // The video activity gets a file Uri, the bare name and the absolute parent folder.
        assertEquals(new File(card, "Pics").getAbsolutePath(), video.getStringExtra("absolute_parent_dir_path"));

        tap("notes.pdf");
        // A pdf offers no in-app Open, only "open with".
        assertEquals(View.GONE, window("SelectionDialogSdCard").findViewById(R.id.open_option).getVisibility());
        click("SelectionDialogSdCard", R.id.open_with_option);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.caldeto.usbotgtrial.fileprovider", view.getData().getAuthority());
        // A content Uri from the file provider with read permission granted; reading it back
        // through the resolver proves it maps to notes.pdf.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("n", new String(readAll(app.getContentResolver().openInputStream(view.getData()))));

        tap("app.apk");
        click("SelectionDialogSdCard", R.id.open_with_option);
        // No chooser or activity is started for an apk; a toast reports it as unsupported.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.txt_unsupported), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The try-with-resources on an existing variable closes the stream even if reading fails.
     */
    private static byte[] readAll(java.io.InputStream in) throws Exception {
        try (in) {
            return in.readAllBytes();
        }
    }

    /** Picks a folder in the folder picker the drive choice opens, and uses it. */
    private void pickFolder(int drive, String... path) {
        // `drive` is the id of the dialog's internal or external choice; `path` names the folders
        // to open in the picker that follows.
        click("DriveSelectionDialogSdCard", drive);
        pick(path);
    }

    @Test
    public void copiesOneFileToInternalStorageWhenItFits() throws Exception {
        write("report.txt", "0123456789");
        assertTrue(new File(internal, "Download").mkdir());
        // No available blocks, so the 10-byte file cannot fit and the error dialog shows "0 B"
        // left.
        ShadowStatFs.registerStats(internal, 1, 0, 0);
        showScreen();
        tap("report.txt");
        click("SelectionDialogSdCard", R.id.copy_option);
        pickFolder(R.id.internal_option, "Download");
        String full = message("File Download Error SdCard");
        // The message ends with the file size and the space left, separated by CRLF.
        assertTrue(full, full.endsWith(activity.getString(R.string.txt_file_size) + " 10 B\r\n"
                + activity.getString(R.string.txt_space_left) + " 0 B"));
        assertFalse(new File(internal, "Download/report.txt").exists());

        // 131072 available blocks are 512 MiB, plenty for 10 bytes.
        ShadowStatFs.registerStats(internal, 262144, 131072, 131072);
        tap("report.txt");
        click("SelectionDialogSdCard", R.id.copy_option);
        pickFolder(R.id.internal_option, "Download");
        View progress = window("Progress CopyTask");
        assertEquals(activity.getString(R.string.txt_copying), ((TextView) progress.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("report.txt", ((TextView) progress.findViewById(R.id.file_name_copyprogress)).getText().toString());
        // The progress dialog was checked while the copy still waited in the queue; running it
        // writes the file and closes the dialog.
        runTasks();
        assertEquals(activity.getString(R.string.txt_copy_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("0123456789", read(internal, "Download/report.txt"));
        assertNull(dialog("Progress CopyTask"));
    }

    @Test
    public void copiesToTheCardThroughTheTreeOfItsRootPickedAfterTheGuide() throws Exception {
        write("Music/song.mp3", "tune");
        assertTrue(new File(card, "Backup").mkdir());
        // `subTree` is a grant for the Music folder only, and `rootTree` one for the card's root.
        Uri subTree = ExternalStorageProvider.register(card, "Music");
        Uri rootTree = ExternalStorageProvider.register(card, "");
        showScreen();
        tap("Music");
        tap("song.mp3");
        click("SelectionDialogSdCard", R.id.copy_option);
        pickFolder(R.id.external_option, "Backup");
        // No tree granted yet: the guide opens, and its OK button the system's folder picker.
        click("GuideDialogOfSAFSdCard", R.id.button_guide_ok);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A folder below the card's root is refused and the guide shows again.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(subTree));
        idle();
        // The sub-folder grant was refused, so nothing was saved.
        assertNull(MyApplication.getSavedUri(app));
        click("GuideDialogOfSAFSdCard", R.id.button_guide_ok);
        picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(rootTree));
        idle();
        // The root grant was saved, and the pending copy then goes on through the document-tree
        // task.
        assertEquals(rootTree, MyApplication.getSavedUri(app));
        View progress = window("Progress CopyTaskDoc");
        assertEquals("song.mp3", ((TextView) progress.findViewById(R.id.file_name_copyprogress)).getText().toString());
        runTasks();
        assertEquals(activity.getString(R.string.txt_copy_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("tune", read(card, "Backup/song.mp3"));
        // The registered StatFs figures are fixed, so the four-byte copy leaves the subtitle at
        // 1.0 GB.
        assertEquals("(Free 1.0 GB)", activity.getSupportActionBar().getSubtitle());
    }

    /** Long-presses a row, which starts (or adds to) the selection mode, and returns the mode. */
    private ActionMode select(String name) {
        // Checking the row starts the selection mode or adds to it, so each later call returns the
        // same mode.
        screen.listView.setItemChecked(rows().indexOf(name), true);
        idle();
        // Reads the list's own mode field by reflection.
        return ReflectionHelpers.getField(screen.listView, "mChoiceActionMode");
    }

    private void action(ActionMode mode, int item) {
        // Runs the menu item as if it were tapped, and idles so any dialog it opens is showing on
        // return.
        mode.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The tree of the card's root, granted in an earlier session. */
    private void grantCardTree() {
        // commit() writes the preference at once, so the grant is already in place when the screen
        // later looks for it and the copy skips the guide.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("URI", ExternalStorageProvider.register(card, "").toString()).commit();
    }

    @Test
    public void checksAllAndCopiesThemOntoTheCard() throws Exception {
        write("Trip/Album/one.mp3", "1");
        write("Trip/Album/Live/two.mp3", "22");
        write("Trip/cover.jpg", "333");
        assertTrue(new File(card, "Backup").mkdir());
        grantCardTree();
        showScreen();
        tap("Trip");
        // The returned mode is used for the select-all and copy actions and for reading the title.
        ActionMode mode = select("cover.jpg");
        action(mode, R.id.ctx_menu_selection_all_action);
        // "2", because Trip holds two entries: Album and cover.jpg.
        assertEquals("2 " + activity.getString(R.string.txt_selected), mode.getTitle().toString());
        action(mode, R.id.ctx_menu_selection_copy_action);
        pickFolder(R.id.external_option, "Backup");
        View progress = window("Progress MultiCopyTask");
        runTasks();
        // The dialog title is checked after the run, since it stays readable on the dialog's view.
        assertEquals(activity.getString(R.string.txt_copying), ((TextView) progress.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(activity.getString(R.string.txt_copy_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("1", read(card, "Backup/Album/one.mp3"));
        assertEquals("22", read(card, "Backup/Album/Live/two.mp3"));
        assertEquals("333", read(card, "Backup/cover.jpg"));
    }

    @Test
    public void movesCheckedItemsToInternalStorage() throws Exception {
        write("Album/one.mp3", "1");
        write("cover.jpg", "333");
        write("keep.txt", "k");
        assertTrue(new File(internal, "Music").mkdir());
        grantCardTree();
        showScreen();
        // The first long-press starts the mode; the second adds cover.jpg and returns the same
        // mode, whose move acts on both.
        select("Album");
        action(select("cover.jpg"), R.id.ctx_menu_selection_move_action);
        pickFolder(R.id.internal_option, "Music");
        View progress = window("Progress MultiCopyTask");
        runTasks();
        assertEquals(activity.getString(R.string.txt_moving), ((TextView) progress.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(activity.getString(R.string.txt_move_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("1", read(internal, "Music/Album/one.mp3"));
        assertEquals("333", read(internal, "Music/cover.jpg"));
        // Both moved entries are gone from the card folder and from the list, and keep.txt is
        // left.
        assertEquals(Arrays.asList("keep.txt"), Arrays.asList(card.list()));
        assertEquals(Arrays.asList("keep.txt"), rows());
    }

    @Test
    public void deletesACheckedFolderAndRenamesAFileFromTheSheet() throws Exception {
        write("Old/inner/x.txt", "x");
        write("draft.txt", "d");
        grantCardTree();
        showScreen();
        action(select("Old"), R.id.ctx_menu_selection_delete_action);
        // The confirmation quotes the checked folder's name.
        assertTrue(message("Confirm File Deletion SdCard").contains("\"Old\""));
        confirm("Confirm File Deletion SdCard");
        runTasks();
        assertEquals(activity.getString(R.string.txt_delete_complete), ShadowToast.getTextOfLatestToast());
        // The folder is removed together with its nested contents.
        assertFalse(new File(card, "Old").exists());
        assertEquals(Arrays.asList("draft.txt"), rows());

        tap("draft.txt");
        click("SelectionDialogSdCard", R.id.rename_option);
        View rename = window("RenameDialogSdCard");
        EditText name = rename.findViewById(R.id.folder_name_edittext);
        // The rename box starts out filled with the current name.
        assertEquals("draft.txt", name.getText().toString());
        name.setText("final.txt");
        click("RenameDialogSdCard", R.id.button_new_folder_ok);
        assertEquals(Arrays.asList("final.txt"), rows());
        // Renaming keeps the contents and refreshes the list.
        assertEquals("d", read(card, "final.txt"));
    }

    @Test
    public void deletingOrRenamingAnEntryGoneSinceTheListWasShownLeavesItsFolderAlone() throws Exception {
        File gone = write("Docs/gone.txt", "g"), old = write("Docs/old.txt", "o");
        write("Docs/keep.txt", "k");
        grantCardTree();
        showScreen();
        tap("Docs");
        // Another app removes them while the list still shows them.
        assertTrue(gone.delete() && old.delete());
        action(select("gone.txt"), R.id.ctx_menu_selection_delete_action);
        confirm("Confirm File Deletion SdCard");
        runTasks();
        // keep.txt sits in the same folder as the removed entries and must survive the deletion.
        assertEquals("k", read(card, "Docs/keep.txt"));
        tap("old.txt");
        click("SelectionDialogSdCard", R.id.rename_option);
        ((EditText) window("RenameDialogSdCard").findViewById(R.id.folder_name_edittext)).setText("new.txt");
        click("RenameDialogSdCard", R.id.button_new_folder_ok);
        // The rename of the vanished old.txt also leaves keep.txt in place.
        assertEquals("k", read(card, "Docs/keep.txt"));
    }

    @Test
    public void makesANewFolderThroughTheGuideAndPicker() throws Exception {
        write("Docs/a.txt", "a");
        Uri rootTree = ExternalStorageProvider.register(card, "");
        showScreen();
        tap("Docs");
        // The menu item with id action_refresh is what opens the new-folder dialog.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        idle();
        View dialog = window("NewFolderDialogSdCard");
        ((EditText) dialog.findViewById(R.id.folder_name_edittext)).setText("Scans");
        click("NewFolderDialogSdCard", R.id.button_new_folder_ok);
        click("GuideDialogOfSAFSdCard", R.id.button_guide_ok);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(rootTree));
        idle();
        assertTrue(new File(card, "Docs/Scans").isDirectory());
        // "Scans" is listed before "a.txt" because folders come first.
        assertEquals(Arrays.asList("Scans", "a.txt"), rows());
    }

    @Test
    public void cancellingAMoveKeepsEveryOriginal() throws Exception {
        // The copy runs on a thread of its own; a later task (a deletion) waits in tasks.
        Thread[] copy = new Thread[1];
        // Overrides the setup queue: the first task, the copy, runs on a real thread so the test
        // can cancel it mid-way; any later task is queued as usual.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (copy[0] == null) {
                copy[0] = new Thread(task);
                copy[0].start();
            } else {
                tasks.add(task);
            }
        });
        write("Album/one.mp3", "1");
        // A file still arriving: the copy waits on it until the test closes it.
        File arriving = arriving(new File(card, "Album/two.raw"));
        assertTrue(new File(internal, "Music").mkdir());
        grantCardTree();
        showScreen();
        action(select("Album"), R.id.ctx_menu_selection_move_action);
        pickFolder(R.id.internal_option, "Music");
        View progress = window("Progress MultiCopyTask");
        TextView done = progress.findViewById(R.id.progress_text_copyprogress);
        try (RandomAccessFile feed = new RandomAccessFile(arriving, "rw")) {
            feed.write(new byte[300]);
            // Cancels only once the progress text reads "3/0", so the cancel lands while the copy
            // is running.
            waitFor(() -> "3/0".equals(done.getText().toString()));
            progress.findViewById(R.id.button_copy_cancel).performClick();
        }
        // Waits at most five seconds for the copy thread, then runs anything it queued.
        copy[0].join(5000);
        runTasks();
        assertNull(dialog("Progress MultiCopyTask"));
        assertTrue(new File(card, "Album/one.mp3").exists() && arriving.exists());
        // After the cancelled move, both files remain on the card and the folder is still listed.
        assertEquals(Arrays.asList("Album"), rows());
    }

    @Test
    public void failedCopiesAreNotReportedAsDoneAndAFailedMoveKeepsTheOriginals() throws Exception {
        write("report.txt", "0123456789");
        write("Album/one.mp3", "1");
        write("cover.jpg", "333");
        assertTrue(new File(card, "Backup").mkdir());
        // Folders of the files' names where their copies would go: the copies cannot be written.
        assertTrue(new File(internal, "Download/report.txt").mkdirs());
        assertTrue(new File(internal, "Music/cover.jpg").mkdirs());
        grantCardTree();
        showScreen();
        tap("report.txt");
        click("SelectionDialogSdCard", R.id.copy_option);
        pickFolder(R.id.internal_option, "Download");
        runTasks();
        assertNull(dialog("Progress CopyTask"));
        // The failed copy closes its dialog but gives no completion toast.
        assertFalse(toasted(R.string.txt_copy_complete));

        // Once ExternalStorageProvider.fill() has been called, the document-tree copy onto the
        // card's Backup also ends without reporting completion.
        ExternalStorageProvider.fill();
        tap("report.txt");
        click("SelectionDialogSdCard", R.id.copy_option);
        pickFolder(R.id.external_option, "Backup");
        runTasks();
        assertNull(dialog("Progress CopyTaskDoc"));
        assertFalse(toasted(R.string.txt_copy_complete));

        select("Album");
        action(select("cover.jpg"), R.id.ctx_menu_selection_move_action);
        pickFolder(R.id.internal_option, "Music");
        runTasks();
        // The failed move ends with the free-space error dialog instead of the move toast.
        assertNotNull(dialog("Free Space Lack Error SdCard"));
        assertTrue(new File(card, "cover.jpg").exists() && new File(card, "Album/one.mp3").exists());
        assertFalse(toasted(R.string.txt_move_complete));
    }

    @Test
    public void refusesCopyIntoItsOwnFolderOrOntoAFullCardAndRenamingTwoAtOnce() throws Exception {
        write("Trip/a.txt", "a");
        write("Trip/b.txt", "b");
        grantCardTree();
        showScreen();
        // A folder is not copied into itself.
        action(select("Trip"), R.id.ctx_menu_selection_copy_action);
        pickFolder(R.id.external_option, "Trip");
        assertNotNull(dialog("Same Folder Error"));
        // No task is queued, so the refusal happens before any copy is started.
        assertTrue(tasks.isEmpty());
        dialog("Same Folder Error").dismiss();
        tap("Trip");
        action(select("a.txt"), R.id.ctx_menu_selection_copy_action);
        pickFolder(R.id.external_option, "Trip");
        assertNotNull(dialog("Same Folder Error"));
        assertTrue(tasks.isEmpty());

        // Zero available blocks leave no space for even the one-byte a.txt.
        ShadowStatFs.registerStats(card, 262144, 0, 0);
        action(select("a.txt"), R.id.ctx_menu_selection_copy_action);
        // No folder path is given, so the picker is used as it opens on the external drive.
        pickFolder(R.id.external_option);
        runTasks();
        assertNotNull(dialog("Free Space Lack Error SdCard"));
        // Nothing reached the card's root.
        assertFalse(new File(card, "a.txt").exists());

        select("a.txt");
        action(select("b.txt"), R.id.ctx_menu_selection_rename_action);
        // Rename works on one item only; with two checked a toast is shown and no dialog opens.
        assertEquals(activity.getString(R.string.txt_rename_error_message), ShadowToast.getTextOfLatestToast());
        assertNull(dialog("RenameDialogSdCard"));
    }
}
