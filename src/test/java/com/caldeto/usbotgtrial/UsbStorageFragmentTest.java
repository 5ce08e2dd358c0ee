/*
 * Drives the app's USB screen end to end through its test host: each test builds a drive image
 * file, attaches it as a stick with UsbHost, launches MainActivity and answers the permission
 * request, then drives the fragment's list, dialogs, player bar and notification. Files are
 * streamed over a real loopback socket to the app's server on port 55756, and the music service is
 * hosted by hand so the test controls when its bind and start requests are delivered. A custom
 * runner turns System.exit inside UsbStorageFragment into a system property, so tests that end the
 * app can assert the exit status instead of losing the JVM. Tests share only the property, the
 * attached stick, the hosted service controller and the image file, which is deleted after each
 * test.
 */
package com.caldeto.usbotgtrial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.vfs.FsNode;

import com.google.android.material.navigation.NavigationView;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;
import de.waldheinz.fs.util.RamDisk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.Function;

import host.MediaProvider;
import host.ScreenTest;

import usb.DriveImage;
import usb.UsbHost;

/**
 * The USB screen in MainActivity, end to end, over drives made from the test images: the
 * permission answer, partitions, browsing, the players through the app's HTTP server, the music
 * service, copies and the drive's removal.
 */
@RunWith(UsbStorageFragmentTest.ExitTrap.class)
@Config(instrumentedPackages = "com.caldeto.usbotgtrial.UsbStorageFragment")
public class UsbStorageFragmentTest extends ScreenTest {
    /**
     * Robolectric's runner, with System.exit called from UsbStorageFragment recorded in the
     * property usbotg.exit instead of ending the test JVM.
     */
    public static class ExitTrap extends RobolectricTestRunner {
        public ExitTrap(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /**
         * Keeps every interceptor the stock runner installs and appends Exit, so only the
         * System.exit call sites in the instrumented classes change behaviour.
         */
        @Override
        protected Collection<Interceptor> findInterceptors() {
            List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
            interceptors.add(new Exit());
            return interceptors;
        }

        /**
         * Only calls made from classes named in the test's instrumentedPackages are rewritten to
         * reach this interceptor; System.exit from test code or uninstrumented classes still exits
         * the JVM.
         */
        public static class Exit extends Interceptor {
            public Exit() {
                // Matches System.exit by class and method name, so any overload with that name is
                // routed here.
                super(new MethodRef("java.lang.System", "exit"));
            }

            /**
             * The status becomes a JVM-wide property that later assertions read as a string;
             * exit(0) leaves usbotg.exit set to "0". Execution continues after the call, so code
             * that follows System.exit in the app still runs.
             */
            public static void exit(int status) {
                System.setProperty("usbotg.exit", String.valueOf(status));
            }

            @Override
            public Function<Object, Object> handle(MethodSignature signature) {
                // The reflective path: the single int argument arrives boxed, so params[0] is cast
                // to Integer and unboxed before recording.
                return (theClass, value, params) -> {
                    exit((Integer) params[0]);
                    return null;
                };
            }

            @Override
            public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
                // The invokedynamic path: the requested type must match exit(int)void, or
                // findStatic throws NoSuchMethodException.
                return MethodHandles.lookup().findStatic(Exit.class, "exit", type);
            }
        }
    }

    /**
     * The attached stick; permission answers and detaches go to this device.
     */
    private UsbDevice stick;
    /**
     * Set by hostMusicService; its get() is the live MusicPlayServiceUSB the assertions inspect.
     */
    private ServiceController<MusicPlayServiceUSB> music;
    /**
     * The drive image backing the stick; deleted in closeApp, so every test that builds an image
     * assigns it here.
     */
    private File image;

    @Before
    public void clearExit() {
        // System properties outlive a test, so an exit recorded by an earlier test must be cleared
        // before any test can assert on its own.
        System.clearProperty("usbotg.exit");
    }

    @After
    @Override
    public void closeApp() {
        // The app is closed before the image is deleted, so the file is removed only after the
        // app's own teardown has run.
        super.closeApp();
        if (image != null) {
            image.delete();
        }
    }

