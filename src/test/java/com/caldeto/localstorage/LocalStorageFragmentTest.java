/*
 * Drives the local file screen as a user would, on real files under the external storage
 * directory. Each test writes its files, launches MainActivity and then acts through list taps,
 * long presses, dialog rows, the action mode's menu and the folder picker. It asserts on the bytes
 * on disk, the list rows, the path and subtitle texts, toasts and started intents. setUp fixes the
 * root's StatFs figures and selects the below-API-30 setup before any launch. Copy, move and
 * delete jobs finish asynchronously, so tests wait for their toast or dialog and do not assert
 * straight after the click.
 */
package com.caldeto.localstorage;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.storage.MediaUtils;

import com.caldeto.usbotgtrial.MyApplication;
import com.caldeto.usbotgtrial.R;

import host.ExternalStorageProvider;
import host.ScreenTest;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The local storage screen as the drawer shows it below API 30: MainActivity built at a faked API
 * 29 with LocalStorageFragment in its container, on real files in Robolectric's external storage
 * folder, driven through the list, the dialogs' rows and buttons and the action mode's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageFragmentTest extends ScreenTest {
    /**
     * Supplies a folder outside the external storage root, which startWithDrive uses as the
     * removable drive.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Robolectric's external storage directory; every path passed to file() is relative to it.
     */
    private File root;
    /**
     * The fragment in the launched activity's container, set by start() and read by every helper.
     */
    private LocalStorageFragment lsf;

    @Before
    public void setUp() {
        root = Environment.getExternalStorageDirectory();
        // The figures are total, free and available blocks. With the 4 KiB block that the
        // free-space test's "8 KiB" note implies, 1000 available blocks are 4,096,000 bytes,
        // enough for the 250,000-byte copies.
        ShadowStatFs.registerStats(root, 1000, 1000, 1000);
        // Has to run before launch, so that MainActivity picks the file-based screen and not the
        // MediaStore one.
        belowApi30();
    }

    private void start() {
        launch("0");
        // The cast holds only because of the faked API level set in setUp.
        lsf = (LocalStorageFragment) screen();
    }

    private File file(String path, int size) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // The byte value depends on the index and the path length, so files at different paths
        // differ and a copy can be compared byte for byte. For "a/y.txt" (length 7) the bytes
        // start 7, 38, 69; at i = 5 the value is 162, which the cast wraps to -94.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + path.length());
        Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /**
     * Reads names from the adapter, not from child views, so rows scrolled off screen are counted
     * too, in the order the screen sorted them.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lsf.listView.getAdapter().getCount(); i++) {
            names.add(((File) lsf.listView.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private void tap(String name) {
        int i = rows().indexOf(name);
        // The name is the failure message, so a missing row shows which one was sought.
        assertTrue(name, i >= 0);
        // A null view is enough here: the item click listener gets position i and id i.
        lsf.listView.performItemClick(null, i, i);
        idle();
    }

    /** Presses a row for the long-press time: the list's multi-choice mode starts with it checked. */
    private ActionMode longPress(String name) {
        ListView list = lsf.listView;
        // getChildAt takes an index among the visible children, so the first visible position is
        // subtracted; the row has to be on screen.
        View row = list.getChildAt(rows().indexOf(name) - list.getFirstVisiblePosition());
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The main looper is advanced 200 ms past the long-press timeout, so the pending
        // long-press callback fires before the finger is lifted at the same point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // mChoiceActionMode is AbsListView's private field; it is null unless a multi-choice mode
        // has started.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertNotNull(mode);
        return mode;
    }

    /** Taps an item of the multi-choice mode's action bar. */
    private void action(int id) {
        ((ActionMode) ReflectionHelpers.getField(lsf.listView, "mChoiceActionMode")).getMenu().performIdentifierAction(id, 0);
        // Lets the menu action's posted work run before the caller asserts.
        idle();
    }

    private void toast(int message) throws InterruptedException {
        // The job's toast comes after work off the UI thread, so this polls for it rather than
        // checking once.
        waitFor(() -> toasted(message));
    }

    private CharSequence subtitle() {
        return activity.getSupportActionBar().getSubtitle();
    }

    private String free() {
        // Builds the subtitle text from the space MediaUtils reports at the time of the call. A
        // test that cleared the subtitle beforehand proves with this that the job set it again.
        return "(Free " + MediaUtils.getExternalAvailableSpace() + ")";
    }

    @Test
    public void browsesFoldersHidesHiddenFilesAndGoesBack() throws Exception {
        file("b/x.mp3", 1);
        file("A.txt", 1);
        file("a/y.txt", 1);
        file("a/.h", 1);
        // Dot-named entries, both at the root and inside "a", must not be listed.
        file(".hidden", 1);
        start();
        // Folders come before files, so "A.txt" follows "b" despite its capital letter.
        assertEquals(asList("a", "b", "A.txt"), rows());
        // The path view shows the current folder with a trailing separator.
        assertEquals(root.getPath() + File.separator, lsf.pathView.getText().toString());

        tap("a");
        assertEquals(asList("y.txt"), rows());
        assertEquals(new File(root, "a").getPath() + File.separator, lsf.pathView.getText().toString());

        // dispatchKeyEvent returns true because Back is handled by going up one folder rather than
        // closing the activity.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals(asList("a", "b", "A.txt"), rows());
        assertEquals(root.getPath() + File.separator, lsf.pathView.getText().toString());
    }

    @Test
    public void actionSheetOpensPhotosVideosAndOtherApps() throws Exception {
        // The photos are created b before a, but the viewer's list expects a.png first. That shows
        // it holds every image of the folder in name order, with b.jpg at position 1.
        File photo = file("p/b.jpg", 1);
        File other = file("p/a.png", 1);
        File video = file("p/c.mp4", 1);
        File pdf = file("p/d.pdf", 1);
        file("p/e.apk", 1);
        start();
        tap("p");

        tap("b.jpg");
        click("SelectionDialogLocal", R.id.llayoutOpen);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.caldeto.showimage.PhotoViewerTrialActivity", viewer.getAction());
        assertEquals(asList(other.getAbsolutePath(), photo.getAbsolutePath()),
                viewer.getStringArrayListExtra("strAllPhotoFileNamesArray"));
        assertEquals(1, viewer.getIntExtra("strSelectedPhotoPosition", -1));
        assertEquals(0, viewer.getIntExtra("strIsUsbDevice", -1));
        // The viewer flag is set when the viewer launches and cleared once the activity resumes.
        assertTrue(MyApplication.isPhotoViewerOpen());
        controller.pause().resume();
        assertFalse(MyApplication.isPhotoViewerOpen());

        tap("c.mp4");
        click("SelectionDialogLocal", R.id.llayoutOpen);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.caldeto.usbotgtrial.VideoPlayerActivity", player.getAction());
        // The player gets a file Uri, the bare name and the parent folder. The fromNetwork default
        // of true in the assertion means false has to be put explicitly.
        assertEquals(Uri.fromFile(video), player.getParcelableExtra("contentUri"));
        assertEquals("c.mp4", player.getStringExtra("pure_filename"));
        assertEquals(video.getParent(), player.getStringExtra("absolute_parent_dir_path"));
        assertFalse(player.getBooleanExtra("fromNetwork", true));

        tap("d.pdf");
        // A PDF is not media, so its Open row is hidden and only Open With remains.
        assertEquals(View.GONE, window("SelectionDialogLocal").findViewById(R.id.llayoutOpen).getVisibility());
        click("SelectionDialogLocal", R.id.llayoutOpenWith);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Other apps get a content Uri under the FileProvider authority with a read grant. Opening
        // it through the resolver and matching its size to the PDF shows that the Uri resolves to
        // that file.
        assertEquals("com.caldeto.usbotgtrial.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(view.getData(), "r")) {
            assertEquals(pdf.length(), fd.getStatSize());
        }

        tap("e.apk");
        click("SelectionDialogLocal", R.id.llayoutOpenWith);
        // An APK starts no activity; a toast explains the refusal instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.err_can_not_install), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsTheFolderThroughTheServiceAndItsNotification() throws Exception {
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            // Each track is registered as lasting 61,000 ms, so it prepares under the shadow
            // player and its total shows as 01:01.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file("m/" + name, 1).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(61000, 0));
        }
        // The controller is taken before launch so the test can deliver the fragment's start
        // intent itself, as the system would.
        MusicPlayServiceLocal service = host(MusicPlayServiceLocal.class).get();
        start();
        tap("m");
        tap("b.mp3");
        click("SelectionDialogLocal", R.id.llayoutOpen);
        // The system starts the service the fragment asked for.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The newest started intent is the one the fragment has just sent; start ids count up from
        // 1 across this test.
        service.onStartCommand(started.get(started.size() - 1), 0, 1);
        idle();
        assertEquals(View.VISIBLE, lsf.rootView.findViewById(R.id.layoutMusicPlayer).getVisibility());
        assertEquals("b.mp3", lsf.audioNameView.getText().toString());
        assertEquals("01:01", lsf.totalTimeView.getText().toString());
        assertTrue(service.isPlaying());

        lsf.nextButton.performClick(); // the next-track button
        idle();
        assertEquals("c.mp3", lsf.audioNameView.getText().toString());
        lsf.previousButton.performClick();
        idle();
        assertEquals("b.mp3", lsf.audioNameView.getText().toString());
        tap("a.mp3"); // another track of the folder, without the action sheet
        assertEquals("a.mp3", lsf.audioNameView.getText().toString());
        // Two forwards and one rewind from the start of a.mp3 must leave the position in its tenth
        // second. The division by 1000 drops the milliseconds played meanwhile.
        for (ImageButton button : new ImageButton[] {lsf.forwardButton, lsf.forwardButton, lsf.rewindButton}) {
            button.performClick();
            idle();
        }
        assertEquals(10, service.getCurrentPosition() / 1000); // 10 s in, while playing on

        lsf.playPauseButton.performClick();
        assertFalse(service.isPlaying());
        // icon() is compared with a drawable resource id, so the button now offers play.
        assertEquals(R.drawable.play2, icon(lsf.playPauseButton));

        // The notification's buttons send explicit intents to the service.
        View notification = shown(shadowOf(service).getLastForegroundNotification());
        assertEquals("a.mp3", ((TextView) notification.findViewById(R.id.songTitle)).getText().toString());
        notification.findViewById(R.id.playnpauseNotification).performClick();
        notification.findViewById(R.id.nextNotification).performClick();
        notification.findViewById(R.id.exitNotification).performClick();
        started = shadowOf(app).getAllStartedServices();
        // The three clicks produce the three newest started intents, in click order: play, then
        // next, then exit.
        Intent play = started.get(started.size() - 3), next = started.get(started.size() - 2);
        assertEquals("PLAYNPAUSE_MUSIC_LOCAL", play.getAction());
        assertEquals(new ComponentName(app, MusicPlayServiceLocal.class), next.getComponent());
        service.onStartCommand(play, 0, 2);
        idle();
        // The play-and-pause intent toggles the paused service back to playing.
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.pause2, icon(lsf.playPauseButton));
        assertEquals("NEXT_MUSIC_LOCAL", next.getAction());
        service.onStartCommand(next, 0, 3);
        idle();
        // Next from a.mp3 moves to b.mp3 in folder order.
        assertEquals("b.mp3", lsf.audioNameView.getText().toString());

        Intent exit = started.get(started.size() - 1);
        assertEquals("EXIT_MUSIC_LOCAL", exit.getAction());
        service.onStartCommand(exit, 0, 4);
        idle();
        assertTrue(activity.isFinishing());
        // Exit both finishes the activity and stops the service.
        assertEquals(MusicPlayServiceLocal.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceKeepsOnePlayerAndLeavesAPauseToTheUser() throws Exception {
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file("m/" + name, 1).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(61000, 0));
        }
        MusicPlayServiceLocal service = host(MusicPlayServiceLocal.class).get();
        start();
        tap("m");
        tap("a.mp3");
        click("SelectionDialogLocal", R.id.llayoutOpen);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent plain = started.get(started.size() - 1);
        service.onStartCommand(plain, 0, 1);
        idle();
        // The service's own player, kept so that later steps can check they run on the same
        // instance.
        MediaPlayer player = service.mediaPlayer;
        // Like Android's, the player fails a call that its state does not allow.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // A second plain start plays on the same player, not on a new one beside it.
        service.onStartCommand(plain, 0, 2);
        idle();
        assertEquals(player, service.mediaPlayer);
        assertTrue(service.isPlaying());
        // Paused by the user, it stays paused when another app takes the focus a while.
        lsf.playPauseButton.performClick();
        // A transient loss followed by a gain must not restart playback that the user paused.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
        // The notification's play while the next track prepares: it starts once prepared.
        service.playNext();
        // playNext leaves the player preparing. The play request arrives before idle() runs the
        // preparation, and under ASSERT a start in the wrong state would fail the test.
        service.onStartCommand(new Intent(plain).setAction("PLAYNPAUSE_MUSIC_LOCAL"), 0, 3);
        idle();
        assertTrue(service.isPlaying());
        // Released, then played again.
        service.releasePlayer();
        // releasePlayer leaves the old player in END; toggling afterwards must build and start a
        // new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        service.togglePlayPause();
        idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void copiesOneFileThroughTheFolderPicker() throws Exception {
        File song = file("src/song.bin", 250_000);
        new File(root, "dst/sub").mkdirs();
        start();
        tap("src");
        tap("song.bin");
        // Cleared so that the final subtitle check shows the copy set it again.
        activity.getSupportActionBar().setSubtitle(null);
        click("SelectionDialogLocal", R.id.llayoutCopy);
        // Walks the folder picker into dst, then sub, and confirms there.
        pick("dst", "sub");
        toast(R.string.msgCopied);
        assertArrayEquals(bytes(song), bytes(new File(root, "dst/sub/song.bin")));
        assertEquals(free(), subtitle());
    }

    @Test
    public void checksAllAndCopiesThemWithTheirFolders() throws Exception {
        File one = file("s/one.txt", 10);
        File two = file("s/dir/two.txt", 300);
        file("s/dir/deeper/three.txt", 5);
        new File(root, "s/empty").mkdirs();
        new File(root, "t").mkdirs();
        start();
        tap("s");
        ActionMode mode = longPress("one.txt");
        // The long press both starts the mode and checks the pressed row.
        assertEquals("1 " + app.getString(R.string.selectedMsg), mode.getTitle().toString());
        action(R.id.actionCheckAll);
        // Check all covers one.txt, dir and empty: the three rows of s.
        assertEquals(3, lsf.listView.getCheckedItemCount());
        assertEquals("3 " + app.getString(R.string.selectedMsg), mode.getTitle().toString());
        action(R.id.actionCopy);
        pick("t");
        toast(R.string.msgCopied);
        assertArrayEquals(bytes(one), bytes(new File(root, "t/one.txt")));
        assertArrayEquals(bytes(two), bytes(new File(root, "t/dir/two.txt")));
        // Nested folders are copied to any depth, and the empty folder too.
        assertEquals(5, new File(root, "t/dir/deeper/three.txt").length());
        assertTrue(new File(root, "t/empty").isDirectory());
        // A copy leaves its source in place.
        assertTrue(two.exists());
    }

    @Test
    public void movesOneFileOverAnOlderOne() throws Exception {
        File song = file("src/song.txt", 40);
        byte[] data = bytes(song);
        // A 3-byte file of the same name already sits in dst, and the 40-byte move must replace
        // it.
        file("dst/song.txt", 3);
        start();
        tap("src");
        tap("song.txt");
        click("SelectionDialogLocal", R.id.llayoutMove);
        pick("dst");
        toast(R.string.msgMoved);
        assertFalse(song.exists());
        assertArrayEquals(data, bytes(new File(root, "dst/song.txt")));
        // After the move the src folder shown in the list is empty.
        assertEquals(asList(), rows());
    }

    @Test
    public void deletesAfterConfirmingOneFileOrAFolderTree() throws Exception {
        File a = file("d/a.txt", 1);
        // tree is d/dir, two levels above b.txt.
        File tree = file("d/dir/sub/b.txt", 1).getParentFile().getParentFile();
        file("d/keep.txt", 1);
        start();
        tap("d");
        tap("a.txt");
        // Cleared so that the later subtitle check shows the delete set it again.
        activity.getSupportActionBar().setSubtitle(null);
        click("SelectionDialogLocal", R.id.llayoutDelete);
        // The confirmation names the file in quotes.
        assertTrue(message("Confirm File Deletion Local").contains("\"a.txt\""));
        confirm("Confirm File Deletion Local");
        toast(R.string.msgDeleted);
        assertFalse(a.exists());
        assertEquals(asList("dir", "keep.txt"), rows());
        assertEquals(free(), subtitle());

        longPress("dir");
        action(R.id.actionDelete);
        // Clears the first delete's toast, so the wait below can pass only on the second one.
        ShadowToast.reset();
        confirm("Confirm File Deletion Local");
        toast(R.string.msgDeleted);
        assertFalse(tree.exists());
        assertEquals(asList("keep.txt"), rows());
    }

    @Test
    public void renamesTheTappedFile() throws Exception {
        File old = file("r/old.txt", 7);
        start();
        tap("r");
        tap("old.txt");
        click("SelectionDialogLocal", R.id.llayoutRename);
        View rename = window("RenameDialogLocal");
        EditText name = rename.findViewById(R.id.editText);
        assertEquals("old.txt", name.getText().toString());
        name.setText("new.txt");
        click("RenameDialogLocal", R.id.buttonOK);
        assertFalse(old.exists());
        assertEquals(7, new File(root, "r/new.txt").length());
        assertEquals(asList("new.txt"), rows());
    }

    @Test
    public void makesANewFolderFromTheMenu() throws Exception {
        start();
        // The menu item with id action_refresh opens the new-folder dialog.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        View dialog = window("NewFolderDialogLocal");
        ((EditText) dialog.findViewById(R.id.editText)).setText("Made");
        click("NewFolderDialogLocal", R.id.buttonOK);
        // The new folder is created holding a .tmp file.
        assertTrue(new File(root, "Made/.tmp").exists());
        assertTrue(rows().contains("Made"));
    }

    // --- The drive: a removable volume written through the Storage Access Framework ---

    private Uri tree;

    /** Builds the screen with a removable volume present, which StorageVolumes finds. */
    private File startWithDrive() throws Exception {
        // Marks the app's external files folder as removable before launch, which turns the drive
        // options on.
        ShadowEnvironment.setExternalStorageRemovable(app.getExternalFilesDir(null), true);
        start();
        assertTrue(MyApplication.isOtgEnabled());
        // Every folder here lies on one file system, so the mount root found for the volume is
        // "/": the drive is given its own folder instead.
        File drive = tmp.newFolder("drive");
        // The current path points at the drive folder, so writes to the drive land there.
        MyApplication.setCurrentPath(drive.getAbsolutePath());
        // Gives the drive its own space figures, which the free-space checks read.
        ShadowStatFs.registerStats(drive, 1000, 1000, 1000);
        // Serves the drive folder through the test's document provider and returns its tree Uri.
        tree = ExternalStorageProvider.register(drive, "");
        return drive;
    }

    @Test
    public void copiesAndMovesToTheDriveAfterTheAccessGuide() throws Exception {
        File song = file("src/song.bin", 250_000);
        File a = file("src/a.txt", 12), b = file("src/b/c.txt", 30);
        File drive = startWithDrive();
        tap("src");
        tap("song.bin");
        click("SelectionDialogLocal", R.id.llayoutCopy);
        // Picks the drive as destination; the following pick() with no names confirms its top
        // folder.
        click("DriveSelecionDialogLocal", R.id.llayoutOTG);
        pick();
        // No access yet: the guide leads to the system's folder picker, answered with the volume root.
        click("GuideDialogOfSAFLocal", R.id.buttonGuideOK);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // Answers the system picker with the volume's tree, as if the user granted access.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
        toast(R.string.msgCopied);
        // The granted tree is kept, so later jobs skip the guide.
        assertEquals(tree, MyApplication.getSavedUri(app));
        assertArrayEquals(bytes(song), bytes(new File(drive, "song.bin")));

        // With access kept, a move goes straight to the copy and then deletes the originals.
        longPress("a.txt");
        // While the multi-choice mode is on, a click toggles the row's check, adding b to a.txt.
        lsf.listView.performItemClick(null, rows().indexOf("b"), 0);
        action(R.id.actionMove);
        click("DriveSelecionDialogLocal", R.id.llayoutOTG);
        pick();
        toast(R.string.msgMoved);
        assertEquals(12, new File(drive, "a.txt").length());
        assertEquals(30, new File(drive, "b/c.txt").length());
        // The move removes a.txt, b/c.txt and the now empty folder b.
        assertFalse(a.exists() || b.exists() || b.getParentFile().exists());
        // Only song.bin is left in src, since the copy to the drive kept it.
        assertEquals(asList("song.bin"), rows());
    }

    // --- Rules the jobs rest on ---

    @Test
    public void refusesTheSameFolderAndACopyLargerThanTheFreeSpace() throws Exception {
        // 9000 bytes is more than the 8,192 free once the stats shrink below.
        File big = file("big.bin", 9000);
        new File(root, "t").mkdirs();
        start();
        tap("big.bin");
        click("SelectionDialogLocal", R.id.llayoutCopy);
        // pick() with no names confirms the folder already shown, which is the file's own folder.
        pick();
        window("Same Folder Error");

        ShadowStatFs.registerStats(root, 1000, 2, 2); // 8 KiB free
        tap("big.bin");
        click("SelectionDialogLocal", R.id.llayoutCopy);
        pick("t");
        // A single-file copy that does not fit is refused through this dialog, and nothing is
        // written.
        window("File Download Error Local");
        assertFalse(new File(root, "t/big.bin").exists());

        longPress("big.bin");
        action(R.id.actionCopy);
        pick("t");
        // The multi-select copy reports the same lack of space through another dialog, which
        // appears asynchronously.
        waitFor(() -> dialog("Free Space Lack Error Local") != null);
        assertFalse(new File(root, "t/big.bin").exists());
        assertTrue(big.exists());

        // A folder is not copied into a folder of its own.
        assertTrue(new File(root, "t/u").mkdir());
        // The earlier Same Folder Error dialog is closed so that the next check finds a new one.
        dialog("Same Folder Error").dismiss();
        longPress("t");
        action(R.id.actionCopy);
        // Copying t into t/u would nest the folder inside itself, so it is refused.
        pick("t", "u");
        window("Same Folder Error");
        assertFalse(new File(root, "t/u/t").exists());
    }

    /**
     * Makes the named row a folder the system won't list (listFiles() gives null), as one without
     * read permission; root, who runs these tests here, reads any mode, so the row's File says so.
     */
    private void unlisted(String name) {
        int i = rows().indexOf(name);
        // fileList is static on the fragment, so the entry replaced here is what the next action
        // reads; the anonymous File keeps the same path and overrides only listFiles.
        LocalStorageFragment.fileList.set(i, new File(((File) LocalStorageFragment.fileList.get(i)).getPath()) {
            @Override
            public File[] listFiles() {
                return null;
            }
        });
    }

    @Test
    public void copiesAndDeletesAFolderItCannotList() throws Exception {
        File locked = new File(root, "s/locked");
        assertTrue(locked.mkdirs());
        file("s/one.txt", 10);
        new File(root, "t").mkdirs();
        start();
        tap("s");
        unlisted("locked");
        longPress("locked");
        action(R.id.actionCheckAll);
        action(R.id.actionCopy);
        pick("t");
        toast(R.string.msgCopied);
        // The folder that cannot be listed is still created at the target, next to the listed
        // file.
        assertTrue(new File(root, "t/locked").isDirectory());
        assertEquals(10, new File(root, "t/one.txt").length());

        // Applied again before the delete, so the row lists as null whatever objects the list
        // holds after the copy.
        unlisted("locked");
        longPress("locked");
        action(R.id.actionDelete);
        confirm("Confirm File Deletion Local");
        toast(R.string.msgDeleted);
        // The folder is empty on disk, so deleting it needs only the folder itself removed.
        assertFalse(locked.exists());
    }

    @Test
    public void aCancelledMoveToTheDriveKeepsTheOriginals() throws Exception {
        // b/c.raw is still arriving: the copy waits on it until the test closes it.
        File a = file("src/a/x.txt", 12), b = arriving(new File(root, "src/b/c.raw"));
        File drive = startWithDrive();
        // Stores the tree Uri in preferences, so the move skips the access guide.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("URI", tree.toString()).commit();
        tap("src");
        longPress("a");
        action(R.id.actionCheckAll);
        action(R.id.actionMove);
        click("DriveSelecionDialogLocal", R.id.llayoutOTG);
        pick();
        TextView done = window("Progress MultiCopyTask").findViewById(R.id.txtPath);
        // Writes 300 bytes to the file the copy waits on, waits for the progress text the test
        // expects, then presses the dialog's ok. The feed closes only after that press.
        try (RandomAccessFile feed = new RandomAccessFile(b, "rw")) {
            feed.write(new byte[300]);
            waitFor(() -> "3/0".equals(done.getText().toString()));
            click("Progress MultiCopyTask", R.id.ok);
        }
        // After the dialog goes, idle() lets the job's completion run on the UI thread before the
        // checks.
        waitFor(() -> dialog("Progress MultiCopyTask") == null);
        idle();
        assertTrue(a.exists() && b.exists());
        // The list is copied from the bottom up: b was in flight, a never started.
        assertFalse(new File(drive, "a").exists());
        assertFalse(toasted(R.string.msgMoved));
    }

    @Test
    public void failedCopiesAreNotReportedAsDoneAndAFailedMoveKeepsTheOriginals() throws Exception {
        file("src/song.bin", 250_000);
        File a = file("src/a.txt", 12), c = file("src/b/c.txt", 30);
        // A folder of the song's name where its copy would go: the copy cannot be written.
        assertTrue(new File(root, "dst/song.bin").mkdirs());
        startWithDrive();
        // Access is stored beforehand, so these drive copies go straight to the job.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("URI", tree.toString()).commit();
        tap("src");
        tap("song.bin");
        click("SelectionDialogLocal", R.id.llayoutCopy);
        // The internal-storage row; the copy has to end without the copied toast because its
        // target path is a folder.
        click("DriveSelecionDialogLocal", R.id.llayoutInternal);
        pick("dst");
        waitFor(() -> dialog("Progress CopyTask") == null);
        assertFalse(toasted(R.string.msgCopied));

        // After fill(), the copy to the drive must likewise end without the copied toast.
        ExternalStorageProvider.fill();
        tap("song.bin");
        click("SelectionDialogLocal", R.id.llayoutCopy);
        click("DriveSelecionDialogLocal", R.id.llayoutOTG);
        pick();
        waitFor(() -> dialog("Progress CopyTaskDoc") == null);
        assertFalse(toasted(R.string.msgCopied));

        longPress("a.txt");
        lsf.listView.performItemClick(null, rows().indexOf("b"), 0);
        action(R.id.actionMove);
        click("DriveSelecionDialogLocal", R.id.llayoutOTG);
        pick();
        // The move is refused with the free-space dialog, and both originals remain.
        waitFor(() -> dialog("Free Space Lack Error Local") != null);
        assertTrue(a.exists() && c.exists());
        assertFalse(toasted(R.string.msgMoved));
    }

    @Test
    public void aMoveThatEndsAfterTheScreenIsGoneChangesNothingOnIt() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is queued in the list instead of running, so the job can be held until
        // the screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        file("src/song.txt", 40);
        new File(root, "dst").mkdirs();
        start();
        tap("src");
        tap("song.txt");
        click("SelectionDialogLocal", R.id.llayoutMove);
        pick("dst");
        controller.pause().stop().destroy();
        // Runs the queued job only after the activity is gone, then lets its completion run on the
        // main looper.
        tasks.forEach(Runnable::run);
        idle();
        // The file is still moved even though no screen is left to show it.
        assertEquals(40, new File(root, "dst/song.txt").length());
    }
}