    /**
     * Deterministic content for files added to the drive, compared byte for byte after streaming
     * or copying. Each byte is (i * seed) % 251 narrowed to a byte: for seed 3 at i = 100 it is
     * 300 % 251 = 49, and values above 127 wrap negative, so 200 becomes -56. For the lengths
     * used, i * seed stays far below int overflow (at most 7 * 12000 = 84000).
     */
    private static byte[] bytes(int seed, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) ((i * seed) % 251);
        }
        return bytes;
    }

    private static void add(FsDirectory folder, String name, byte[] bytes) throws IOException {
        // Creates the entry, then writes the whole array at offset 0 in one call.
        folder.addFile(name).getFile().write(0, ByteBuffer.wrap(bytes));
    }

    /** The FAT32 test partition with a video and a second track added. */
    private static byte[] fat() throws IOException {
        // The gzipped image is expanded into memory, so the changes below never touch the resource
        // itself.
        RamDisk disk = RamDisk.readGzipped(UsbStorageFragmentTest.class.getResourceAsStream("/filesystem/fat32.img.gz"));
        FatFileSystem fs = FatFileSystem.read(disk, false);
        add(fs.getRoot(), "Clip.mp4", bytes(3, 9000));
        add(fs.getRoot().getEntry("Music").getDirectory(), "Track Two.mp3", bytes(5, 3000));
        // Closing the file system flushes the new entries before the raw sectors are read back.
        fs.close();
        // The int cast requires the disk to be under 2 GiB; the whole RAM disk is copied, new
        // files included.
        byte[] partition = new byte[(int) disk.getSize()];
        disk.read(0, ByteBuffer.wrap(partition));
        return partition;
    }

    /** Plugs in a stick reading the given drive image and starts the app. */
    private void start(String startStorage, File drive) {
        image = drive;
        // UsbHost reads the stick's sectors from this file, so truncating or locking the file
        // later affects what the app reads.
        stick = UsbHost.attach(drive.getPath(), true);
        launch(startStorage);
    }

    private UsbStorageFragment fragment() {
        // Looks the fragment up by tag on every call, so a recreated fragment is found instead of
        // a stale reference.
        return (UsbStorageFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_USBFRAGMENT");
    }

    /** Starts the app on USB with the drive and answers its permission request with OK. */
    private UsbStorageFragment open(File drive) {
        // With "1" the app opens on the USB screen, as aDriveWithTwoPartitionsAsksWhichToOpen
        // checks through the action bar title and checked drawer item.
        start("1", drive);
        UsbHost.answerPermission(stick, true);
        // Runs the work the permission answer posts, so the drive is read and the list filled
        // before the fragment is returned.
        idle();
        return fragment();
    }

    /** Opens a drive whose one partition is the FAT32 test image with a video and a second track added. */
    private UsbStorageFragment open() throws IOException {
        // A single partition holding fat(): the first two arguments are handed to DriveImage.write
        // with that partition's bytes.
        return open(DriveImage.write(0x0C, 2048, fat()));
    }

    private List<String> rows() {
        // Names are read from the adapter's FsNode items in list order, so assertions also check
        // the app's sort order; any other item type would fail the cast.
        ListView list = fragment().fileListView;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((FsNode) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private void tap(String name) {
        ListView list = fragment().fileListView;
        int position = rows().indexOf(name);
        // The name is the assertion message, so a missing entry reports which name was looked for.
        assertTrue(name, position >= 0);
        // A row view is built from the adapter and the click passes the position as both position
        // and id, which is what an item click listener receives from a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private String text(int id) {
        return ((TextView) fragment().rootView.findViewById(id)).getText().toString();
    }

    /** GETs a path from the app's server on port 55756 of this host once it accepts; returns the body of its 200 reply. */
    private static byte[] get(String path) throws Exception {
        // Retries only refused connections, up to 201 attempts with 200 sleeps of 25 ms, about
        // five seconds in all, since the server starts on a background thread after the tap; any
        // other I/O error or a non-200 reply fails at once.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 55756)) {
                // Connection close is not requested, so readAllBytes returning relies on the
                // server closing the socket after its reply.
                socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                byte[] reply = socket.getInputStream().readAllBytes();
                // ISO-8859-1 maps every byte to exactly one char, so the char index of the blank
                // line equals its byte offset into reply, and the body is cut from the raw bytes
                // without being altered by decoding.
                String text = new String(reply, StandardCharsets.ISO_8859_1);
                assertTrue(text, text.startsWith("HTTP/1.1 200 OK\r\n"));
                return Arrays.copyOfRange(reply, text.indexOf("\r\n\r\n") + 4, reply.length);
            } catch (ConnectException e) {
                if (tries == 200) {
                    throw e;
                }
                Thread.sleep(25);
            }
        }
    }

    /**
     * True as soon as a connection is accepted; any IOException, refusal included, counts as not
     * serving. Polled through waitFor to show the server has stopped.
     */
    private static boolean serving() {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 55756)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Intent startedActivity() {
        // Takes the next queued started activity and consumes it, so a second call sees only later
        // starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Back from another app's or the app's own player: MainActivity pauses and resumes. */
    private void comeBack() {
        // Pausing and resuming the activity is what the fragment sees on returning from a player;
        // tests use it to show the server closes afterwards.
        controller.pause().resume();
        idle();
    }

    /**
     * The host's part for the music service: Android creates it when the app binds to it, and,
     * unlike Robolectric by default, calls no onServiceDisconnected when the app unbinds.
     */
    private void hostMusicService() {
        // Must be set before the app unbinds, so unbinding does not trigger an
        // onServiceDisconnected a real device would not send.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Hosted before the app binds so the bind in playTrackOne reaches this instance.
        music = host(MusicPlayServiceUSB.class);
    }

    /** Robolectric lists the app's bind request among the started services; the host takes it as the bind it is. */
    private void bound() {
        // Consumes the bind's entry in the started service queue, so the later
        // getNextStoppedService checks see only real stops.
        assertEquals(MusicPlayServiceUSB.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The host hands the service the start requests made to it, the app's and the notification's. */
    private void deliverStarts() {
        // Delivers start requests one at a time until deliver returns null; starts queued by the
        // delivered ones are handled in the same loop.
        while (deliver(music) != null) {
            // until none is left
        }
    }

    /**
     * Spaces in file names appear as '+' in the server's URLs; the same form is used for
     * get("/Track+One.mp3").
     */
    private static final String TRACK_ONE = "http://localhost:55756/Track+One.mp3";
    private static final String TRACK_TWO = "http://localhost:55756/Track+Two.mp3";

    /** Opens the Music folder and plays Track One from its file dialog; MediaPlayer knows both tracks. */
    private UsbStorageFragment playTrackOne() throws Exception {
        // Robolectric's MediaPlayer only prepares data sources it has been told about; the
        // durations are 65000 ms and 30000 ms, which the tests read back as 01:05 and 00:30.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_ONE), new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_TWO), new ShadowMediaPlayer.MediaInfo(30000, 0));
        UsbStorageFragment fragment = open();
        // The service is hosted before the tap so the bind made from the dialog's action reaches
        // it.
        hostMusicService();
        tap("Music");
        tap("Track One.mp3");
        // Chooses the dialog action with that id, then checks the bind and hands over the starts
        // the app queued.
        click("SelectionDialogUSB", 2131362027);
        bound();
        deliverStarts();
        return fragment;
    }

    private int icon(int button) {
        return icon((ImageView) fragment().rootView.findViewById(button));
    }

    private void press(int button) {
        fragment().rootView.findViewById(button).performClick();
        idle();
    }

    /** Whether the service's player plays the given URL. */
    private boolean plays(String url) {
        // Requires both the right data source and the playing state, so a prepared but paused
        // player on the right URL does not count.
        return DataSource.toDataSource(url).equals(shadowOf(music.get().mediaPlayer).getDataSource())
                && music.get().mediaPlayer.isPlaying();
    }

    @Test
    public void drawerEntryAsksForTheDriveAndListsItsRoot() throws Exception {
        // Started with "0" and without answering permission, so the USB screen is reached only
        // through the drawer entry.
        start("0", DriveImage.write(0x0C, 2048, fat()));
        NavigationView drawer = activity.findViewById(R.id.local_nav_view);
        drawer.getMenu().performIdentifierAction(R.id.usb_storage, 0);
        idle();
        assertNotNull(fragment());
        // Until permission is granted the list stays hidden.
        assertEquals(View.GONE, fragment().fileListView.getVisibility());
        UsbHost.answerPermission(stick, true);
        idle();
        assertEquals("/USB/", text(2131361989));
        assertEquals(View.VISIBLE, fragment().fileListView.getVisibility());
        // The folder is listed first, then the files in name order, the two added by fat() among
        // them.
        assertEquals(Arrays.asList("Music", "Clip.mp4", "NOTES.TXT", "Photo.jpg"), rows());
    }

    @Test
    public void aDriveWithTwoPartitionsAsksWhichToOpen() throws Exception {
        // Two partitions: fat() and the NTFS test image, the second one starting 33 * 2048 after
        // the first.
        start("1", DriveImage.write(0x0C, 2048, fat(), 0x07, 2048 + 33 * 2048, DriveImage.resource("/app/fs/ntfs.img.gz")));
        assertEquals(app.getString(R.string.usb_label), activity.getSupportActionBar().getTitle());
        assertTrue(((NavigationView) activity.findViewById(R.id.local_nav_view)).getMenu().getItem(1).isChecked());
        UsbHost.answerPermission(stick, true);
        idle();
        AlertDialog choice = (AlertDialog) dialog("Partition Select USB").getDialog();
        ListView partitions = choice.getListView();
        // Each choice shows the file system name and size, with three spaces between.
        assertEquals("FAT32   33.0 MB", partitions.getItemAtPosition(0).toString());
        assertEquals("NTFS   4.0 MB", partitions.getItemAtPosition(1).toString());
        // Selecting the second row and then OK opens the NTFS partition instead of the default
        // first one.
        partitions.performItemClick(partitions.getAdapter().getView(1, null, partitions), 1, 1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the first two rows are compared in order; the rest are only required to be present.
        assertEquals(Arrays.asList("Many", "Music"), rows().subList(0, 2));
        assertTrue(rows().containsAll(Arrays.asList("Long Photo Name.jpg", "tune.mp3")));
    }

    @Test
    public void foldersOpenAndBackReturns() throws Exception {
        UsbStorageFragment fragment = open();
        tap("Music");
        assertEquals("/USB/Music/", text(2131361989));
        assertEquals(Arrays.asList("Track One.mp3", "Track Two.mp3"), rows());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Inside a folder the fragment consumes Back and shows the parent: the path goes from
        // /USB/Music/ back to /USB/.
        assertTrue(fragment.rootView.dispatchKeyEvent(back));
        assertEquals("/USB/", text(2131361989));
        assertEquals(Arrays.asList("Music", "Clip.mp4", "NOTES.TXT", "Photo.jpg"), rows());
        // At the drive's root the key is left to the activity, and the session ends
        assertFalse(fragment.rootView.dispatchKeyEvent(back));
        assertFalse(MyApplication.isSessionActive());
    }

    @Test
    public void photoOpensInTheViewerThroughTheServer() throws Exception {
        open();
        tap("Photo.jpg");
        View actions = window("SelectionDialogUSB");
        assertEquals("Photo.jpg", ((TextView) actions.findViewById(2131361798)).getText().toString());
        assertEquals("Copy to /Pictures", ((TextView) actions.findViewById(2131361978)).getText().toString());
        // For a photo the view with that id is hidden; for a video it is shown, as the next test
        // checks.
        assertEquals(View.GONE, actions.findViewById(2131362354).getVisibility());
        click("SelectionDialogUSB", 2131362027);
        Intent viewer = startedActivity();
        assertEquals("com.caldeto.showimage.PhotoViewerTrialActivity",
                app.getPackageManager().resolveActivity(viewer, 0).activityInfo.name);
        // The viewer is told it reads from the USB drive, gets the tapped photo's index and the
        // names of all photos in the folder, one here.
        assertEquals(1, viewer.getIntExtra("strIsUsbDevice", 0));
        assertEquals(0, viewer.getIntExtra("strSelectedPhotoPosition", -1));
        assertEquals(Arrays.asList("Photo.jpg"), viewer.getStringArrayListExtra("strAllPhotoFileNamesArray"));
        // The photo's bytes come from the test image and are fetched over loopback from the server
        // the tap started.
        assertEquals("JPEGJPEGJPEGJPEGJPEGJPEGJPEGJPEGJPEGJPEG", new String(get("/Photo.jpg"), StandardCharsets.US_ASCII));
        comeBack();
        // Returning from the viewer closes the server; waitFor polls until connections are
        // refused.
        waitFor(() -> !serving());
    }

    @Test
    public void videoPlaysInTheAppsPlayerThroughTheServer() throws Exception {
        open();
        tap("Clip.mp4");
        View actions = window("SelectionDialogUSB");
        assertEquals("Copy to /Movies", ((TextView) actions.findViewById(2131361978)).getText().toString());
        assertEquals(View.VISIBLE, actions.findViewById(2131362354).getVisibility());
        click("SelectionDialogUSB", 2131362027);
        Intent player = startedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), app.getPackageManager().resolveActivity(player, 0).activityInfo.name);
        // The app's own player receives the server URL, the file name and the network flag instead
        // of a file path.
        assertEquals(Uri.parse("http://localhost:55756/Clip.mp4"), player.getParcelableExtra("contentUri"));
        assertEquals("Clip.mp4", player.getStringExtra("pure_filename"));
        assertTrue(player.getBooleanExtra("fromNetwork", false));
        // Matches the content fat() wrote, bytes(3, 9000), so the server streams the file in full.
        assertArrayEquals(bytes(3, 9000), get("/Clip.mp4"));
        // The players on this device reach it; other hosts on the network do not
        assertTrue(fragment().serverSocket.getInetAddress().isLoopbackAddress());
    }

    @Test
    public void openWithHandsTheStreamToAnotherApp() throws Exception {
        open();
        tap("Clip.mp4");
        click("SelectionDialogUSB", 2131362354);
        Intent view = startedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Another app gets ACTION_VIEW with the server URL and a video/mp4 type, so only apps
        // taking that type are offered.
        assertEquals(Uri.parse("http://localhost:55756/Clip.mp4"), view.getData());
        assertEquals("video/mp4", view.getType());
        assertArrayEquals(bytes(3, 9000), get("/Clip.mp4"));
        comeBack();
        // No app takes it: a toast, and the server stops
        shadowOf(app).checkActivities(true);
        tap("Clip.mp4");
        click("SelectionDialogUSB", 2131362354);
        assertEquals(app.getString(2131951950), ShadowToast.getTextOfLatestToast());
        // The server started for the failed handoff is closed.
        waitFor(() -> !serving());
    }

    @Test
    public void musicStreamsFromTheServerThroughTheService() throws Exception {
        UsbStorageFragment fragment = playTrackOne();
        // The player bar with that id is shown once music plays.
        assertEquals(View.VISIBLE, fragment.rootView.findViewById(2131362300).getVisibility());
        assertTrue(plays(TRACK_ONE));
        assertEquals("Track One.mp3", text(2131362380));
        // 65000 ms is 65 s, shown as 01:05.
        assertEquals("01:05", text(2131362531));
        // Track One is part of the FAT32 test image; its content matches bytes(7, 12000).
        assertArrayEquals(bytes(7, 12000), get("/Track+One.mp3"));
        View notification = shown(shadowOf(music.get()).getLastForegroundNotification());
        assertEquals("Track One.mp3", ((TextView) notification.findViewById(R.id.trackName)).getText().toString());
        // Advancing the main looper 2 s moves the player and the fragment's position text to
        // 00:02.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("00:02", text(2131361986));
        // At the track's end the next one follows
        ShadowLooper.idleMainLooper(63, TimeUnit.SECONDS);
        assertTrue(plays(TRACK_TWO));
        assertEquals("Track Two.mp3", text(2131362380));
    }

    @Test
    public void playerBarButtonsControlTheMusic() throws Exception {
        playTrackOne();
        // Next moves to Track Two, whose 30000 ms duration shows as 00:30; the following button
        // returns to Track One.
        press(2131361931);
        assertTrue(plays(TRACK_TWO));
        assertEquals("Track Two.mp3", text(2131362380));
        assertEquals("00:30", text(2131362531));
        press(2131361923);
        assertTrue(plays(TRACK_ONE));
        press(2131361927);
        assertFalse(music.get().mediaPlayer.isPlaying());
        // Pausing swaps the play/pause button's drawable; playing restores the other one.
        assertEquals(2131231004, icon(2131361927));
        press(2131361927);
        assertTrue(music.get().mediaPlayer.isPlaying());
        assertEquals(2131231003, icon(2131361927));
        // The user drags the seek bar to the middle
        SeekBar seekBar = fragment().rootView.findViewById(2131362377);
        seekBar.setProgress(50);
        // setProgress does not call the listener, so the stop of a drag is simulated directly to
        // make the fragment seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertEquals(32000, music.get().mediaPlayer.getCurrentPosition());
        // Shuffle and repeat are not in the trial
        press(2131361939);
        assertTrue(dialog("ShuffleNotAvailable").getDialog().isShowing());
        press(2131361935);
        assertTrue(dialog("RepeatNotAvailable").getDialog().isShowing());
        // Neither dialog turns the mode on in the service.
        assertFalse(music.get().shuffle || music.get().repeat);
    }

    @Test
    public void serviceKeepsOnePlayerAndLeavesAPauseToTheUser() throws Exception {
        playTrackOne();
        MusicPlayServiceUSB service = music.get();
        MediaPlayer player = service.mediaPlayer;
        // Like Android's, the player fails a call that its state does not allow.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // A second plain start plays on the same player, not on a new one beside it.
        Intent plain = new Intent(app, MusicPlayServiceUSB.class);
        // A start without an action while Track One plays must keep the existing MediaPlayer and
        // keep it playing.
        service.onStartCommand(plain, 0, 2);
        idle();
        assertEquals(player, service.mediaPlayer);
        assertTrue(plays(TRACK_ONE));
        // Paused by the user, it stays paused when another app takes the focus a while.
        press(2131361927);
        // A pause the user chose is not undone when the focus comes back after a transient loss.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.isPlaying());
        // The notification's play while the next track prepares: it starts once prepared.
        service.playNext();
        service.onStartCommand(new Intent(plain).setAction("PLAYNPAUSE_MUSIC_USB"), 0, 3);
        idle();
        assertTrue(plays(TRACK_TWO));
        // Released, then played again.
        service.releasePlayer();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        service.togglePlayPause();
        idle();
        assertTrue(plays(TRACK_TWO));
    }

    @Test
    public void notificationButtonsControlTheMusicAndExit() throws Exception {
        playTrackOne();
        // The last foreground notification is inflated so its buttons can be clicked; each click
        // sends a start request that deliverStarts hands to the service.
        View notification = shown(shadowOf(music.get()).getLastForegroundNotification());
        notification.findViewById(R.id.next_hook).performClick();
        deliverStarts();
        assertTrue(plays(TRACK_TWO));
        assertEquals("Track Two.mp3", text(2131362380));
        // The notification is rebuilt on a track change, so the fresh one is inflated to read the
        // new name.
        notification = shown(shadowOf(music.get()).getLastForegroundNotification());
        assertEquals("Track Two.mp3", ((TextView) notification.findViewById(R.id.trackName)).getText().toString());
        notification.findViewById(R.id.prev_hook).performClick();
        deliverStarts();
        assertTrue(plays(TRACK_ONE));
        notification.findViewById(R.id.play_pause_hook).performClick();
        deliverStarts();
        assertFalse(music.get().mediaPlayer.isPlaying());
        assertEquals(2131231004, icon(2131361927));
        // Exit finishes the activity, records exit status 0, stops the service and closes the
        // server.
        notification.findViewById(R.id.exit_hook).performClick();
        deliverStarts();
        assertTrue(activity.isFinishing());
        assertEquals("0", System.getProperty("usbotg.exit"));
        assertEquals(MusicPlayServiceUSB.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        waitFor(() -> !serving());
    }

    @Test
    public void backKeyStopsTheMusicAndAnotherTrackStartsAfresh() throws Exception {
        UsbStorageFragment fragment = playTrackOne();
        MusicPlayServiceUSB first = music.get();
        // Back while music plays is consumed: the bar hides and the folder stays open, while the
        // player is released and the service stopped.
        assertTrue(fragment.rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, fragment.rootView.findViewById(2131362300).getVisibility());
        assertEquals("/USB/Music/", text(2131361989));
        assertNull(first.mediaPlayer);
        assertEquals(MusicPlayServiceUSB.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        waitFor(() -> !serving());
        // Stopped and unbound, the service ends
        music.destroy();
        hostMusicService();
        tap("Track Two.mp3");
        // Clicked directly on the dialog's view, without idling, so the queued main-thread tasks
        // can be run one at a time below.
        dialog("SelectionDialogUSB").getDialog().findViewById(2131362027).performClick();
        // The player bar shows before the new service is connected: its button must not reach the ended one
        while (fragment.rootView.findViewById(2131362300).getVisibility() != View.VISIBLE) {
            // Runs one task at a time to stop right when the bar appears, before the bind is
            // delivered, so the press hits the window between.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        press(2131361927);
        // The bind and starts are delivered only after the press, and Track Two must still play on
        // the new service.
        bound();
        deliverStarts();
        assertTrue(plays(TRACK_TWO));
        assertEquals("Track Two.mp3", text(2131362380));
    }

    @Test
    public void unpluggingTheDriveStopsTheMusicAndEndsTheApp() throws Exception {
        playTrackOne();
        // Detaching releases the player, stops the service, closes the server and ends the app
        // with status 0.
        UsbHost.detach(stick);
        idle();
        assertNull(music.get().mediaPlayer);
        assertEquals(MusicPlayServiceUSB.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        waitFor(() -> !serving());
        assertTrue(activity.isFinishing());
        assertEquals("0", System.getProperty("usbotg.exit"));
    }

    @Test
    public void pluggingInADriveRestartsTheApp() throws Exception {
        // Without a stick the USB screen opens with an empty list.
        launch("1");
        assertEquals(0, fragment().fileListView.getCount());
        image = DriveImage.write(0x0C, 2048, fat());
        // Attaching while the app runs finishes it with status 0 instead of reading the new drive.
        UsbHost.attach(image.getPath(), false);
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("0", System.getProperty("usbotg.exit"));
        // The system then starts the activity that answers the attach with a matching device filter
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName());
        // GET_META_DATA is needed for the device filter reference to be present in the resolved
        // activity.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(attached, PackageManager.GET_META_DATA);
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        assertEquals(R.xml.usb_device_filter, found.get(0).activityInfo.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    @Test
    public void copyGoesIntoTheMediaStoresMusic() throws Exception {
        // A MediaProvider under the "media" authority records inserted rows in its database, so
        // the copy's row can be read back.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        open();
        tap("Music");
        tap("Track One.mp3");
        assertEquals("Copy to /Music", ((TextView) window("SelectionDialogUSB").findViewById(2131361978)).getText().toString());
        // No room left on the device
        click("SelectionDialogUSB", 2131361979);
        assertTrue(dialog("File Download Error USB").getDialog().isShowing());
        assertEquals(0, DatabaseUtils.queryNumEntries(media.db, "files"));
        // Registering stats for the external storage root gives the app room, so the same copy now
        // completes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        tap("Track One.mp3");
        click("SelectionDialogUSB", 2131361979);
        waitFor(() -> toasted(2131951905));
        // The copy is row 1 of the audio collection, not pending, under the Music relative path,
        // with the file bytes equal to bytes(7, 12000).
        ContentValues row = media.row(MediaStore.Audio.Media.getContentUri("external_primary"), 1);
        assertEquals("Track One.mp3", row.getAsString("_display_name"));
        assertEquals("audio/mpeg", row.getAsString("mime_type"));
        assertEquals(Environment.DIRECTORY_MUSIC, row.getAsString("relative_path"));
        assertEquals(0, (int) row.getAsInteger("is_pending"));
        assertArrayEquals(bytes(7, 12000), Files.readAllBytes(Paths.get(row.getAsString("_data"))));
        // The progress dialog is gone once the copy completes.
        assertNull(dialog("Progress CopyTask"));
    }

    @Test
    public void aCancelledCopyLeavesTheDriveAndTheNextCopysToast() throws Exception {
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        open();
        tap("Clip.mp4");
        // usbVolume is static, so get(null) returns the object the copy synchronizes on while
        // reading the drive.
        Field drive = UsbStorageFragment.class.getDeclaredField("usbVolume");
        drive.setAccessible(true);
        // A slow drive: its reads wait while the test holds it, so Cancel comes while the copy runs
        synchronized (drive.get(null)) {
            click("SelectionDialogUSB", 2131361979);
            click("Progress CopyTask", 2131362496);
        }
        waitFor(() -> dialog("Progress CopyTask") == null);
        // A cancelled copy shows no toast of its own, and the next copy of the same file still
        // succeeds.
        assertNull(ShadowToast.getTextOfLatestToast());
        tap("Clip.mp4");
        click("SelectionDialogUSB", 2131361979);
        waitFor(() -> toasted(2131951905));
        // The later copy's row is read at id 2 in the video collection and holds bytes(3, 9000).
        ContentValues row = media.row(MediaStore.Video.Media.getContentUri("external_primary"), 2);
        assertArrayEquals(bytes(3, 9000), Files.readAllBytes(Paths.get(row.getAsString("_data"))));
    }

    @Test
    public void aCopyTheDriveFailsToReadIsNotReportedComplete() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        open();
        tap("Clip.mp4");
        Field drive = UsbStorageFragment.class.getDeclaredField("usbVolume");
        drive.setAccessible(true);
        synchronized (drive.get(null)) {
            click("SelectionDialogUSB", 2131361979);
            // The drive stops answering past its first MiB while the copy waits to read the file
            try (RandomAccessFile blocks = new RandomAccessFile(image, "rw")) {
                blocks.setLength(1 << 20);
            }
        }
        waitFor(() -> dialog("Progress CopyTask") == null);
        // The failed copy closes its progress dialog without any toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filesOver500MiBGetTheTrialsStreamingDialogInsteadOfAPlayer() throws Exception {
        // A sparse FAT32 drive image with no partition table: 600 MiB, most of it never written
        File drive = File.createTempFile("usb", ".img");
        // 600L << 20 is 629145600 bytes, created sparse by FileDisk and formatted as FAT32 with no
        // partition table.
        FileDisk disk = FileDisk.create(drive, 600L << 20);
        FatFileSystem fs = SuperFloppyFormatter.get(disk).setFatType(FatType.FAT32).format();
        // (500L << 20) + 1 is 524288001 bytes, one byte over 500 MiB, the smallest size that gets
        // the streaming dialog.
        fs.getRoot().addFile("Big.mp4").getFile().setLength((500L << 20) + 1);
        fs.close();
        open(drive);
        assertEquals(Arrays.asList("Big.mp4"), rows());
        // Both the play and the open-with actions show the dialog and start no activity.
        for (int option : new int[]{2131362027, 2131362354}) {
            tap("Big.mp4");
            click("SelectionDialogUSB", option);
            confirm("StreamingNotAvailable");
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No server stays running after the dialog is confirmed.
        waitFor(() -> !serving());
    }

    @Test
    public void aDriveWithNoReadablePartitionSaysSoAndEndsTheApp() throws Exception {
        // A single partition of 4096 zero bytes, with a partition type byte the app does not open.
        start("1", DriveImage.write(0x83, 1, new byte[4096]));
        UsbHost.answerPermission(stick, true);
        idle();
        assertEquals("/USB/", text(2131361989));
        // The path label still reads /USB/; confirming the dialog finishes the activity with exit
        // status 0.
        confirm("Not NTFS");
        assertTrue(activity.isFinishing());
        assertEquals("0", System.getProperty("usbotg.exit"));
    }

    @Test
    public void audioFocusTakenByOtherAppsLowersOrPausesTheMusic() throws Exception {
        playTrackOne();
        // The listener is taken from the last focus request the service made, so the calls below
        // act as the system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        MediaPlayer player = music.get().mediaPlayer;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking sets the volume to 0.1 and regaining focus restores 1.
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        View notification = shown(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1337));
        assertEquals(R.drawable.play_arrow_24, icon(notification.findViewById(R.id.play_pause_hook)));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
    }

    @Test
    public void aTrackThePlayerCannotOpenStopsTheMusicWithAToast() throws Exception {
        // The data source throws when set, so the player never prepares Track One.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK_ONE), new IOException("unreadable"));
        UsbStorageFragment fragment = playTrackOne();
        assertTrue(toasted(2131951924));
        // The error toast is shown, the bar stays hidden and the server is closed.
        assertEquals(View.GONE, fragment.rootView.findViewById(2131362300).getVisibility());
        waitFor(() -> !serving());
    }
}
