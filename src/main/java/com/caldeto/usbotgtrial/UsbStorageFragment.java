/*
 * Lets the user browse the partitions of a USB mass-storage device, copy entries from it to phone
 * storage, and view or play media directly from it. onStart finds the first device and asks for
 * USB permission. The permission broadcast runs initUsbVolume, which either loads the only
 * partition or shows PartitionSelectDialog; that dialog's OK loads the chosen partition through
 * loadPartition. Tapping a row stores the entry in the static selectedEntry and opens
 * FileActionDialog; this dialog and the others post numbered messages to the static uiHandler,
 * which calls back into the attached fragment. Copies run in AsyncTasks started by their progress
 * dialogs, while viewing and playback read from a loopback server that run() keeps alive on its
 * own thread.
 */
package com.caldeto.usbotgtrial;

import usb.UsbVolume;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.vfs.FsNode;
import filesystem.Partition;
import app.vfs.Volume;

import com.caldeto.showimage.SquareImageView;

import app.server.AcceptLoop;

import app.storage.DocumentPaths;
import app.storage.FileBrowserDialog;
import app.storage.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Stack;

@SuppressLint("DefaultLocale")
public class UsbStorageFragment extends Fragment implements Runnable, FileBrowserDialog.OnPathSelectedListener {
    /**
     * Set from the loaded partition's isExfat(); when true, prepareRuns is skipped for entries
     * whose size is zero, everywhere a copy or stream prepares an entry.
     */
    public static boolean skipEmptyFiles;
    /**
     * Index into usbVolume.getPartitions(); reset to 0 by initUsbVolume, changed by
     * PartitionSelectDialog, and read when message 1024 calls loadPartition.
     */
    public static int selectedPartitionIndex;
    /**
     * One display label per partition, built by initUsbVolume and shown as the single-choice list
     * of PartitionSelectDialog; it is index-aligned with partitionIndices.
     */
    public static CharSequence[] partitionLabels;
    /**
     * Maps a row of PartitionSelectDialog to a partition index; initUsbVolume fills it with i at
     * slot i.
     */
    public static Integer[] partitionIndices;
    /**
     * Last free-space reading in bytes, taken just before a copy starts or per file during a
     * multi-copy; CopyErrorDialog prints it as the available amount.
     */
    public static long availableStorageBytes;
    /**
     * Image entries of the folder on screen, sorted by NameComparator; openPhotoViewer and the
     * streaming AcceptLoop in image mode both read it.
     */
    public static ArrayList currentImageFiles;
    /**
     * Audio entries of the folder on screen, sorted by NameComparator; its order defines the track
     * indexes sent to the music service.
     */
    public static ArrayList currentAudioFiles;
    /**
     * URL-encoded names of currentAudioFiles in the same order, handed to the music service as its
     * playlist.
     */
    public static ArrayList encodedFileNames;
    /**
     * At most five image names around the selected one, passed to the photo viewer activity.
     */
    public static ArrayList imageFileNames;
    /**
     * Children of the folder on screen, sorted folders-first by entryComparator; backs the list
     * adapter.
     */
    public static List currentEntryList;
    /**
     * Cluster size of the loaded partition; the copy buffers are 40 or 100 times this value, and
     * AcceptLoop receives it too.
     */
    public static int sectorSize;
    /**
     * Root node of the loaded partition, kept so its image and audio lists can be read after
     * loading.
     */
    public static FsNode currentVolumeRoot;
    /**
     * Entries checked in multi-choice mode. The collection loop walks positions from last to
     * first, so the entries are stored, and later copied, in reverse display order.
     */
    public static ArrayList selectedEntries;
    /**
     * True while a multi-choice action mode is open; the back key only clears it, and the copy
     * tasks reset it when they end.
     */
    public static boolean isSelectionMode;
    /**
     * File the multi-copy is currently writing, built from the parent folder plus a checked entry
     * name.
     */
    public static File currentCopyTarget;
    /**
     * True from the moment audio playback is chosen until stopPlayback; taps, the back key and
     * onResume all branch on it.
     */
    public static boolean isAudioPlaying;
    /**
     * Position of selectedEntry in currentAudioFiles, sent to the music service as the starting
     * track.
     */
    public static int currentTrackIndex;
    /**
     * Static so the progress dialogs, the cancel paths and onDestroy can all reach the running
     * copy; at most one of each kind is referenced at a time.
     */
    private static SingleCopyTask singleCopyTask;
    private static DocumentCopyTask documentCopyTask;
    private static MultiCopyTask multiCopyTask;
    /**
     * Chooses the destination in startCopy: false writes into usbFolderName under external
     * storage, true writes into currentFolderPath picked through the folder browser.
     */
    public static boolean isCopyRequested;
    /**
     * Folder chosen in the folder browser or in the activity result; used as the destination for
     * both single and multi copies.
     */
    public static String currentFolderPath;
    /**
     * Size of the same-named file already present in the default folder; OverwriteDialog shows it
     * next to the source size.
     */
    public static long existingFileSize;
    /**
     * Distinguishes a multi-copy from a single copy once a destination has been picked;
     * onPathSelected and onActivityResult branch on it.
     */
    public static boolean isMultiCopyRequested;
    /**
     * Static so that run() on the server thread and releaseLocks share one lock instance.
     */
    protected static WifiManager.WifiLock wifiLock;
    /**
     * Name of the default destination folder under external storage; on API 30 and later onStart
     * and onResume set it to empty.
     */
    public static String usbFolderName = "JS_USB_OTG";
    /**
     * Destination kind: 1 means plain file paths; 2 means a document tree reached through the
     * saved URI. showFolderSelector sets it, and copyWithExternalStorage forces 1.
     */
    public static int storageMode = 1;
    /**
     * First device returned by UsbVolume.getDevices in onStart. It is closed and cleared on
     * detach, in onDestroy and by the exit dialogs.
     */
    private static UsbVolume usbVolume;
    /**
     * Replaced by a fresh handler in every onCreateView; the dialogs post to this static field, so
     * messages always reach the most recently attached fragment.
     */
    private static UiHandler uiHandler;
    /**
     * Path shown to the user, always starting at the separator followed by "USB"; a folder name is
     * appended when entering a folder and the last segment is removed on back.
     */
    public static String currentPath;
    /**
     * Folder currently being shown after a tap or back step; it mirrors the node passed to
     * loadFolder.
     */
    public static FsNode selectedFolder;
    /**
     * Entry the user last tapped; almost every action, dialog and copy task reads its name and
     * size from here.
     */
    public static FsNode selectedEntry;
    public static File destinationFile;
    public static DocumentFile destinationDocument;
    /**
     * Progress bar maximum for a single copy, equal to size / 100; the task reports position /
     * 100, so both use the same unit. For example, a 1,000,000-byte file gives a maximum of 10000.
     */
    public static int singleCopyMax;
    /**
     * Same unit as singleCopyMax, but for the document-tree copy started from startCopy in storage
     * mode 2.
     */
    public static int documentCopyMax;
    /**
     * Parents of the folders entered, pushed on every folder tap and popped by the back key, so
     * its depth always matches the number of segments after "/USB".
     */
    public static Deque folderStack;
    /**
     * True on NTFS partitions. The copy buffer is then sectorSize * 100 instead of sectorSize *
     * 40; for example, with 4096-byte clusters this means 409600 bytes instead of 163840.
     */
    public static boolean useLargeBuffer;
    private static final String[] requiredPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Remembers which action was waiting for the storage permission: 1 is copy to the default
     * folder, 2 is choose a destination, 4 is multi-copy. resumePendingAction replays it after a
     * grant.
     */
    public static int pendingRequestCode = 0;
    /**
     * Set by the cancel listeners and by the copy tasks' I/O error paths; the finish handlers use
     * it to skip the completion toast, then clear it.
     */
    private static boolean isCopyCancelled = false;
    /**
     * Write descriptor of the pending MediaStore row on API 30 and later; SingleCopyTask writes
     * through it and closes it.
     */
    public static ParcelFileDescriptor destinationFileDescriptor = null;
    /**
     * Values of the MediaStore row; finishFileCopy reuses the object to clear is_pending.
     */
    public static ContentValues mediaContentValues = null;
    public static ContentResolver contentResolver = null;
    public static Uri mediaUri = null;
    // Folders first, then case-insensitive by name
    private static final Comparator entryComparator = new Comparator() {
        // Folders sort before files; for two entries of the same kind, names compare ignoring
        // case. For example, folder "zeta" comes before file "Alpha", and file "apple" comes
        // before file "Banana".
        public int compareNames(FsNode first, FsNode second) {
            if (first.isDirectory() && !second.isDirectory()) {
                return -1;
            }
            if (second.isDirectory() && !first.isDirectory()) {
                return 1;
            }
            return first.getName().compareToIgnoreCase(second.getName());
        }

        // Adapts the raw Comparator interface to the typed comparison; every element must be an
        // FsNode, or the cast throws.
        @Override
        public int compare(Object first, Object second) {
            return compareNames((FsNode) first, (FsNode) second);
        }
    };
    /**
     * Made visible only when the next folder has more than 50 children, and hidden again once the
     * new list is bound.
     */
    public ProgressBar loadingProgressBar;
    private boolean isServerStarted;
    /**
     * Created lazily by acquireWakeLock and held while the streaming server runs.
     */
    PowerManager.WakeLock wakeLock;
    private FileListAdapter adapter;
    private UsbManager usbManager = null;
    /**
     * Hosts the repeating progressUpdater; removing its callbacks is how every path stops the
     * seek-bar updates.
     */
    public Handler mainHandler = new Handler();
    public View rootView = null;
    public ListView fileListView = null;
    public TextView emptyTextView = null;
    public TextView pathTextView = null;
    /**
     * These three counters are filled by initUsbVolume while classifying partitions and are used
     * to size the label arrays.
     */
    public int ntfsPartitionCount = 0;
    public int fat32PartitionCount = 0;
    public int exfatPartitionCount = 0;
    /**
     * When true, run() hands AcceptLoop the image list instead of the audio list.
     */
    public boolean isImageMode = false;
    /**
     * Position of the selected image; after openPhotoViewer it is relative to the window of at
     * most five names sent to the viewer.
     */
    public int currentImageIndex = 0;
    public ServiceConnection musicServiceConnection = null;
    public MusicPlayServiceUSB musicService = null;
    public TextView nowPlayingView = null;
    public Intent musicServiceIntent = null;
    public boolean isMusicBound = false;
    /**
     * Duration reported by the service when playback starts; progressUpdater converts positions
     * against it.
     */
    public int trackDurationMs = 0;
    public ImageButton playPauseButton = null;
    public ImageButton nextButton = null;
    public ImageButton previousButton = null;
    public ImageButton shuffleButton = null;
    public ImageButton repeatButton = null;
    public SeekBar seekBar = null;
    public TextView elapsedTimeView = null;
    public TextView remainingTimeView = null;
    public Thread serverThread = null;
    public ServerSocket serverSocket = null;
    /**
     * Loop condition for run(); stopStreamingServer sets it, startStreamingServer clears it, and
     * run() clears it again on exit.
     */
    public boolean isServerStopping = false;
    /**
     * Current accept thread; run() replaces it whenever it has died.
     */
    private AcceptLoop streamServerTask = null;
    public boolean isUsbAttached = false;
    /**
     * Preference-like setting for taps on media files: "1" opens FileActionDialog, "0" plays
     * immediately through message 1. onStart and onResume reset it to "1".
     */
    public String clickActionSetting = "1";
    public SharedPreferences preferences = null;
    public boolean isPreferencesLoaded = false;
    /**
     * Last display rotation seen; onConfigurationChanged rebinds the rows only when it changes.
     */
    private int lastRotation = 0;
    public File pendingFile = null;
    /**
     * Blocks list taps while an audio track is starting. It is cleared by the
     * START_PROGRESSBAR_TIMER_USB broadcast, by the back key and by stopPlayback.
     */
    private boolean isNavigationBusy = false;
    private FileCopyProgressDialog singleCopyDialog = null;
    private DocumentCopyProgressDialog documentCopyDialog = null;
    private MultiCopyProgressDialog multiCopyDialog = null;
    /**
     * Kept so onPathSelected can dismiss the browser that delivered the path.
     */
    private FileBrowserDialog launchFolderSelectionUsb = null;
    /**
     * The row action dialog; most actions dismiss it first so only one is on screen.
     */
    private FileActionDialog currentDialog = null;
    private GuideDialog guideDialog = null;
    private DriveSelectDialog driveDialog = null;
    /**
     * First visible row for each level entered, pushed with folderStack and popped by loadFolder
     * on back navigation to restore the scroll position.
     */
    private final Stack pathPositionStack = new Stack<>();
    /**
     * Set only by the back key so that loadFolder restores the saved scroll position instead of
     * jumping to the top.
     */
    private boolean isBackNavigation = false;
    private AbsListView.MultiChoiceModeListener multiChoiceListener = null;
    /**
     * Listens for local broadcasts from the music service. onCreate registers it through
     * LocalBroadcastManager, and onDestroy unregisters it.
     */
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast action doubles as the extra key carrying the track name.
            if ("UPDATE AUDIO FILE NAME_USB".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("UPDATE AUDIO FILE NAME_USB");
                nowPlayingView.setText(fileName);
            } else if ("START_PROGRESSBAR_TIMER_USB".equals(intent.getAction())) {
                // Playback has begun: read the duration, release the tap lock set by
                // playSelectedMedia, and start the 100 ms progress loop.
                trackDurationMs = musicService.getDuration();
                String duration = MediaUtils.formatDuration(trackDurationMs);
                remainingTimeView.setText(duration);
                synchronized (this) {
                    isNavigationBusy = false;
                }
                mainHandler.postDelayed(progressUpdater, 100L);
            } else if ("STOP_PROGRESSBAR_TIMER_USB".equals(intent.getAction())) {
                mainHandler.removeCallbacks(progressUpdater);
            } else if ("EXIT_FROM_NOTIFICATION_USB".equals(intent.getAction())) {
                MyApplication.setSessionActive(false);
                stopPlayback();
                getActivity().finishAndRemoveTask();
                System.exit(0);
            } else if ("UPDATE_PLAYNPAUSE_IMAGE_USB".equals(intent.getAction())) {
                ImageView button;
                int imageResource;
                // The button image follows the service's playing state at the moment the broadcast
                // arrives.
                if (musicService.isPlaying()) {
                    button = playPauseButton;
                    imageResource = 2131231003;
                } else {
                    if (musicService.isPlaying()) {
                        return;
                    }
                    button = playPauseButton;
                    imageResource = 2131231004;
                }
                button.setImageResource(imageResource);
            } else if ("STOP_MUSIC_PLAYER_USB".equals(intent.getAction())) {
                showToast(getString(2131951924));
                stopPlayback();
            }
        }
    };
    /**
     * onStart registers this receiver for the USB permission result plus either the attach action
     * (no device found) or the detach action (device found).
     */
    private final BroadcastReceiver usbEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // The session is marked active before anything else, so a later onStart does not
                // repeat the device lookup and permission request.
                if ("com.android.caldeto.usbotg.USB_PERMISSION".equals(action)) {
                    synchronized (this) {
                        MyApplication.setSessionActive(true);
                        UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                        // Only a granted permission for a present device opens the volume; a
                        // denial leaves the screen as it is.
                        if (intent.getBooleanExtra("permission", false) && device != null) {
                            // Result codes: 0 shows the root path; 1 shows NotNtfsDialog, which
                            // exits the app; 4 shows PermissionDeniedDialog, which also exits; 2,
                            // an I/O error, changes nothing.
                            int result = initUsbVolume();
                            if (result != 0) {
                                if (result != 1) {
                                    if (result == 4) {
                                        new PermissionDeniedDialog().show(getActivity().getSupportFragmentManager(),
                                                "Permission Not Granted");
                                    }
                                } else {
                                    String separator = File.separator;
                                    pathTextView.setText(separator + "USB" + separator);
                                    new NotNtfsDialog().show(getActivity().getSupportFragmentManager(), "Not NTFS");
                                }
                            } else {
                                String separator = File.separator;
                                pathTextView.setText(separator + "USB" + separator);
                            }
                        }
                    }
                } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                    synchronized (this) {
                        if ((UsbDevice) intent.getParcelableExtra("device") != null) {
                            if (usbVolume != null) {
                                usbVolume.close();
                                usbVolume = null;
                            }
                            isUsbAttached = false;
                            if (isAudioPlaying && musicService != null) {
                                mainHandler.removeCallbacks(progressUpdater);
                                playPauseButton.setImageResource(2131231004);
                                musicService.releasePlayer();
                                musicServiceIntent = new Intent(getActivity().getApplicationContext(),
                                        MusicPlayServiceUSB.class);
                                musicServiceIntent.setPackage(getActivity().getPackageName());
                                getActivity().getApplicationContext().stopService(musicServiceIntent);
                                if (isMusicBound && musicServiceConnection != null) {
                                    getActivity().getApplicationContext().unbindService(musicServiceConnection);
                                    isMusicBound = false;
                                    musicServiceConnection = null;
                                }
                                musicServiceIntent = null;
                            }
                            stopStreamingServer();
                            MyApplication.setSessionActive(false);
                            getActivity().finishAndRemoveTask();
                            System.exit(0);
                        }
                    }
                } else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                    synchronized (this) {
                        MyApplication.setSessionActive(false);
                        getActivity().finishAndRemoveTask();
                        System.exit(0);
                    }
                }
            }
        }
    };
    /**
     * Written by progressUpdater before it posts to the UI thread, and read inside that posted
     * runnable.
     */
    public int progressPosition = 0;
    public String elapsedText = "";
    /**
     * Self-reposting 100 ms loop that moves the seek bar and elapsed time. It stops reposting when
     * the service is gone, and also ends silently once the fragment has no activity.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            MusicPlayServiceUSB service = musicService;
            if (service != null) {
                long position = service.getPosition();
                elapsedText = MediaUtils.formatDuration(position);
                progressPosition = MediaUtils.percentOf(position, trackDurationMs);
                // Returning here skips the repost, so a detached fragment ends the loop for good.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(progressPosition);
                        elapsedTimeView.setText(elapsedText);
                    }
                });
                mainHandler.postDelayed(this, 100L);
            }
        }
    };
    /**
     * Registered as a field initializer so registration happens before the fragment is created,
     * which the androidx result API requires.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback() {
                @Override
                public void onActivityResult(Object result) {
                    onResult((Map) result);
                }

                // The result map is ignored and the permission is checked again; only a grant
                // replays the pending action, and a denial does nothing.
                public void onResult(Map result) {
                    if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")
                            == PackageManager.PERMISSION_GRANTED) {
                        resumePendingAction();
                    }
                }
            });

    /**
     * Request code 1 marks the document-tree pick; onActivityResult accepts the result only when
     * it points at a volume root.
     */
    private void launchDocumentTreePicker() {
        DialogFragment dialog = this.guideDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.guideDialog = null;
        }
        startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 1);
    }

    /**
     * Clearing the field lets the next acquireWakeLock build a fresh lock.
     */
    private void releaseWakeLock() {
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null) {
            lock.release();
            wakeLock = null;
        }
    }

    private void releaseWifiLock() {
        WifiManager.WifiLock lock = wifiLock;
        if (lock != null) {
            lock.release();
            wifiLock = null;
        }
    }

    /**
     * Called by PartitionSelectDialog as the user moves through the list; nothing loads until its
     * OK button posts message 1024.
     */
    public static void setPartitionIndex(int index) {
        selectedPartitionIndex = index;
    }

    // A name read from the volume must denote a single entry inside the destination folder
    private static String checkedName(String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
                || name.indexOf(File.separatorChar) >= 0 || name.indexOf('\0') >= 0) {
            throw new IOException("Invalid file name: " + name);
        }
        return name;
    }

    // 0: opened, 1: no usable partition, 2: I/O error, 4: device not available
    private int initUsbVolume() {
        UsbVolume volume = usbVolume;
        if (volume == null) {
            return 4;
        }
        try {
            if (!volume.init()) {
                return 4;
            }
            selectedPartitionIndex = 0;
            this.ntfsPartitionCount = 0;
            this.fat32PartitionCount = 0;
            this.exfatPartitionCount = 0;
            int size = usbVolume.getPartitions().size();
            // A device without partitions is reported as code 1, the same as having no usable
            // partition.
            if (size == 0) {
                return 1;
            }
            if (size > 0) {
                // With one partition there is nothing to choose, so it loads at once and returns
                // loadPartition's result, which is always 0.
                if (size == 1) {
                    selectedPartitionIndex = 0;
                    return loadPartition(0);
                }
                if (size > 1) {
                    // First pass: NTFS is coded 1, exFAT 4, and every other partition 2, which is
                    // labelled FAT32.
                    Integer[] partitionTypes = new Integer[size];
                    for (int i = 0; i < size; i++) {
                        Volume partitionVolume = ((Partition) usbVolume.getPartitions().get(i)).getVolume();
                        if (partitionVolume.isNtfs()) {
                            partitionTypes[i] = 1;
                            this.ntfsPartitionCount++;
                        } else if (!partitionVolume.isNtfs()) {
                            if (partitionVolume.isExfat()) {
                                partitionTypes[i] = 4;
                                this.exfatPartitionCount++;
                            } else {
                                partitionTypes[i] = 2;
                                this.fat32PartitionCount++;
                            }
                        }
                    }
                    int ntfsCount = this.ntfsPartitionCount;
                    if (ntfsCount == 0 && this.fat32PartitionCount == 0 && this.exfatPartitionCount == 0) {
                        return 1;
                    }
                    int fat32Count = this.fat32PartitionCount;
                    int exfatCount = this.exfatPartitionCount;
                    // Each partition increments exactly one counter, so these arrays hold one slot
                    // per partition and index i always fits.
                    partitionLabels = new CharSequence[ntfsCount + fat32Count + exfatCount];
                    partitionIndices = new Integer[ntfsCount + fat32Count + exfatCount];
                    for (int i = 0; i < size; i++) {
                        Volume partitionVolume = ((Partition) usbVolume.getPartitions().get(i)).getVolume();
                        if (partitionTypes[i].intValue() == 1) {
                            // Labels combine the type with the formatted total size;
                            // partitionIndices[i] = i keeps the dialog row and the partition
                            // aligned.
                            partitionLabels[i] = "NTFS   " + MediaUtils.formatFileSize(partitionVolume.getTotalSize());
                            partitionIndices[i] = i;
                        } else if (partitionTypes[i].intValue() == 2) {
                            partitionLabels[i] = "FAT32   " + MediaUtils.formatFileSize(partitionVolume.getTotalSize());
                            partitionIndices[i] = i;
                        } else if (partitionTypes[i].intValue() == 4) {
                            partitionLabels[i] = "EXFAT   " + MediaUtils.formatFileSize(partitionVolume.getTotalSize());
                            partitionIndices[i] = i;
                        }
                    }
                    // Returns 0 while the choice is pending; the chosen partition is loaded later
                    // by message 1024 from the dialog's OK.
                    new PartitionSelectDialog().show(getActivity().getSupportFragmentManager(), "Partition Select USB");
                }
            }
            return 0;
        } catch (IOException e) {
            return 2;
        }
    }

    /**
     * Posts to the UI thread so worker threads can call it; the message is dropped when the
     * fragment has no activity.
     */
    private void showToast(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Non-reference-counted, so repeated acquires from successive server runs are undone by a
     * single release.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.caldeto.usbotgtrial:WebDAV");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * Same pattern as the wake lock: created once, not reference-counted, released by
     * releaseWifiLock when the server loop ends.
     */
    private void acquireWifiLock() {
        if (wifiLock == null) {
            wifiLock = ((WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock("usbotgfornexus");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    /**
     * Registers the music-service receiver and prepares the multi-choice listener used when list
     * selection mode is active.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        IntentFilter filter = new IntentFilter("UPDATE AUDIO FILE NAME_USB");
        filter.addAction("START_PROGRESSBAR_TIMER_USB");
        filter.addAction("STOP_PROGRESSBAR_TIMER_USB");
        filter.addAction("EXIT_FROM_NOTIFICATION_USB");
        filter.addAction("UPDATE_PLAYNPAUSE_IMAGE_USB");
        filter.addAction("STOP_MUSIC_PLAYER_USB");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(localBroadcastReceiver, filter);
        multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // Both copy items gather the checked rows into selectedEntries, closing the
                    // action mode first so isSelectionMode is false before startMultiCopy chooses
                    // a destination.
                    case 2131362257:
                    case 2131362258: {
                        // The list object is reused across selections, so earlier choices are
                        // cleared rather than appended to.
                        ArrayList list = selectedEntries;
                        if (list != null) {
                            list.clear();
                        } else {
                            selectedEntries = new ArrayList<>();
                        }
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (fileListView.isItemChecked(i)) {
                                selectedEntries.add((FsNode) adapter.getItem(i));
                            }
                        }
                        mode.finish();
                        isSelectionMode = false;
                        startMultiCopy();
                        return true;
                    }
                    case 2131362261: {
                        // Check all items unless every item is already checked, then uncheck all
                        boolean allChecked = true;
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (!fileListView.isItemChecked(i)) {
                                allChecked = false;
                                break;
                            }
                        }
                        if (!allChecked) {
                            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                fileListView.setItemChecked(i, true);
                            }
                        } else {
                            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                fileListView.setItemChecked(i, false);
                            }
                        }
                        return true;
                    }
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Selecting entries stops audio, so the streaming server is not serving a playlist
                // while a copy is chosen.
                if (isAudioPlaying) {
                    stopPlayback();
                }
                mode.getMenuInflater().inflate(2131689475, menu);
                isSelectionMode = true;
                // A fresh selection starts as not yet a multi-copy; startMultiCopy sets the flag
                // once the copy action is chosen.
                isMultiCopyRequested = false;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing the mode and rebinding removes the checked look from recycled rows.
                isSelectionMode = false;
                adapter.notifyDataSetChanged();
                fileListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Title reads as the checked count followed by a localized word, updated on every
                // toggle.
                mode.setTitle(fileListView.getCheckedItemCount() + " " + getString(2131951895));
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        };
    }

    /**
     * Handles message 8, choosing where a single copy goes. Access denied shows a dialog; when OTG
     * is off or description lookup is unsupported, it goes straight to the internal folder
     * browser; otherwise DriveSelectDialog asks internal or external.
     */
    public void showStorageChooser() {
        DialogFragment dialog = this.currentDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.currentDialog = null;
        }
        DialogFragment nextDialog;
        FragmentManager manager;
        String tag;
        if (MyApplication.isAccessDenied()) {
            nextDialog = new AccessDeniedDialog();
            manager = getActivity().getSupportFragmentManager();
            tag = "ACCESS DENIED";
        } else {
            if (!MyApplication.isOtgEnabled() || !MediaUtils.supportsDescriptionLookup()) {
                // Clearing the flag ensures the chosen folder leads to startCopy, not to a
                // multi-copy.
                isMultiCopyRequested = false;
                showFolderSelector(true);
                return;
            }
            isMultiCopyRequested = false;
            DriveSelectDialog driveSelectDialog = DriveSelectDialog.newInstance();
            nextDialog = driveSelectDialog;
            driveDialog = driveSelectDialog;
            manager = getActivity().getSupportFragmentManager();
            tag = "DriveSelecionDialogUSB";
        }
        nextDialog.show(manager, tag);
    }

    /**
     * API 30+ path of message 4: it creates a pending MediaStore row for selectedEntry and opens
     * it for writing. It then shows the progress dialog, whose SingleCopyTask fills the row;
     * finishFileCopy clears is_pending.
     */
    public void copyToMediaStore() {
        DialogFragment dialog = this.currentDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.currentDialog = null;
        }
        String mimeType = MediaUtils.getMimeType(selectedEntry.getName());
        int mediaType = MediaUtils.getMediaTypeCode(mimeType);
        try {
            // Preparing the entry's runs is skipped for empty files on exFAT; an IOException here
            // is swallowed and the copy still goes ahead.
            if (!skipEmptyFiles || selectedEntry.getSize() > 0L) {
                selectedEntry.prepareRuns();
            }
        } catch (IOException e) {}
        availableStorageBytes = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath())
                .getAvailableBytes();
        // A file exactly as large as the free space is refused too; for example, 2 GB needed
        // against 2 GB free shows CopyErrorDialog.
        if (selectedEntry.getSize() >= availableStorageBytes) {
            isCopyRequested = false;
            new CopyErrorDialog().show(getActivity().getSupportFragmentManager(), "File Download Error USB");
            return;
        }
        mediaContentValues = new ContentValues();
        try {
            mediaContentValues.put("_display_name", selectedEntry.getName());
            mediaContentValues.put("mime_type", mimeType);
            Uri contentUri;
            // The media type code picks the collection and folder: 1 Movies (video), 2 Music
            // (audio), 3 Pictures (images), 4 and 5 Downloads. Other codes leave contentUri null.
            if (mediaType == 1) {
                mediaContentValues.put("relative_path", Environment.DIRECTORY_MOVIES);
                contentUri = MediaStore.Video.Media.getContentUri("external_primary");
            } else if (mediaType == 2) {
                mediaContentValues.put("relative_path", Environment.DIRECTORY_MUSIC);
                contentUri = MediaStore.Audio.Media.getContentUri("external_primary");
            } else if (mediaType == 3) {
                mediaContentValues.put("relative_path", Environment.DIRECTORY_PICTURES);
                contentUri = MediaStore.Images.Media.getContentUri("external_primary");
            } else if (mediaType == 4) {
                mediaContentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
                contentUri = MediaStore.Downloads.getContentUri("external_primary");
            } else if (mediaType == 5) {
                mediaContentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
                contentUri = MediaStore.Downloads.getContentUri("external_primary");
            } else {
                contentUri = null;
            }
            // is_pending keeps the new row hidden from other apps until finishFileCopy sets it
            // back to 0.
            mediaContentValues.put("is_pending", 1);
            mediaUri = contentResolver.insert(contentUri, mediaContentValues);
            destinationFileDescriptor = contentResolver.openFileDescriptor(mediaUri, "w", null);
        } catch (Exception e) {
            mediaContentValues.put("is_pending", 0);
            showToast(getString(2131951930));
            return;
        }
        // Sets the dialog's maximum before showing it, because FileCopyProgressDialog reads
        // singleCopyMax when its view is created.
        singleCopyMax = (int) (selectedEntry.getSize() / 100L);
        (singleCopyDialog = FileCopyProgressDialog.newInstance()).show(getActivity().getSupportFragmentManager(),
                "Progress CopyTask");
    }

    /**
     * Handles message 1. Images open the photo viewer, audio starts the bound music service, and
     * remuxable video streams to the in-app video player; other types fall through with nothing
     * done.
     */
    public void playSelectedMedia() {
        DialogFragment dialog = this.currentDialog;
        String extension = null;
        if (dialog != null) {
            dialog.dismiss();
            this.currentDialog = null;
        }
        if (MediaUtils.isImageFile(selectedEntry.getName())) {
            isImageMode = true;
            isAudioPlaying = false;
            MyApplication.setPhotoViewerOpen(true);
            openPhotoViewer();
        } else if (MediaUtils.isAudioFile(selectedEntry.getName())) {
            isAudioPlaying = true;
            isImageMode = false;
            // Taps are ignored until the service broadcasts that the track started.
            isNavigationBusy = true;
            startMusicPlayback();
        } else if (MediaUtils.isRemuxableFile(selectedEntry.getName())) {
            isImageMode = false;
            isAudioPlaying = false;
            try {
                if (!skipEmptyFiles || selectedEntry.getSize() > 0L) {
                    selectedEntry.prepareRuns();
                }
                // 524288000 bytes is 500 MiB; anything larger is refused with StreamingDialog
                // instead of being served.
                if (selectedEntry.getSize() > 524288000L) {
                    showStreamingNotAvailable();
                    return;
                }
                // The server must be running before the player receives the URL, since the player
                // fetches from the loopback port.
                startStreamingServer();
                int lastIndexOf = selectedEntry.getName().lastIndexOf('.');
                if (lastIndexOf != -1) {
                    extension = selectedEntry.getName().substring(lastIndexOf + 1).toLowerCase();
                }
                if (extension != null) {
                    switch (extension) {
                        case "ts":
                        case "3gp":
                        case "avi":
                        case "flv":
                        case "m4v":
                        case "mkv":
                        case "mp4":
                        case "mov":
                        case "mpg":
                        case "mts":
                        case "wmv":
                        case "m2ts":
                        case "mpeg":
                        case "webm":
                            break;
                        default:
                            break;
                    }
                }
                // URLEncoder turns spaces into '+' and escapes reserved characters, so for example
                // "My Clip.mp4" becomes "My+Clip.mp4" in the request path.
                String name = selectedEntry.getName();
                try {
                    name = URLEncoder.encode(name, "UTF-8");
                } catch (UnsupportedEncodingException e) {}
                // The host and port match the socket bound in openServerSocket; File.separator
                // serves as the URL slash.
                String url = "http://localhost:55756" + File.separator + name;
                Intent intent = new Intent("com.caldeto.usbotgtrial.VideoPlayerActivity");
                // Setting the package keeps the implicit action inside this app.
                intent.setPackage(getActivity().getPackageName());
                intent.putExtra("contentUri", Uri.parse(url));
                intent.putExtra("pure_filename", selectedEntry.getName());
                intent.putExtra("fromNetwork", true);
                startActivity(intent);
            } catch (IOException e) {}
        }
    }

    /**
     * Chooses the destination for a multi-copy. On API 23–29 a missing storage permission is
     * requested first through message 16384, with pendingRequestCode 4 so resumePendingAction
     * repeats this choice after a grant.
     */
    public void startMultiCopy() {
        DialogFragment dialog;
        // On API 30 and later no permission check is made, only the access and OTG checks.
        if (MediaUtils.isApi30OrLater()) {
            if (MyApplication.isAccessDenied()) {
                isMultiCopyRequested = false;
                dialog = new AccessDeniedDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "ACCESS DENIED");
                return;
            }
            if (MyApplication.isOtgEnabled() && MediaUtils.supportsDescriptionLookup()) {
                isMultiCopyRequested = true;
                (driveDialog = DriveSelectDialog.newInstance()).show(getActivity().getSupportFragmentManager(),
                        "DriveSelectionDialogUSB");
                return;
            }
        } else if (MediaUtils.isApi23OrLater()) {
            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                Handler handler = uiHandler;
                if (handler != null) {
                    Message message = handler.obtainMessage(16384);
                    pendingRequestCode = 4;
                    uiHandler.sendMessage(message);
                }
                return;
            }
            if (MyApplication.isAccessDenied()) {
                isMultiCopyRequested = false;
                dialog = new AccessDeniedDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "ACCESS DENIED");
                return;
            }
            if (MyApplication.isOtgEnabled() && MediaUtils.supportsDescriptionLookup()) {
                isMultiCopyRequested = true;
                (driveDialog = DriveSelectDialog.newInstance()).show(getActivity().getSupportFragmentManager(),
                        "DriveSelectionDialogUSB");
                return;
            }
        } else {
            if (MyApplication.isAccessDenied()) {
                isMultiCopyRequested = false;
                dialog = new AccessDeniedDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "ACCESS DENIED");
                return;
            }
            if (MyApplication.isOtgEnabled() && MediaUtils.supportsDescriptionLookup()) {
                isMultiCopyRequested = true;
                (driveDialog = DriveSelectDialog.newInstance()).show(getActivity().getSupportFragmentManager(),
                        "DriveSelectionDialogUSB");
                return;
            }
        }
        // Reached when OTG is off or lookup is unsupported: the internal folder browser is shown
        // with the multi-copy flag set.
        isMultiCopyRequested = true;
        showFolderSelector(true);
    }

    /**
     * Builds the view, replaces the static handler with one bound to this fragment, and resets the
     * navigation state to the "/USB" root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        (uiHandler = new UiHandler(Looper.getMainLooper())).attachFragment(this);
        // The navigation stacks and name lists start empty for each new view.
        folderStack = new ArrayDeque<>();
        contentResolver = getActivity().getContentResolver();
        rootView = inflater.inflate(2131558476, container, false);
        currentPath = File.separator + "USB";
        encodedFileNames = new ArrayList<>();
        imageFileNames = new ArrayList<>();
        emptyTextView = (TextView) rootView.findViewById(2131362520);
        (pathTextView = (TextView) rootView.findViewById(2131361989)).setText(getString(2131951952));
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        setupListView();
        fileListView.setVisibility(View.GONE);
        (loadingProgressBar = (ProgressBar) rootView.findViewById(2131362218)).setVisibility(View.INVISIBLE);
        ((LinearLayout) rootView.findViewById(2131362300)).setVisibility(View.GONE);
        (playPauseButton = (ImageButton) rootView.findViewById(2131361927)).setImageResource(2131231003);
        // Presses are ignored until the service has prepared its player; the image is chosen from
        // the state before togglePlayPause flips it.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicPlayServiceUSB service = musicService;
                if (service != null) {
                    if (!service.isPrepared()) {
                        return;
                    }
                    if (musicService.isPlaying()) {
                        playPauseButton.setImageResource(2131231004);
                    } else if (!musicService.isPlaying()) {
                        playPauseButton.setImageResource(2131231003);
                    }
                    musicService.togglePlayPause();
                }
            }
        });
        (nextButton = (ImageButton) rootView.findViewById(2131361931)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicPlayServiceUSB service = musicService;
                if (service != null) {
                    if (!service.isPrepared()) {
                        return;
                    }
                    playPauseButton.setImageResource(2131231003);
                    mainHandler.removeCallbacks(progressUpdater);
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                    elapsedTimeView.setText("");
                    remainingTimeView.setText("");
                    musicService.playNext();
                }
            }
        });
        (previousButton = (ImageButton) rootView.findViewById(2131361923))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MusicPlayServiceUSB service = musicService;
                        if (service != null) {
                            if (!service.isPrepared()) {
                                return;
                            }
                            playPauseButton.setImageResource(2131231003);
                            mainHandler.removeCallbacks(progressUpdater);
                            seekBar.setProgress(0);
                            seekBar.setMax(100);
                            elapsedTimeView.setText("");
                            remainingTimeView.setText("");
                            musicService.playPrevious();
                        }
                    }
                });
        (shuffleButton = (ImageButton) rootView.findViewById(2131361939)).setImageResource(2131231009);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShuffleDialog().show(getActivity().getSupportFragmentManager(), "ShuffleNotAvailable");
            }
        });
        (repeatButton = (ImageButton) rootView.findViewById(2131361935)).setImageResource(2131231006);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RepeatDialog().show(getActivity().getSupportFragmentManager(), "RepeatNotAvailable");
            }
        });
        (seekBar = (SeekBar) rootView.findViewById(2131362377)).setPadding(0, 0, 0, 0);
        // Updates pause while the thumb is dragged. On release the 0–100 bar value is scaled to
        // the duration with scalePercent, the service seeks, and the updater restarts.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                mainHandler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mainHandler.removeCallbacks(progressUpdater);
                MusicPlayServiceUSB service = musicService;
                if (service != null) {
                    int duration = service.getDuration();
                    int position = MediaUtils.scalePercent(bar.getProgress(), duration);
                    musicService.seekTo(position);
                    startProgressUpdates();
                }
            }
        });
        elapsedTimeView = (TextView) rootView.findViewById(2131361986);
        remainingTimeView = (TextView) rootView.findViewById(2131362531);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Back is handled in priority order: leave selection mode, stop audio, leave the app at
        // the root, or go up one folder.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    isNavigationBusy = false;
                    if (isSelectionMode) {
                        isSelectionMode = false;
                        return true;
                    }
                    if (isAudioPlaying) {
                        stopPlayback();
                        return true;
                    }
                    String separator = File.separator;
                    // At the root, returning false lets the activity handle back; the saved scroll
                    // positions are discarded and the session flag cleared.
                    if (currentPath.equals(separator + "USB")) {
                        MyApplication.setSessionActive(false);
                        pathPositionStack.clear();
                        return false;
                    }
                    // Removes the last segment, for example "/USB/Music/Live" becomes
                    // "/USB/Music".
                    int lastIndexOf = currentPath.lastIndexOf(separator);
                    currentPath = currentPath.substring(0, lastIndexOf);
                    pathTextView.setText(currentPath + separator);
                    // Pops the parent pushed by onItemClick, keeping folderStack and currentPath
                    // in step.
                    FsNode parentFolder = (FsNode) folderStack.pop();
                    selectedFolder = parentFolder;
                    int childCount = 0;
                    try {
                        childCount = parentFolder.listChildren().length;
                    } catch (IOException e) {}
                    View progressView = loadingProgressBar;
                    // Large folders show the spinner before loading; loadFolder hides it again.
                    if (progressView != null && childCount > 50) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    isBackNavigation = true;
                    loadFolder(parentFolder);
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * The progress dialog's onViewCreated creates and runs MultiCopyTask, so showing it is what
     * starts the copy.
     */
    public void showMultiCopyProgress() {
        DialogFragment dialog;
        FragmentManager manager;
        String tag;
        if (MyApplication.isAccessDenied()) {
            isMultiCopyRequested = false;
            dialog = new AccessDeniedDialog();
            manager = getActivity().getSupportFragmentManager();
            tag = "ACCESS DENIED";
        } else {
            MultiCopyProgressDialog progressDialog = MultiCopyProgressDialog.newInstance();
            dialog = progressDialog;
            multiCopyDialog = progressDialog;
            manager = getActivity().getSupportFragmentManager();
            tag = "Progress MultiCopyTask";
        }
        dialog.show(manager, tag);
    }

    /**
     * Releases everything this fragment started: the USB receiver, music service, streaming
     * server, USB volume, and any single or multi copy.
     */
    @Override
    public void onDestroy() {
        // onStart skips registration when the session is already active, and unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        try {
            getActivity().unregisterReceiver(usbEventReceiver);
        } catch (IllegalArgumentException e) {}
        if (isAudioPlaying && musicService != null) {
            mainHandler.removeCallbacks(progressUpdater);
            playPauseButton.setImageResource(2131231004);
            musicService.releasePlayer();
            (musicServiceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceUSB.class))
                    .setPackage(getActivity().getPackageName());
            getActivity().getApplicationContext().stopService(musicServiceIntent);
            if (isMusicBound && musicServiceConnection != null) {
                getActivity().getApplicationContext().unbindService(musicServiceConnection);
                isMusicBound = false;
                musicServiceConnection = null;
            }
            musicServiceIntent = null;
        }
        // The flag is cleared even when no service was running, so a new view starts without audio
        // state.
        isAudioPlaying = false;
        stopStreamingServer();
        UsbVolume volume = usbVolume;
        if (volume != null) {
            volume.close();
            usbVolume = null;
        }
        AsyncTask task = singleCopyTask;
        if (task != null) {
            task.cancel(true);
        }
        AsyncTask multiTask = multiCopyTask;
        if (multiTask != null) {
            multiTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(localBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Handles message 2, streaming selectedEntry over the loopback server to whatever app accepts
     * ACTION_VIEW for the guessed MIME type.
     */
    public void openWithExternalApp() {
        DialogFragment dialog = this.currentDialog;
        String extension = null;
        if (dialog != null) {
            dialog.dismiss();
            this.currentDialog = null;
        }
        isImageMode = false;
        isAudioPlaying = false;
        try {
            if (!skipEmptyFiles || selectedEntry.getSize() > 0L) {
                selectedEntry.prepareRuns();
            }
            // Uses the same 500 MiB limit as playSelectedMedia.
            if (selectedEntry.getSize() > 524288000L) {
                showStreamingNotAvailable();
                return;
            }
            startStreamingServer();
            int lastIndexOf = selectedEntry.getName().lastIndexOf('.');
            if (lastIndexOf != -1) {
                extension = selectedEntry.getName().substring(lastIndexOf + 1).toLowerCase();
            }
            // The extension, lower-cased, chooses the MIME type, for example "Clip.MKV" gives
            // "video/x-matroska". Unknown or missing extensions keep "text/plain".
            String mimeType = "text/plain";
            if (extension != null) {
                switch (extension) {
                    case "mp4":
                        mimeType = "video/mp4";
                        break;
                    case "avi":
                        mimeType = "video/x-msvideo";
                        break;
                    case "mkv":
                        mimeType = "video/x-matroska";
                        break;
                    case "wmv":
                        mimeType = "video/x-ms-wmv";
                        break;
                    case "flv":
                        mimeType = "video/x-flv";
                        break;
                    case "mov":
                        mimeType = "video/quicktime";
                        break;
                    case "mpg":
                    case "mpeg":
                        mimeType = "video/mpeg";
                        break;
                    case "m4v":
                        mimeType = "video/x-m4v";
                        break;
                    case "webm":
                        mimeType = "video/webm";
                        break;
                    case "3gp":
                        mimeType = "video/3gpp";
                        break;
                    case "ts":
                    case "mts":
                    case "m2ts":
                        mimeType = "video/mp2t";
                        break;
                    case "iso":
                        mimeType = "application/x-iso9660-image";
                        break;
                    default:
                        break;
                }
            }
            String name = selectedEntry.getName();
            try {
                name = URLEncoder.encode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
            String url = "http://localhost:55756" + File.separator + name;
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse(url), mimeType);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showToast(getString(2131951950));
                stopStreamingServer();
            }
        } catch (IOException e) {}
    }

    /**
     * Handles message 32 from either single-copy dialog: dismisses both dialogs, drops the
     * finished task reference, and shows the completion toast unless the copy was flagged as
     * cancelled or failed.
     */
    public void onSingleCopyFinished() {
        DialogFragment dialog = singleCopyDialog;
        if (dialog != null) {
            dialog.dismiss();
            singleCopyDialog = null;
        }
        DialogFragment documentDialog = this.documentCopyDialog;
        if (documentDialog != null) {
            documentDialog.dismiss();
            this.documentCopyDialog = null;
        }
        // Storage mode 2 with description lookup used the document task; every other case used the
        // plain single-copy task.
        if (storageMode != 1 && MediaUtils.supportsDescriptionLookup()) {
            if (storageMode == 2) {
                documentCopyTask = null;
            }
        } else {
            singleCopyTask = null;
        }
        if (!isCopyCancelled) {
            showToast(getString(2131951905));
        } else {
            isCopyCancelled = false;
        }
    }

    /**
     * Handles message 128. arg1 is 170 when MultiCopyTask stopped with an error, including lack of
     * space, and 0 otherwise.
     */
    public void onMultiCopyFinished(int result) {
        DialogFragment dialog = this.multiCopyDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.multiCopyDialog = null;
        }
        // 170 marks a copy stopped for lack of free space
        if (result == 170) {
            new FreeSpaceDialog().show(getActivity().getSupportFragmentManager(), "Free Space Lack Error USB");
        } else if (!isCopyCancelled) {
            showToast(getString(2131951905));
        } else {
            isCopyCancelled = false;
        }
        multiCopyTask = null;
    }

    public void showStreamingNotAvailable() {
        new StreamingDialog().show(getActivity().getSupportFragmentManager(), "StreamingNotAvailable");
    }

    /**
     * Ends the loop in run() and waits for it. The thread reference is kept if it is still alive
     * after two seconds.
     */
    void stopStreamingServer() {
        isServerStopping = true;
        Thread thread = serverThread;
        if (thread == null) {
            return;
        }
        // Interrupting wakes run() from its one-second sleep so it can see isServerStopping.
        thread.interrupt();
        try {
            serverThread.join(2000L);
        } catch (InterruptedException e) {}
        if (!serverThread.isAlive()) {
            serverThread = null;
        }
        try {
            ServerSocket socket = serverSocket;
            if (socket != null) {
                // Closing the listening socket also makes a blocked accept fail, so the accept
                // thread cannot keep waiting on it.
                socket.close();
            }
        } catch (IOException e) {}
        if (isServerStarted) {
            isServerStarted = false;
        }
    }

    /**
     * Replays the action that was waiting for the storage permission: code 1 posts 4096 (copy to
     * the default folder), code 2 posts 8 (choose storage), code 4 repeats the multi-copy
     * destination choice, and other codes do nothing.
     */
    public void resumePendingAction() {
        int requestCode = pendingRequestCode;
        Handler handler;
        int what;
        if (requestCode != 1) {
            if (requestCode != 2) {
                if (requestCode != 4) {
                    return;
                }
                DialogFragment dialog;
                FragmentManager manager;
                String tag;
                if (MyApplication.isAccessDenied()) {
                    isMultiCopyRequested = false;
                    dialog = new AccessDeniedDialog();
                    manager = getActivity().getSupportFragmentManager();
                    tag = "ACCESS DENIED";
                } else {
                    if (!MyApplication.isOtgEnabled() || !MediaUtils.supportsDescriptionLookup()) {
                        isMultiCopyRequested = true;
                        showFolderSelector(true);
                        return;
                    }
                    isMultiCopyRequested = true;
                    DriveSelectDialog driveSelectDialog = DriveSelectDialog.newInstance();
                    dialog = driveSelectDialog;
                    driveDialog = driveSelectDialog;
                    manager = getActivity().getSupportFragmentManager();
                    tag = "DriveSelectionDialogUSB";
                }
                dialog.show(manager, tag);
                return;
            }
            handler = uiHandler;
            if (handler == null) {
                return;
            }
            what = 8;
        } else {
            handler = uiHandler;
            if (handler == null) {
                return;
            }
            what = 4096;
        }
        Message message = handler.obtainMessage(what);
        uiHandler.sendMessage(message);
    }

    /**
     * Shows the player bar, builds the playlist from currentAudioFiles, starts the streaming
     * server and binds MusicPlayServiceUSB. Once connected, the service receives the index and
     * playlist and is started.
     */
    public void startMusicPlayback() {
        View playerLayout = (LinearLayout) rootView.findViewById(2131362300);
        playerLayout.setVisibility(View.VISIBLE);
        (nowPlayingView = (TextView) rootView.findViewById(2131362380)).setText(getString(2131951940));
        // Without an audio list the bar is shown but nothing is bound or played.
        if (currentAudioFiles == null) {
            return;
        }
        encodedFileNames.clear();
        ArrayList list = currentAudioFiles;
        if (list != null && !list.isEmpty()) {
            String encodedName = null;
            // The loop continues after the match so every name is encoded, keeping the playlist
            // aligned index for index with currentAudioFiles.
            for (int i = 0; i < currentAudioFiles.size(); i++) {
                if (selectedEntry.getName().equals(((FsNode) currentAudioFiles.get(i)).getName())) {
                    currentTrackIndex = i;
                }
                try {
                    encodedName = URLEncoder.encode(((FsNode) currentAudioFiles.get(i)).getName(), "UTF-8");
                } catch (UnsupportedEncodingException e) {}
                encodedFileNames.add(encodedName);
            }
        }
        startStreamingServer();
        musicServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                musicService = ((MusicPlayServiceUSB.MusicBinder) binder).getService();
                musicService.setIndex(currentTrackIndex);
                musicService.setPlaylist(encodedFileNames);
                playPauseButton.setImageResource(2131231003);
                // Starting the service after it has its index and playlist means it begins with
                // the tapped track.
                getActivity().getApplicationContext().startService(musicServiceIntent);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                musicService = null;
            }
        };
        (musicServiceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceUSB.class))
                .setPackage(getActivity().getPackageName());
        // Binding happens only once per playback session; stopPlayback clears isMusicBound after
        // unbinding.
        if (!isMusicBound) {
            getActivity().getApplicationContext().bindService(musicServiceIntent, musicServiceConnection,
                    Context.BIND_AUTO_CREATE);
            isMusicBound = true;
        }
    }

    /**
     * Switches tracks within the running service; callers have already checked that the service
     * exists and is prepared.
     */
    public void playSelectedTrack() {
        ArrayList list = currentAudioFiles;
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < currentAudioFiles.size(); i++) {
                if (selectedEntry.getName().equals(((FsNode) currentAudioFiles.get(i)).getName())) {
                    currentTrackIndex = i;
                    break;
                }
            }
        }
        playPauseButton.setImageResource(2131231003);
        mainHandler.removeCallbacks(progressUpdater);
        seekBar.setProgress(0);
        seekBar.setMax(100);
        elapsedTimeView.setText("");
        remainingTimeView.setText("");
        musicService.playAt(currentTrackIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Wires the list: folder taps navigate, file taps open the action dialog or act directly, and
     * long press either does nothing (API 30+) or shows LongClickDialog.
     */
    public void setupListView() {
        fileListView = (ListView) rootView.findViewById(2131362215);
        TextView emptyView = (TextView) rootView.findViewById(2131362520);
        fileListView.setEmptyView(emptyView);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Ignored while an audio track is still starting.
                if (isNavigationBusy) {
                    return;
                }
                if ((selectedEntry = (FsNode) adapter.getItem(position)).isDirectory()) {
                    // A folder tap during playback only stops audio, because the playlist belongs
                    // to the current folder.
                    if (isAudioPlaying) {
                        stopPlayback();
                        showToast(getString(2131951990));
                    } else {
                        String separator = File.separator;
                        currentPath = currentPath + separator + selectedEntry.getName();
                        pathTextView.setText(currentPath + separator);
                        selectedFolder = selectedEntry;
                        // Pushes the folder being left, taken from the adapter, together with the
                        // current scroll position, so the back key can restore both.
                        folderStack.push(adapter.getRootEntry());
                        pathPositionStack.push(fileListView.getFirstVisiblePosition());
                        int childCount = 0;
                        try {
                            childCount = selectedFolder.listChildren().length;
                        } catch (IOException e) {}
                        View progressView = loadingProgressBar;
                        if (progressView != null && childCount > 50) {
                            progressView.setVisibility(View.VISIBLE);
                        }
                        isBackNavigation = false;
                        loadFolder(selectedEntry);
                    }
                } else {
                    // Single taps always target the default folder unless a destination is later
                    // picked in the browser.
                    isCopyRequested = false;
                    if (isAudioPlaying) {
                        // During playback, tapping another audio file switches tracks; tapping
                        // anything else stops playback and then shows the action dialog.
                        if (MediaUtils.isAudioFile(selectedEntry.getName())) {
                            MusicPlayServiceUSB service = musicService;
                            if (service != null) {
                                if (!service.isPrepared()) {
                                    return;
                                }
                                playSelectedTrack();
                            }
                            return;
                        }
                        stopPlayback();
                    } else {
                        // Files that are not media always get the action dialog; media files
                        // follow clickActionSetting.
                        if (!MediaUtils.isAudioFile(selectedEntry.getName())
                                && !MediaUtils.isImageFile(selectedEntry.getName())
                                && !MediaUtils.isRemuxableFile(selectedEntry.getName())) {
                            if (currentDialog != null) {
                                currentDialog.dismiss();
                                currentDialog = null;
                            }
                        } else {
                            // "0" posts message 1 to play immediately; any other value besides "1"
                            // does nothing. parseInt throws on a non-numeric setting.
                            if (Integer.parseInt(clickActionSetting) != 1) {
                                if (Integer.parseInt(clickActionSetting) == 0 && uiHandler != null) {
                                    Message message = uiHandler.obtainMessage(1);
                                    uiHandler.sendMessage(message);
                                }
                                return;
                            }
                            if (currentDialog != null) {
                                currentDialog.dismiss();
                                currentDialog = null;
                            }
                        }
                    }
                    currentDialog = FileActionDialog.newInstance();
                    currentDialog.show(getActivity().getSupportFragmentManager(), "SelectionDialogUSB");
                }
            }
        });
        if (MediaUtils.isApi30OrLater()) {
            isSelectionMode = false;
            fileListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        } else {
            fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                    showLongClickNotAvailable();
                    return true;
                }
            });
        }
    }

    /**
     * Binds only the loopback address on port 55756, the port used in every streaming URL. Reuse
     * lets a restarted server bind again while the old socket is still closing.
     */
    public void openServerSocket() throws IOException {
        (serverSocket = new ServerSocket()).setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 55756));
    }

    /**
     * Rebuilds the list for folder. An unreadable folder becomes an empty list, the image and
     * audio lists are refreshed for the server and viewer, and on back navigation the saved scroll
     * position is restored.
     */
    public void loadFolder(FsNode folder) {
        ArrayList files = currentImageFiles;
        if (files != null) {
            files.clear();
        }
        ArrayList audioFiles = currentAudioFiles;
        if (audioFiles != null) {
            audioFiles.clear();
        }
        try {
            // Arrays.asList gives a fixed-size view, which Collections.sort can still reorder in
            // place.
            currentEntryList = Arrays.asList(folder.listChildren());
        } catch (IOException e) {
            currentEntryList = new ArrayList();
        }
        List entries = currentEntryList;
        if (entries != null && entries.size() >= 2) {
            Collections.sort(currentEntryList, entryComparator);
        }
        ArrayList folderFiles = folder.getImageFiles();
        currentImageFiles = folderFiles;
        if (folderFiles != null && folderFiles.size() >= 2) {
            Collections.sort(currentImageFiles, new NameComparator());
        }
        ArrayList folderAudioFiles = folder.getAudioFiles();
        currentAudioFiles = folderAudioFiles;
        if (folderAudioFiles != null && folderAudioFiles.size() >= 2) {
            Collections.sort(currentAudioFiles, new NameComparator());
        }
        View progressView = loadingProgressBar;
        if (progressView != null) {
            progressView.setVisibility(View.INVISIBLE);
        }
        singleCopyTask = null;
        multiCopyTask = null;
        if (currentEntryList.isEmpty()) {
            emptyTextView.setText(getString(2131951955));
        } else {
            emptyTextView.setText("");
        }
        // A new adapter per folder, with folder as its root, so onItemClick can push it onto
        // folderStack.
        FileListAdapter listAdapter = adapter = new FileListAdapter(getActivity(), 2131558481, currentEntryList, folder);
        fileListView.setAdapter(listAdapter);
        adapter.notifyDataSetChanged();
        // Pops exactly one saved position for each back step, matching the push in onItemClick;
        // with none saved the list goes to the top.
        if (isBackNavigation) {
            if (!pathPositionStack.isEmpty()) {
                fileListView.setSelection((Integer) pathPositionStack.pop());
            } else {
                fileListView.setSelection(0);
            }
            isBackNavigation = false;
        } else {
            fileListView.setSelection(0);
        }
    }

    /**
     * Unless audio is playing, the server started for the viewer or video player is stopped when
     * the fragment returns to the foreground.
     */
    @Override
    public void onResume() {
        if (!isAudioPlaying) {
            stopStreamingServer();
        }
        // The default folder name is re-read on every resume so a changed preference applies to
        // the next copy.
        if (preferences != null) {
            if (!MediaUtils.isApi30OrLater()) {
                usbFolderName = preferences.getString("editTextPref", "JS_USB_OTG");
            } else {
                usbFolderName = "";
            }
        } else {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            if (!MediaUtils.isApi30OrLater()) {
                usbFolderName = preferences.getString("editTextPref", "JS_USB_OTG");
            } else {
                usbFolderName = "";
            }
        }
        isPreferencesLoaded = false;
        clickActionSetting = "1";
        if (MyApplication.isPhotoViewerOpen()) {
            MyApplication.setPhotoViewerOpen(false);
        }
        super.onResume();
    }

    /**
     * Records the storage mode (true is 1 for plain paths, false is 2 for a document tree) and
     * opens the folder browser with this fragment as target, so onPathSelected gets the path.
     */
    public void showFolderSelector(boolean internalStorage) {
        DialogFragment dialog = this.driveDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.driveDialog = null;
        }
        if (internalStorage) {
            storageMode = 1;
        } else {
            storageMode = 2;
        }
        (launchFolderSelectionUsb = FileBrowserDialog.newInstance("", 0L, true, internalStorage))
                .setTargetFragment(this, 0);
        launchFolderSelectionUsb.show(getActivity().getSupportFragmentManager(), "folderselection");
    }

    /**
     * Tears down playback only when a service is bound: stops updates, releases and stops the
     * service, unbinds it, stops the server and resets the player UI and flags.
     */
    public void stopPlayback() {
        if (musicService != null) {
            mainHandler.removeCallbacks(progressUpdater);
            playPauseButton.setImageResource(2131231004);
            musicService.releasePlayer();
            (musicServiceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceUSB.class))
                    .setPackage(getActivity().getPackageName());
            getActivity().getApplicationContext().stopService(musicServiceIntent);
            if (isMusicBound && musicServiceConnection != null) {
                getActivity().getApplicationContext().unbindService(musicServiceConnection);
                isMusicBound = false;
                musicServiceConnection = null;
            }
            musicServiceIntent = null;
            stopStreamingServer();
            isImageMode = false;
            isAudioPlaying = false;
            seekBar.setProgress(0);
            seekBar.setMax(100);
            // The service's shuffle and repeat flags are reset, and the button images are
            // restored, before the reference is dropped.
            musicService.shuffle = false;
            shuffleButton.setImageResource(2131231009);
            musicService.repeat = false;
            repeatButton.setImageResource(2131231006);
            ((LinearLayout) rootView.findViewById(2131362300)).setVisibility(View.GONE);
            pathTextView.setText(currentPath + File.separator);
            elapsedTimeView.setText("");
            remainingTimeView.setText("");
            isNavigationBusy = false;
            musicService = null;
        }
    }

    /**
     * The guide's OK posts message 2048, and launchDocumentTreePicker dismisses this guide before
     * opening the picker.
     */
    public void showSafGuide() {
        (guideDialog = new GuideDialog()).show(getActivity().getSupportFragmentManager(), "GuideDialogOfSAFUsb");
    }

    /**
     * Runs its setup only when no session is active. It takes the first USB device, registers for
     * the right broadcasts, and asks for permission, which arrives later in usbEventReceiver.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!MyApplication.isSessionActive()) {
            usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
            isImageMode = false;
            isAudioPlaying = false;
            isCopyRequested = false;
            isMultiCopyRequested = false;
            currentFolderPath = "";
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // On API 30 and later the default folder name is empty, as in onResume.
            usbFolderName = !MediaUtils.isApi30OrLater() ? preferences.getString("editTextPref", "JS_USB_OTG") : "";
            isPreferencesLoaded = false;
            clickActionSetting = "1";
            UsbVolume[] volumes = UsbVolume.getDevices(getActivity().getApplicationContext());
            usbVolume = volumes.length == 0 ? null : volumes[0];
            // Restricting the intent to this package keeps the permission result inside the app;
            // FLAG_MUTABLE lets UsbManager add the device and permission extras the receiver
            // reads.
            Intent intent = new Intent("com.android.caldeto.usbotg.USB_PERMISSION");
            intent.setPackage(getActivity().getPackageName());
            PendingIntent broadcast = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_MUTABLE);
            IntentFilter filter = new IntentFilter("com.android.caldeto.usbotg.USB_PERMISSION");
            if (usbVolume == null) {
                filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                // From API 33 a dynamically registered receiver must declare whether it is
                // exported, hence the flag.
                if (MediaUtils.isApi33OrLater()) {
                    getActivity().registerReceiver(usbEventReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    getActivity().registerReceiver(usbEventReceiver, filter);
                }
            } else {
                filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                if (MediaUtils.isApi33OrLater()) {
                    getActivity().registerReceiver(usbEventReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    getActivity().registerReceiver(usbEventReceiver, filter);
                }
                usbManager.requestPermission(usbVolume.getUsbDevice(), broadcast);
            }
        }
    }

    public void showLongClickNotAvailable() {
        new LongClickDialog().show(getActivity().getSupportFragmentManager(), "LongClickNotAvailable");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Loads the partition at index: records its buffer and empty-file settings and cluster size,
     * then binds its root just as loadFolder binds a folder. It always returns 0.
     */
    public int loadPartition(int index) {
        Volume partitionVolume = ((Partition) usbVolume.getPartitions().get(index)).getVolume();
        // NTFS gets the larger copy buffer; exFAT turns on skipping prepareRuns for empty files.
        useLargeBuffer = partitionVolume.isNtfs();
        skipEmptyFiles = partitionVolume.isExfat();
        sectorSize = partitionVolume.getClusterSize();
        FsNode root = currentVolumeRoot = partitionVolume.getRoot();
        int childCount = 0;
        try {
            childCount = root.listChildren().length;
        } catch (IOException e) {}
        View progressView = loadingProgressBar;
        if (progressView != null && childCount > 50) {
            progressView.setVisibility(View.VISIBLE);
        }
        isBackNavigation = false;
        ArrayList files = currentImageFiles;
        if (files != null) {
            files.clear();
        }
        ArrayList audioFiles = currentAudioFiles;
        if (audioFiles != null) {
            audioFiles.clear();
        }
        try {
            currentEntryList = Arrays.asList(currentVolumeRoot.listChildren());
        } catch (IOException e) {}
        List entries = currentEntryList;
        if (entries != null && entries.size() >= 2) {
            Collections.sort(currentEntryList, entryComparator);
        }
        ArrayList rootFiles = currentVolumeRoot.getImageFiles();
        currentImageFiles = rootFiles;
        if (rootFiles != null && rootFiles.size() >= 2) {
            Collections.sort(currentImageFiles, new NameComparator());
        }
        ArrayList rootAudioFiles = currentVolumeRoot.getAudioFiles();
        currentAudioFiles = rootAudioFiles;
        if (rootAudioFiles != null && rootAudioFiles.size() >= 2) {
            Collections.sort(currentAudioFiles, new NameComparator());
        }
        View loadingView = loadingProgressBar;
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
        }
        singleCopyTask = null;
        multiCopyTask = null;
        if (currentEntryList.isEmpty()) {
            emptyTextView.setText(getString(2131951955));
        } else {
            emptyTextView.setText("");
        }
        adapter = new FileListAdapter(getActivity(), 2131558481, currentEntryList, currentVolumeRoot);
        fileListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (isBackNavigation) {
            if (!pathPositionStack.isEmpty()) {
                fileListView.setSelection((Integer) pathPositionStack.pop());
            } else {
                fileListView.setSelection(0);
            }
            isBackNavigation = false;
        } else {
            fileListView.setSelection(0);
        }
        return 0;
    }

    /**
     * Prepares every image in the folder, picks a window of names around the selected one, starts
     * the server and opens the viewer. It returns early if no image list exists.
     */
    public void openPhotoViewer() {
        int i = 0;
        try {
            if (currentImageFiles == null) {
                return;
            }
            for (int j = 0; j < currentImageFiles.size(); j++) {
                FsNode file = (FsNode) currentImageFiles.get(j);
                if (!skipEmptyFiles || file.getSize() > 0L) {
                    file.prepareRuns();
                }
            }
        } catch (IOException e) {}
        imageFileNames.clear();
        ArrayList list = currentImageFiles;
        if (list != null && !list.isEmpty()) {
            for (int j = 0; j < currentImageFiles.size(); j++) {
                if (selectedEntry.getName().equals(((FsNode) currentImageFiles.get(j)).getName())) {
                    this.currentImageIndex = j;
                    break;
                }
            }
        }
        // Pass at most five names around the selected image; the index becomes relative to that window
        ArrayList files = currentImageFiles;
        if (files != null) {
            // Five or fewer images are all sent, and the index is left as it was.
            if (files.size() > 0 && currentImageFiles.size() <= 5) {
                for (; i < currentImageFiles.size(); i++) {
                    imageFileNames.add(((FsNode) currentImageFiles.get(i)).getName());
                }
            } else if (currentImageFiles.size() > 5) {
                int index = this.currentImageIndex;
                // With more than five, the window is centred on the selection where possible. For
                // example, with 10 images, index 6 sends 4..8 with new index 2, index 8 sends 5..9
                // with index 3, and index 9 sends 5..9 with index 4.
                if (index != 0 && index != 1 && index != 2) {
                    if (index > 2) {
                        if (index < currentImageFiles.size() - 2) {
                            for (; i < 5; i++) {
                                imageFileNames.add(((FsNode) currentImageFiles.get(this.currentImageIndex - 2 + i)).getName());
                            }
                            this.currentImageIndex = 2;
                        } else if (this.currentImageIndex >= currentImageFiles.size() - 2) {
                            if (this.currentImageIndex == currentImageFiles.size() - 2) {
                                for (; i < 5; i++) {
                                    imageFileNames.add(
                                            ((FsNode) currentImageFiles.get(this.currentImageIndex - 3 + i)).getName());
                                }
                                this.currentImageIndex = 3;
                            } else if (this.currentImageIndex == currentImageFiles.size() - 1) {
                                for (; i < 5; i++) {
                                    imageFileNames.add(
                                            ((FsNode) currentImageFiles.get(this.currentImageIndex - 4 + i)).getName());
                                }
                                this.currentImageIndex = 4;
                            }
                        }
                    }
                } else {
                    // Indexes 0 to 2 send names 0..4; the index already matches its place in that
                    // window.
                    for (; i < 5; i++) {
                        imageFileNames.add(((FsNode) currentImageFiles.get(i)).getName());
                    }
                }
            }
        }
        startStreamingServer();
        Intent intent = new Intent("com.caldeto.showimage.PhotoViewerTrialActivity");
        intent.setPackage(getActivity().getPackageName());
        // The viewer fetches the images through the server started above.
        intent.putExtra("strIsUsbDevice", 1);
        intent.putExtra("strSelectedPhotoPosition", this.currentImageIndex);
        intent.putStringArrayListExtra("strAllPhotoFileNamesArray", imageFileNames);
        startActivity(intent);
    }

    public void startProgressUpdates() {
        mainHandler.postDelayed(progressUpdater, 100L);
    }

    /**
     * Called by FileBrowserDialog. In storage mode 2 the copy goes ahead only when the saved
     * document tree covers the chosen folder; otherwise the guide is shown or nothing happens.
     */
    @Override
    public void onPathSelected(String path) {
        DialogFragment dialog = this.launchFolderSelectionUsb;
        if (dialog != null) {
            dialog.dismiss();
            this.launchFolderSelectionUsb = null;
        }
        currentFolderPath = path;
        if (storageMode != 1 && MediaUtils.supportsDescriptionLookup()) {
            if (storageMode != 2 || checkDocumentAccess(new File(currentFolderPath),
                    MyApplication.getSavedUri(getActivity().getApplicationContext())) != 1) {
                return;
            }
        }
        if (!isMultiCopyRequested) {
            // Marks the copy as going to currentFolderPath instead of the default folder.
            isCopyRequested = true;
            startCopy();
            return;
        }
        showMultiCopyProgress();
    }

    // 0: not applicable, 1: write access granted, 2: access guide shown
    public int checkDocumentAccess(File folder, Uri uri) {
        // A chosen path that is not an existing directory returns 0, and callers then do nothing.
        if (MediaUtils.supportsDescriptionLookup() && folder.exists() && folder.isDirectory()) {
            if (uri != null && DocumentPaths.uriExists(uri, getActivity().getApplicationContext())) {
                return 1;
            }
            showSafGuide();
            return 2;
        }
        return 0;
    }

    /**
     * Before a copy to the default folder, checks whether a file of the same name already exists
     * there and asks about overwriting if so.
     */
    public void checkExistingFile() {
        DialogFragment dialog;
        if (MyApplication.isAccessDenied()) {
            dialog = new AccessDeniedDialog();
        } else {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + usbFolderName;
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // A null listing means the folder cannot be read; the access-denied flag is recorded
            // in MyApplication and the dialog is shown.
            File[] files = folder.listFiles();
            if (files != null) {
                boolean exists = false;
                for (File file : files) {
                    // The match ignores case, so "Photo.JPG" counts as already present when
                    // "photo.jpg" exists.
                    if (file.isFile() && selectedEntry.getName().equalsIgnoreCase(file.getName())) {
                        existingFileSize = file.length();
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    startCopy();
                    return;
                }
                new OverwriteDialog().show(getActivity().getSupportFragmentManager(), "Overwrite Select USB");
                return;
            }
            MyApplication.setAccessDenied(true);
            dialog = new AccessDeniedDialog();
        }
        dialog.show(getActivity().getSupportFragmentManager(), "ACCESS DENIED");
    }

    public void releaseLocks() {
        releaseWifiLock();
        releaseWakeLock();
    }

    /**
     * Each call starts a new thread running this fragment's run(); stopStreamingServer ends it.
     */
    void startStreamingServer() {
        isServerStopping = false;
        (serverThread = new Thread(this)).start();
    }

    /**
     * Handles two results. Request code 0 returns a folder and starts a single or multi copy.
     * Request code 1 returns a document tree, which is accepted only if it names a volume root.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 0) {
            currentFolderPath = (String) intent.getSerializableExtra("selectedfolderintent.FOLDER");
            // In storage mode 2 the chosen folder must be covered by the saved tree before
            // copying.
            if (storageMode != 1 && MediaUtils.supportsDescriptionLookup()) {
                if (storageMode == 2 && checkDocumentAccess(new File(currentFolderPath),
                        MyApplication.getSavedUri(getActivity().getApplicationContext())) == 1) {
                    if (isMultiCopyRequested) {
                        showMultiCopyProgress();
                    } else {
                        isCopyRequested = true;
                        startCopy();
                    }
                }
            } else {
                if (isMultiCopyRequested) {
                    showMultiCopyProgress();
                } else {
                    isCopyRequested = true;
                    startCopy();
                }
            }
        } else if (requestCode == 1 && MediaUtils.supportsDescriptionLookup()) {
            Uri data = intent.getData();
            String decoded = Uri.decode(data.toString());
            String treePath = decoded.substring(decoded.indexOf(":") + 1);
            // Only the root of a volume (tree id ending in ':') is accepted
            int colonIndex = treePath.indexOf(":");
            if (colonIndex == -1 || treePath.substring(colonIndex).length() != 1) {
                showSafGuide();
            } else {
                // The URI is stored and its read/write grant is made persistable so that later
                // copies can reuse it.
                preferences.edit().putString("URI", data.toString()).apply();
                getActivity().getContentResolver().takePersistableUriPermission(data,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (isMultiCopyRequested) {
                    showMultiCopyProgress();
                } else {
                    isCopyRequested = true;
                    startCopy();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles message 16. Dismisses the progress dialogs and cancels, with interruption, the task
     * for the current storage mode.
     */
    public void cancelSingleCopy() {
        // Only a cancelled copy's listener sends this; its task never reaches onSingleCopyFinished
        isCopyCancelled = false;
        DialogFragment dialog = singleCopyDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        DialogFragment documentDialog = this.documentCopyDialog;
        if (documentDialog != null) {
            documentDialog.dismiss();
        }
        int mode = storageMode;
        if (mode == 1) {
            AsyncTask task = singleCopyTask;
            if (task != null) {
                task.cancel(true);
                singleCopyTask = null;
            }
        } else if (mode == 2) {
            AsyncTask task = documentCopyTask;
            if (task != null) {
                task.cancel(true);
                documentCopyTask = null;
            }
        }
    }

    /**
     * Handles message 256.
     */
    public void cancelMultiCopy() {
        AsyncTask task = multiCopyTask;
        if (task != null) {
            task.cancel(true);
            multiCopyTask = null;
        }
    }

    /**
     * Handles message 16384. The launcher's callback re-checks the permission and replays
     * pendingRequestCode on a grant.
     */
    public void requestStoragePermission() {
        DialogFragment dialog = this.currentDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.currentDialog = null;
        }
        permissionLauncher.launch(requiredPermissions);
    }

    /**
     * Handles message 4096: forces plain file paths and checks the default folder for a file with
     * the same name.
     */
    public void copyWithExternalStorage() {
        DialogFragment dialog = this.currentDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.currentDialog = null;
        }
        storageMode = 1;
        checkExistingFile();
    }

    /**
     * Starts a single copy of selectedEntry once the destination is known. It checks free space,
     * prepares the destination file or document, and shows the progress dialog that runs the copy
     * task.
     */
    public void startCopy() {
        DialogFragment dialog = this.currentDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.currentDialog = null;
        }
        // Dismisses the overwrite question by tag, since confirming it leads here.
        Fragment overwriteDialog = getActivity().getSupportFragmentManager().findFragmentByTag("Overwrite Select USB");
        if (overwriteDialog != null) {
            ((DialogFragment) overwriteDialog).dismiss();
        }
        if (storageMode != 1 && MediaUtils.supportsDescriptionLookup()) {
            if (storageMode == 2) {
                try {
                    if (!skipEmptyFiles || selectedEntry.getSize() > 0L) {
                        selectedEntry.prepareRuns();
                    }
                } catch (IOException e) {
                    isCopyRequested = false;
                }
                // In document-tree mode free space is measured at MyApplication's current path
                // rather than at external storage.
                String storagePath = MyApplication.getCurrentPath();
                availableStorageBytes = new StatFs(storagePath).getAvailableBytes();
                if (selectedEntry.getSize() >= availableStorageBytes) {
                    isCopyRequested = false;
                    new CopyErrorDialog().show(getActivity().getSupportFragmentManager(), "File Download Error USB");
                    return;
                }
                File documentTarget;
                try {
                    documentTarget = new File(currentFolderPath + File.separator
                            + checkedName(selectedEntry.getName()));
                } catch (IOException e) {
                    isCopyRequested = false;
                    return;
                }
                // The document is created under the saved tree at the same path as the checked
                // file name; DocumentCopyTask then opens it for writing.
                destinationDocument = DocumentPaths.createFileAt(
                        pendingFile = documentTarget,
                        MyApplication.getSavedUri(getActivity().getApplicationContext()),
                        getActivity().getApplicationContext());
                documentCopyMax = (int) (selectedEntry.getSize() / 100L);
                (documentCopyDialog = DocumentCopyProgressDialog.newInstance())
                        .show(getActivity().getSupportFragmentManager(), "Progress CopyTaskDoc");
            }
        } else {
            try {
                if (!skipEmptyFiles || selectedEntry.getSize() > 0L) {
                    selectedEntry.prepareRuns();
                }
                availableStorageBytes = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath())
                        .getAvailableBytes();
                if (selectedEntry.getSize() >= availableStorageBytes) {
                    isCopyRequested = false;
                    new CopyErrorDialog().show(getActivity().getSupportFragmentManager(), "File Download Error USB");
                    return;
                }
                destinationFile = null;
                // isCopyRequested false means the default folder under external storage, created
                // if missing; true means the folder from the browser.
                if (!isCopyRequested) {
                    String separator = File.separator;
                    File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + separator
                            + usbFolderName);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    File target = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + separator
                            + usbFolderName + separator + checkedName(selectedEntry.getName()));
                    destinationFile = target;
                    // createNewFile leaves an existing file in place; the copy task's
                    // FileOutputStream truncates it, which is how overwriting works.
                    target.createNewFile();
                } else {
                    File folder = new File(currentFolderPath);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    File target = new File(currentFolderPath + File.separator + checkedName(selectedEntry.getName()));
                    destinationFile = target;
                    target.createNewFile();
                }
                singleCopyMax = (int) (selectedEntry.getSize() / 100L);
                (singleCopyDialog = FileCopyProgressDialog.newInstance())
                        .show(getActivity().getSupportFragmentManager(), "Progress CopyTask");
            } catch (IOException e) {
                isCopyRequested = false;
            }
        }
    }

    /**
     * Rebinds the rows when the rotation actually changes.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRotation();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        if (rotation != lastRotation) {
            lastRotation = rotation;
            if (adapter != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        lastRotation = rotation;
    }

    // Local streaming server loop; restarts the accept thread whenever it ends
    @Override
    public void run() {
        // The socket is opened first; if binding fails, the thread ends after releasing locks
        // without starting an accept thread.
        try {
            openServerSocket();
        } catch (IOException e) {
            releaseLocks();
            return;
        }
        acquireWifiLock();
        acquireWakeLock();
        // Checks once a second. A dead accept thread is joined and replaced, so the server keeps
        // serving for as long as the flag stays false.
        while (!isServerStopping) {
            Thread thread = streamServerTask;
            if (thread != null && !thread.isAlive()) {
                try {
                    streamServerTask.join();
                } catch (InterruptedException e) {}
                streamServerTask = null;
            }
            if (streamServerTask == null) {
                AcceptLoop acceptLoop;
                // Image mode serves the image list and audio mode the audio list; otherwise only
                // selectedEntry is served.
                if (isImageMode) {
                    acceptLoop = new AcceptLoop(serverSocket, selectedEntry, sectorSize, currentImageFiles, isImageMode);
                } else if (isAudioPlaying) {
                    acceptLoop = new AcceptLoop(serverSocket, selectedEntry, sectorSize, currentAudioFiles, isAudioPlaying);
                } else {
                    isImageMode = false;
                    isAudioPlaying = false;
                    acceptLoop = new AcceptLoop(serverSocket, selectedEntry, sectorSize, null, false);
                }
                streamServerTask = acceptLoop;
                streamServerTask.start();
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {}
        }
        // On stop, the accept thread closes its server, the flag is reset for the next start, and
        // both locks are released.
        AcceptLoop acceptLoop = streamServerTask;
        if (acceptLoop != null) {
            acceptLoop.closeServer();
            streamServerTask = null;
        }
        isServerStopping = false;
        releaseWakeLock();
        releaseWifiLock();
    }

    /**
     * Copies each entry of selectedEntries, folders recursively, into currentFolderPath. Free
     * space is checked again before every file, and per-file progress is reported through the
     * MultiCopyListener.
     */
    private static class MultiCopyTask extends AsyncTask {
        /**
         * Created in onPreExecute and refreshed with restat before each file.
         */
        private StatFs statFs;
        MultiCopyProgressDialog.MultiCopyListener listener;
        private String currentName = "";
        private long progressStep = 0L;
        /**
         * Free space is measured here: external storage root in mode 1, MyApplication's current
         * path in mode 2, and left empty for any other mode.
         */
        private String basePath = "";
        /**
         * Set when a file does not fit or an I/O error stops the copy; finishCopy passes it on,
         * and the dialog turns it into arg1 170 for FreeSpaceDialog.
         */
        private boolean hadError = false;
        /**
         * The open output of the file being written, shared so every exit path can close it.
         */
        private FileOutputStream currentStream = null;
        private final WeakReference activityRef;
        private final WeakReference handlerRef;

        /**
         * The field is cleared whether or not closing succeeds, so later calls do nothing.
         */
        private void closeCurrentStream() {
            FileOutputStream stream = currentStream;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    currentStream = null;
                }
                currentStream = null;
            }
        }

        // Returns false when the copy has to stop for lack of free space
        public boolean copyEntry(FsNode entry, ByteBuffer buffer, File parent) throws IOException {
            if (isCancelled()) {
                return true;
            }
            long position = 0L;
            try {
                if (!UsbStorageFragment.skipEmptyFiles || entry.getSize() > 0L) {
                    entry.prepareRuns();
                }
            } catch (IOException e) {}
            if (entry.isDirectory()) {
                // Plain folders are created in mode 1 and on API 30 and later; document-tree
                // folders on older versions are only created for empty folders below.
                if ((UsbStorageFragment.storageMode == 1 || MediaUtils.isApi30OrLater()) && !parent.exists()) {
                    parent.mkdirs();
                }
                File folder = new File(parent, checkedName(entry.getName()));
                if ((UsbStorageFragment.storageMode == 1 || MediaUtils.isApi30OrLater()) && !folder.exists()) {
                    folder.mkdirs();
                }
                FsNode[] children = entry.listChildren();
                // Empty folders: in mode 1 before API 30 a placeholder is scanned, and in mode 2
                // before API 30 the folder is created in the document tree.
                if (children != null && children.length == 0) {
                    int mode = UsbStorageFragment.storageMode;
                    if (mode == 1) {
                        if (!MediaUtils.isApi30OrLater()) {
                            // Placeholder file so the empty folder shows up in the media scanner
                            String[] paths = new String[1];
                            File placeholder = new File(folder.getAbsolutePath() + File.separator + ".dummy");
                            try {
                                placeholder.createNewFile();
                                paths[0] = placeholder.getAbsolutePath();
                                MediaScannerConnection.scanFile(((Activity) activityRef.get()).getApplicationContext(),
                                        paths, null, null);
                            } catch (IOException e) {}
                        }
                    } else if (mode == 2 && !MediaUtils.isApi30OrLater()) {
                        DocumentPaths.createDirsAt(folder,
                                MyApplication.getSavedUri(((Activity) activityRef.get()).getApplicationContext()),
                                ((Activity) activityRef.get()).getApplicationContext());
                    }
                } else if (children != null && children.length > 0) {
                    // A false from any child ends the whole walk, closing the stream on the way
                    // out.
                    for (FsNode child : children) {
                        if (!copyEntry(child, buffer, folder)) {
                            closeCurrentStream();
                            return false;
                        }
                    }
                }
            } else {
                // Free space is re-read for each file. For example, a 700 MB file with 650 MB left
                // stops the copy with false.
                UsbStorageFragment.availableStorageBytes = 0L;
                statFs.restat(basePath);
                UsbStorageFragment.availableStorageBytes = statFs.getAvailableBytes();
                if (entry.getSize() >= UsbStorageFragment.availableStorageBytes) {
                    closeCurrentStream();
                    return false;
                }
                currentName = entry.getName();
                UsbStorageFragment.currentCopyTarget = new File(parent, checkedName(entry.getName()));
                ParcelFileDescriptor descriptor;
                // Mode 1, or no description lookup, writes a plain file. Mode 2 before API 30
                // writes through a descriptor of a new document. Mode 2 on API 30 and later writes
                // the plain path.
                if (UsbStorageFragment.storageMode != 1 && MediaUtils.supportsDescriptionLookup()) {
                    if (UsbStorageFragment.storageMode != 2) {
                        descriptor = null;
                    } else if (!MediaUtils.isApi30OrLater()) {
                        DocumentFile document = DocumentPaths.createFileAt(UsbStorageFragment.currentCopyTarget,
                                MyApplication.getSavedUri(((Activity) activityRef.get()).getApplicationContext()),
                                ((Activity) activityRef.get()).getApplicationContext());
                        descriptor = ((Activity) activityRef.get()).getContentResolver()
                                .openFileDescriptor(document.getUri(), "w");
                        currentStream = new FileOutputStream(descriptor.getFileDescriptor());
                    } else {
                        currentStream = new FileOutputStream(UsbStorageFragment.currentCopyTarget);
                        descriptor = null;
                    }
                } else {
                    currentStream = new FileOutputStream(UsbStorageFragment.currentCopyTarget);
                    descriptor = null;
                }
                // Each file has its own progress scale of size / 100, sent to the dialog before
                // the first chunk.
                long step = progressStep = entry.getSize() / 100L;
                MultiCopyProgressDialog.MultiCopyListener copyListener = listener;
                if (copyListener != null) {
                    copyListener.onTotalKnown((int) step, currentName);
                }
                try {
                    // Each pass reads at most one buffer; for example, a 163840-byte buffer and a
                    // 200000-byte file give chunks of 163840 and 36160. Cancellation is checked
                    // between chunks.
                    for (; position < entry.getSize() && !isCancelled(); position += (long) buffer.limit()) {
                        ((Buffer) buffer).limit((int) Math.min(buffer.capacity(), entry.getSize() - position));
                        entry.readAt(position, buffer);
                        currentStream.write(buffer.array(), 0, buffer.limit());
                        publishProgress(new Integer[]{(int) (position / 100L)});
                        ((Buffer) buffer).clear();
                    }
                } catch (IOException e) {
                    // The descriptor is closed before the error propagates; copyAll catches it and
                    // stops the run.
                    if (descriptor != null) {
                        descriptor.close();
                    }
                    throw e;
                }
                closeCurrentStream();
                if (descriptor != null) {
                    descriptor.close();
                }
                // Only plain files written before API 30 are scanned into the media store.
                if (UsbStorageFragment.storageMode == 1 && !MediaUtils.isApi30OrLater()) {
                    MediaScannerConnection.scanFile(((Activity) activityRef.get()).getApplicationContext(),
                            new String[]{UsbStorageFragment.currentCopyTarget.getAbsolutePath()}, null, null);
                }
            }
            return true;
        }

        /**
         * Creates the destination folder, then copies the selected entries in order until
         * cancellation, a space shortage or an I/O error.
         */
        protected Void copyAll(Void... params) {
            // The buffer is sized from the cluster size: 100 times on NTFS, otherwise 40 times.
            int largeBufferSize = UsbStorageFragment.sectorSize * 100;
            ByteBuffer buffer = ByteBuffer.allocate(
                    !UsbStorageFragment.useLargeBuffer ? UsbStorageFragment.sectorSize * 40 : largeBufferSize);
            File destination = new File(UsbStorageFragment.currentFolderPath);
            if ((UsbStorageFragment.storageMode == 1 || MediaUtils.isApi30OrLater()) && !destination.exists()) {
                destination.mkdirs();
            }
            for (int i = 0; i < UsbStorageFragment.selectedEntries.size(); i++) {
                if (isCancelled()) {
                    UsbStorageFragment.isSelectionMode = false;
                    break;
                }
                try {
                    if (!copyEntry((FsNode) UsbStorageFragment.selectedEntries.get(i), buffer, destination)) {
                        hadError = true;
                        break;
                    }
                } catch (IOException e) {
                    hadError = true;
                    break;
                }
            }
            closeCurrentStream();
            UsbStorageFragment.isSelectionMode = false;
            // A cancelled AsyncTask never reaches onPostExecute, so the listener's onCancelled is
            // the only way the dialog learns the copy ended.
            if (listener != null && isCancelled()) {
                listener.onCancelled();
            }
            return null;
        }

        /**
         * Runs on the UI thread only after an uncancelled run; it clears the multi-copy state and
         * reports whether an error stopped the copy.
         */
        protected void finishCopy(Void result) {
            UsbStorageFragment.isMultiCopyRequested = false;
            UsbStorageFragment.isSelectionMode = false;
            closeCurrentStream();
            UsbStorageFragment.isSelectionMode = false;
            UsbStorageFragment.multiCopyTask = null;
            MultiCopyProgressDialog.MultiCopyListener copyListener = listener;
            if (copyListener != null) {
                copyListener.onSpaceCheckFinished(hadError);
            }
        }

        /**
         * Runs on the UI thread; each value is the current file's position / 100.
         */
        protected void reportCopyProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            MultiCopyProgressDialog.MultiCopyListener copyListener = listener;
            if (copyListener != null) {
                copyListener.onProgress(progress[0]);
            }
        }

        public void setListener(MultiCopyProgressDialog.MultiCopyListener copyListener) {
            listener = copyListener;
        }

        /**
         * Weak references so a finished activity or handler is not kept alive by a long copy.
         */
        public MultiCopyTask(UiHandler handler, Activity activity) {
            activityRef = new WeakReference<>(activity);
            handlerRef = new WeakReference<>(handler);
            int mode = UsbStorageFragment.storageMode;
            String path;
            if (mode == 1) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                if (mode != 2) {
                    return;
                }
                path = MyApplication.getCurrentPath();
            }
            basePath = path;
        }

        /**
         * The raw AsyncTask methods forward to the typed helpers, casting their arguments.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return copyAll((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishCopy((Void) result);
        }

        /**
         * onPreExecute runs on the UI thread before the background copy, so statFs and hadError
         * are ready when copyAll starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statFs = new StatFs(basePath);
            hadError = false;
            MultiCopyProgressDialog.MultiCopyListener copyListener = listener;
            if (copyListener != null) {
                copyListener.onStarted();
            }
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            reportCopyProgress((Integer[]) progress);
        }
    }

    /**
     * Copies selectedEntry into the document prepared by startCopy, through a writable descriptor,
     * chunk by chunk.
     */
    private static class DocumentCopyTask extends AsyncTask {
        DocumentCopyProgressDialog.DocumentCopyListener listener;
        public FileOutputStream outputStream = null;
        private final WeakReference activityRef;
        private final WeakReference handlerRef;

        public DocumentCopyTask(UiHandler handler, FsNode entry, Activity activity) {
            activityRef = new WeakReference<>(activity);
            handlerRef = new WeakReference<>(handler);
        }

        /**
         * Writes the whole file in buffer-sized chunks, checking for cancellation between chunks;
         * when cancelled it notifies the listener, which posts message 16.
         */
        protected Void copyToDocument(Void... params) {
            int largeBufferSize = UsbStorageFragment.sectorSize * 100;
            ByteBuffer buffer = ByteBuffer.allocate(
                    !UsbStorageFragment.useLargeBuffer ? UsbStorageFragment.sectorSize * 40 : largeBufferSize);
            long size = UsbStorageFragment.selectedEntry.getSize();
            ParcelFileDescriptor descriptor = null;
            try {
                descriptor = ((Activity) activityRef.get()).getContentResolver()
                        .openFileDescriptor(UsbStorageFragment.destinationDocument.getUri(), "w");
                outputStream = new FileOutputStream(descriptor.getFileDescriptor());
                // Same chunking as the other tasks: the limit is min(capacity, remaining) and the
                // position advances by that limit.
                for (long position = 0L; position < size; position += (long) buffer.limit()) {
                    if (isCancelled()) {
                        UsbStorageFragment.isCopyRequested = false;
                        break;
                    }
                    ((Buffer) buffer).limit((int) Math.min(buffer.capacity(), size - position));
                    UsbStorageFragment.selectedEntry.readAt(position, buffer);
                    outputStream.write(buffer.array(), 0, buffer.limit());
                    publishProgress(new Integer[]{(int) (position / 100L)});
                    ((Buffer) buffer).clear();
                }
                // The descriptor is closed first, then the stream wrapped around it.
                descriptor.close();
                FileOutputStream stream = outputStream;
                if (stream != null) {
                    stream.close();
                    outputStream = null;
                }
                if (listener != null && isCancelled()) {
                    listener.onCancelled();
                }
                return null;
            } catch (IOException e) {
                // Not reported as complete; finishDocumentCopy closes the stream
                UsbStorageFragment.isCopyCancelled = true;
                if (descriptor != null) {
                    try {
                        descriptor.close();
                    } catch (IOException closeError) {}
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after a normal or failed run. It closes any open stream and clears
         * the copy state, then posts message 32; after a failure isCopyCancelled is already set,
         * so no completion toast appears.
         */
        protected void finishDocumentCopy(Void result) {
            FileOutputStream stream = outputStream;
            if (stream != null) {
                try {
                    stream.close();
                    outputStream = null;
                } catch (IOException e) {
                    outputStream = null;
                }
            }
            UsbStorageFragment.isCopyRequested = false;
            UsbStorageFragment.documentCopyTask = null;
            DocumentCopyProgressDialog.DocumentCopyListener copyListener = listener;
            if (copyListener != null) {
                copyListener.onFinished();
            }
        }

        /**
         * Runs on the UI thread with position / 100, the same unit as documentCopyMax.
         */
        protected void reportDocumentProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            DocumentCopyProgressDialog.DocumentCopyListener copyListener = listener;
            if (copyListener != null) {
                copyListener.onProgress(progress[0]);
            }
        }

        public void setListener(DocumentCopyProgressDialog.DocumentCopyListener copyListener) {
            listener = copyListener;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return copyToDocument((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishDocumentCopy((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DocumentCopyProgressDialog.DocumentCopyListener copyListener = listener;
            if (copyListener != null) {
                copyListener.onStarted();
            }
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            reportDocumentProgress((Integer[]) progress);
        }
    }

    /**
     * Copies selectedEntry to destinationFile before API 30, or into the MediaStore descriptor on
     * API 30 and later.
     */
    private static class SingleCopyTask extends AsyncTask {
        FileCopyProgressDialog.FileCopyListener listener;
        public FileOutputStream outputStream = null;
        private final WeakReference activityRef;
        private final WeakReference handlerRef;

        public SingleCopyTask(UiHandler handler, FsNode entry, Activity activity) {
            activityRef = new WeakReference<>(activity);
            handlerRef = new WeakReference<>(handler);
        }

        protected Void copyToFile(Void... params) {
            int largeBufferSize = UsbStorageFragment.sectorSize * 100;
            ByteBuffer buffer = ByteBuffer.allocate(
                    !UsbStorageFragment.useLargeBuffer ? UsbStorageFragment.sectorSize * 40 : largeBufferSize);
            long size = UsbStorageFragment.selectedEntry.getSize();
            try {
                // FileOutputStream on a File truncates it, so an existing file of the same name is
                // overwritten.
                outputStream = MediaUtils.isApi30OrLater()
                        ? new FileOutputStream(UsbStorageFragment.destinationFileDescriptor.getFileDescriptor())
                        : new FileOutputStream(UsbStorageFragment.destinationFile);
                // Cancellation is checked before each chunk; a cancelled run still closes the
                // output and the descriptor below.
                for (long position = 0L; position < size; position += (long) buffer.limit()) {
                    if (isCancelled()) {
                        UsbStorageFragment.isCopyRequested = false;
                        break;
                    }
                    ((Buffer) buffer).limit((int) Math.min(buffer.capacity(), size - position));
                    UsbStorageFragment.selectedEntry.readAt(position, buffer);
                    outputStream.write(buffer.array(), 0, buffer.limit());
                    publishProgress(new Integer[]{(int) (position / 100L)});
                    ((Buffer) buffer).clear();
                }
                outputStream.close();
                outputStream = null;
                if (UsbStorageFragment.destinationFileDescriptor != null) {
                    UsbStorageFragment.destinationFileDescriptor.close();
                    UsbStorageFragment.destinationFileDescriptor = null;
                }
                // Before API 30 the new file is scanned so it shows up in media apps.
                if (!MediaUtils.isApi30OrLater()) {
                    MediaScannerConnection.scanFile(((Activity) activityRef.get()).getApplicationContext(),
                            new String[]{UsbStorageFragment.destinationFile.getAbsolutePath()}, null, null);
                }
                // With cancellation, onPostExecute will not run, so this call is what tells the
                // dialog, which posts message 16.
                if (listener != null && isCancelled()) {
                    listener.onCancelled();
                }
                return null;
            } catch (IOException e) {
                // Not reported as complete; finishFileCopy closes the stream and the descriptor
                UsbStorageFragment.isCopyCancelled = true;
            }
            return null;
        }

        /**
         * Runs on the UI thread after an uncancelled run. It closes the stream and descriptor,
         * clears the copy state, makes the MediaStore row visible on API 30 and later, and posts
         * message 32.
         */
        protected void finishFileCopy(Void result) {
            FileOutputStream stream = outputStream;
            if (stream != null) {
                try {
                    stream.close();
                    outputStream = null;
                    ParcelFileDescriptor descriptor = UsbStorageFragment.destinationFileDescriptor;
                    if (descriptor != null) {
                        descriptor.close();
                        UsbStorageFragment.destinationFileDescriptor = null;
                    }
                } catch (IOException e) {
                    outputStream = null;
                    UsbStorageFragment.destinationFileDescriptor = null;
                }
            }
            UsbStorageFragment.isCopyRequested = false;
            UsbStorageFragment.singleCopyTask = null;
            // Setting is_pending back to 0 publishes the row that copyToMediaStore inserted.
            if (MediaUtils.isApi30OrLater()) {
                UsbStorageFragment.mediaContentValues.clear();
                UsbStorageFragment.mediaContentValues.put("is_pending", 0);
                UsbStorageFragment.contentResolver.update(UsbStorageFragment.mediaUri,
                        UsbStorageFragment.mediaContentValues, null, null);
            }
            FileCopyProgressDialog.FileCopyListener copyListener = listener;
            if (copyListener != null) {
                copyListener.onFinished();
            }
        }

        protected void reportFileProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            FileCopyProgressDialog.FileCopyListener copyListener = listener;
            if (copyListener != null) {
                copyListener.onProgress(progress[0]);
            }
        }

        public void setListener(FileCopyProgressDialog.FileCopyListener copyListener) {
            listener = copyListener;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return copyToFile((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishFileCopy((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FileCopyProgressDialog.FileCopyListener copyListener = listener;
            if (copyListener != null) {
                copyListener.onStarted();
            }
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            reportFileProgress((Integer[]) progress);
        }
    }

    /**
     * Routes the numbered messages from dialogs and tasks to the attached fragment, holding it
     * weakly so a destroyed fragment can be collected.
     */
    private static class UiHandler extends Handler {
        private WeakReference fragmentRef = null;

        /**
         * Called from each onCreateView; the previous reference is cleared so messages only reach
         * the newest fragment.
         */
        public void attachFragment(UsbStorageFragment fragment) {
            Reference reference = fragmentRef;
            if (reference != null) {
                reference.clear();
            }
            fragmentRef = new WeakReference<>(fragment);
        }

        public UiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            UsbStorageFragment fragment = (UsbStorageFragment) fragmentRef.get();
            // Codes: 1 play, 2 open externally, 4 copy (MediaStore on API 30+, else startCopy), 8
            // choose storage, 16 cancel single copy, 32 single copy done, 128 multi-copy done
            // (arg1), 256 cancel multi-copy, 1024 load partition, 2048 tree picker, 4096 copy to
            // default folder, 8192 folder browser (obj true is internal), 16384 request
            // permission.
            switch (message.what) {
                case 1:
                    fragment.playSelectedMedia();
                    break;
                case 2:
                    fragment.openWithExternalApp();
                    break;
                case 4:
                    if (MediaUtils.isApi30OrLater()) {
                        fragment.copyToMediaStore();
                        break;
                    }
                    fragment.startCopy();
                    break;
                case 8:
                    fragment.showStorageChooser();
                    break;
                case 16:
                    fragment.cancelSingleCopy();
                    break;
                case 32:
                    fragment.onSingleCopyFinished();
                    break;
                case 128:
                    fragment.onMultiCopyFinished(message.arg1);
                    break;
                case 256:
                    fragment.cancelMultiCopy();
                    break;
                case 1024:
                    fragment.loadPartition(UsbStorageFragment.selectedPartitionIndex);
                    break;
                case 2048:
                    fragment.launchDocumentTreePicker();
                    break;
                case 4096:
                    fragment.copyWithExternalStorage();
                    break;
                case 8192:
                    fragment.showFolderSelector((Boolean) message.obj);
                    break;
                case 16384:
                    fragment.requestStoragePermission();
                    break;
                default:
                    break;
            }
            super.handleMessage(message);
        }
    }

    /**
     * Action sheet for selectedEntry offering copy, copy-to-chosen-folder, open externally and
     * play; each row only posts a message to uiHandler.
     */
    @SuppressLint("InflateParams")
    public static class FileActionDialog extends DialogFragment {
        public static FileActionDialog newInstance() {
            return new FileActionDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            return inflater.inflate(2131558461, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle bundle) {
            super.onViewCreated(view, bundle);
            Activity activity = requireActivity();
            ((TextView) view.findViewById(2131361798)).setText(UsbStorageFragment.selectedEntry.getName());
            TextView copyLabel = (TextView) view.findViewById(2131361978);
            String label;
            // On API 30 and later the label names the MediaStore folder copyToMediaStore will use
            // for this media type; earlier versions name the default folder.
            if (MediaUtils.isApi30OrLater()) {
                int mediaType = MediaUtils.getMediaTypeCode(MediaUtils.getMimeType(UsbStorageFragment.selectedEntry.getName()));
                if (mediaType != 1) {
                    if (mediaType != 2) {
                        if (mediaType != 3) {
                            String folderName = getString(2131951915);
                            label = String.format("Copy to%s%s%s", " ", File.separator, folderName);
                        } else {
                            label = String.format("Copy to%s%s%s", " ", File.separator, "Pictures");
                        }
                    } else {
                        label = String.format("Copy to%s%s%s", " ", File.separator, "Music");
                    }
                } else {
                    label = String.format("Copy to%s%s%s", " ", File.separator, "Movies");
                }
            } else {
                label = String.format("Copy to%s%s%s", " ", File.separator, UsbStorageFragment.usbFolderName);
            }
            copyLabel.setText(label);
            ((LinearLayout) view.findViewById(2131361979)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    Message message;
                    if (MediaUtils.isApi30OrLater()) {
                        if (UsbStorageFragment.uiHandler == null) {
                            return;
                        }
                        message = UsbStorageFragment.uiHandler.obtainMessage(4);
                    } else if (MediaUtils.isApi23OrLater()) {
                        if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                            if (UsbStorageFragment.uiHandler == null) {
                                return;
                            }
                            message = UsbStorageFragment.uiHandler.obtainMessage(16384);
                            UsbStorageFragment.pendingRequestCode = 1;
                        } else {
                            if (UsbStorageFragment.uiHandler == null) {
                                return;
                            }
                            message = UsbStorageFragment.uiHandler.obtainMessage(4096);
                        }
                    } else {
                        if (UsbStorageFragment.uiHandler == null) {
                            return;
                        }
                        message = UsbStorageFragment.uiHandler.obtainMessage(4096);
                    }
                    UsbStorageFragment.uiHandler.sendMessage(message);
                }
            });
            View browseSeparator = view.findViewById(2131361977);
            View browseLayout = (LinearLayout) view.findViewById(2131361976);
            // Choosing a folder is hidden on API 30 and later, where copies go through MediaStore.
            if (MediaUtils.isApi30OrLater()) {
                browseLayout.setVisibility(View.GONE);
                browseSeparator.setVisibility(View.GONE);
            } else {
                browseLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        Message message;
                        if (MediaUtils.isApi30OrLater()) {
                            if (UsbStorageFragment.uiHandler == null) {
                                return;
                            }
                            message = UsbStorageFragment.uiHandler.obtainMessage(8);
                        } else if (MediaUtils.isApi23OrLater()) {
                            if (ContextCompat.checkSelfPermission(FileActionDialog.this.getActivity(),
                                    "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                                if (UsbStorageFragment.uiHandler == null) {
                                    return;
                                }
                                message = UsbStorageFragment.uiHandler.obtainMessage(16384);
                                UsbStorageFragment.pendingRequestCode = 2;
                            } else {
                                if (UsbStorageFragment.uiHandler == null) {
                                    return;
                                }
                                message = UsbStorageFragment.uiHandler.obtainMessage(8);
                            }
                        } else {
                            if (UsbStorageFragment.uiHandler == null) {
                                return;
                            }
                            message = UsbStorageFragment.uiHandler.obtainMessage(8);
                        }
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                });
            }
            View openSeparator = view.findViewById(2131362355);
            View openLayout = (LinearLayout) view.findViewById(2131362354);
            openLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (UsbStorageFragment.uiHandler != null) {
                        Message message = UsbStorageFragment.uiHandler.obtainMessage(2);
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                }
            });
            View playSeparator = view.findViewById(2131362028);
            View playLayout = (LinearLayout) view.findViewById(2131362027);
            playLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (UsbStorageFragment.uiHandler != null) {
                        Message message = UsbStorageFragment.uiHandler.obtainMessage(1);
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                }
            });
            // Visibility: non-media hides both open and play; images and audio hide only open;
            // remuxable files keep both; other video keeps only open.
            String name = UsbStorageFragment.selectedEntry.getName();
            if (!MediaUtils.isImageFile(name) && !MediaUtils.isAudioFile(name) && !MediaUtils.isVideoFile(name)
                    && !MediaUtils.isRemuxableFile(name)) {
                openLayout.setVisibility(View.GONE);
                openSeparator.setVisibility(View.GONE);
            } else {
                if (MediaUtils.isImageFile(name) || MediaUtils.isAudioFile(name)) {
                    openLayout.setVisibility(View.GONE);
                    openSeparator.setVisibility(View.GONE);
                    return;
                }
                if (!MediaUtils.isVideoFile(name) || MediaUtils.isRemuxableFile(name)) {
                    return;
                }
            }
            playLayout.setVisibility(View.GONE);
            playSeparator.setVisibility(View.GONE);
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            // Removing the title must happen before the dialog's content is set, which is why it
            // is done while the dialog is being created.
            Dialog dialog = super.onCreateDialog(bundle);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    /**
     * Binds FsNode rows with two layouts, one for folders and one for files, choosing the icon
     * from the entry's kind.
     */
    private class FileListAdapter extends ArrayAdapter {
        public String currentName;
        public FsNode currentEntry;
        public Context context;
        public LayoutInflater inflater;
        public List entries;
        public FsNode rootEntry;

        public FileListAdapter(Context context, int resource, List entries, FsNode rootEntry) {
            super(context, resource, entries);
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.entries = entries;
            this.rootEntry = rootEntry;
        }

        public FsNode getRootEntry() {
            return rootEntry;
        }

        @Override
        public int getItemViewType(int position) {
            // Folders are type 1 and files type 0; separate types mean a recycled row always has
            // the layout its entry needs.
            if (!((FsNode) entries.get(position)).isDirectory()) {
                return 0;
            }
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            currentEntry = (FsNode) entries.get(position);
            int itemViewType = getItemViewType(position);
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                if (itemViewType == 1) {
                    view = inflater.inflate(2131558483, parent, false);
                } else {
                    view = inflater.inflate(2131558481, parent, false);
                    // Only the file layout has a size view, and the view types guarantee that a
                    // file row never reuses a folder row.
                    holder.sizeView = (TextView) view.findViewById(2131362442);
                }
                holder.thumbnailView = (SquareImageView) view.findViewById(2131362179);
                holder.nameView = (TextView) view.findViewById(2131362301);
                holder.rowLayout = (LinearLayout) view.findViewById(2131361968);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            String name = currentName = currentEntry.getName();
            holder.nameView.setText(name);
            AppCompatImageView icon;
            int iconResource;
            if (currentEntry.isDirectory()) {
                icon = holder.thumbnailView;
                iconResource = 2131230986;
            } else {
                holder.sizeView.setText(MediaUtils.formatFileSize(currentEntry.getSize()));
                if (MediaUtils.isVideoFile(currentEntry.getName())) {
                    icon = holder.thumbnailView;
                    iconResource = 2131231040;
                } else if (MediaUtils.isAudioFile(currentEntry.getName())) {
                    icon = holder.thumbnailView;
                    iconResource = 2131230966;
                } else {
                    boolean isImage = MediaUtils.isImageFile(currentEntry.getName());
                    icon = holder.thumbnailView;
                    // Files that are neither video, audio nor image get the fallback icon.
                    iconResource = isImage ? 2131231032 : 2131230984;
                }
            }
            icon.setImageResource(iconResource);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        private class ViewHolder {
            public SquareImageView thumbnailView;
            public TextView nameView;
            public TextView sizeView;
            public LinearLayout rowLayout;
        }
    }

    /**
     * Progress dialog for a single copy. Creating its view builds and starts SingleCopyTask, and
     * the cancel button cancels that task.
     */
    public static class FileCopyProgressDialog extends DialogFragment {
        private ProgressBar progressBar;
        private Button cancelButton;
        private TextView titleText;
        private TextView fileNameText;
        private TextView progressText;
        private String progressLabel;

        public static FileCopyProgressDialog newInstance() {
            return new FileCopyProgressDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            View view = inflater.inflate(2131558574, container, false);
            (progressBar = (ProgressBar) view.findViewById(2131362388)).setProgress(0);
            // The maximum is read once here, so singleCopyMax must be set before the dialog is
            // shown.
            progressBar.setMax(UsbStorageFragment.singleCopyMax);
            titleText = (TextView) view.findViewById(2131362497);
            fileNameText = (TextView) view.findViewById(2131361983);
            progressText = (TextView) view.findViewById(2131362387);
            cancelButton = (Button) view.findViewById(2131362496);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The dialog cannot be dismissed by back or outside taps; it closes through messages
            // 16 or 32.
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle bundle) {
            super.onViewCreated(view, bundle);
            titleText.setText(getActivity().getResources().getString(2131951920));
            fileNameText.setText(UsbStorageFragment.selectedEntry.getName());
            UsbStorageFragment.singleCopyTask = new SingleCopyTask(UsbStorageFragment.uiHandler,
                    UsbStorageFragment.selectedEntry, getActivity());
            // onCancelled is called from the background thread, so it only sets the flag and posts
            // message 16; onProgress runs on the UI thread.
            UsbStorageFragment.singleCopyTask.setListener(new FileCopyListener() {
                @Override
                public void onCancelled() {
                    UsbStorageFragment.isCopyCancelled = true;
                    if (UsbStorageFragment.uiHandler != null) {
                        Message message = UsbStorageFragment.uiHandler.obtainMessage(16);
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                }

                @Override
                public void onProgress(int progress) {
                    progressBar.setProgress(progress);
                    progressLabel = progress + "/" + UsbStorageFragment.singleCopyMax;
                    progressText.setText(progressLabel);
                }

                @Override
                public void onStarted() {}

                @Override
                public void onFinished() {
                    if (UsbStorageFragment.uiHandler != null) {
                        Message message = UsbStorageFragment.uiHandler.obtainMessage(32);
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                }
            });
            // The copy starts only when this dialog's view exists, so progress updates always have
            // a bar to move.
            UsbStorageFragment.singleCopyTask.execute(new Void[0]);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // Cancelling interrupts the task; its loop then exits and notifies
                    // onCancelled.
                    if (UsbStorageFragment.singleCopyTask != null) {
                        UsbStorageFragment.singleCopyTask.cancel(true);
                        UsbStorageFragment.singleCopyTask = null;
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            Dialog dialog = super.onCreateDialog(bundle);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        public interface FileCopyListener {
            void onCancelled();

            void onProgress(int progress);

            void onStarted();

            void onFinished();
        }
    }

    /**
     * Same flow as FileCopyProgressDialog but for DocumentCopyTask and documentCopyMax.
     */
    public static class DocumentCopyProgressDialog extends DialogFragment {
        private ProgressBar progressBar;
        private Button cancelButton;
        private TextView titleText;
        private TextView fileNameText;
        private TextView progressText;
        private String progressLabel;

        public static DocumentCopyProgressDialog newInstance() {
            return new DocumentCopyProgressDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            View view = inflater.inflate(2131558574, container, false);
            (progressBar = (ProgressBar) view.findViewById(2131362388)).setProgress(0);
            progressBar.setMax(UsbStorageFragment.documentCopyMax);
            titleText = (TextView) view.findViewById(2131362497);
            fileNameText = (TextView) view.findViewById(2131361983);
            progressText = (TextView) view.findViewById(2131362387);
            cancelButton = (Button) view.findViewById(2131362496);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle bundle) {
            super.onViewCreated(view, bundle);
            titleText.setText(getActivity().getResources().getString(2131951920));
            fileNameText.setText(UsbStorageFragment.selectedEntry.getName());
            UsbStorageFragment.documentCopyTask = new DocumentCopyTask(UsbStorageFragment.uiHandler,
                    UsbStorageFragment.selectedEntry, getActivity());
            UsbStorageFragment.documentCopyTask.setListener(new DocumentCopyListener() {
                @Override
                public void onCancelled() {
                    // A cancelled document copy ends through message 16, like a single copy.
                    UsbStorageFragment.isCopyCancelled = true;
                    if (UsbStorageFragment.uiHandler != null) {
                        Message message = UsbStorageFragment.uiHandler.obtainMessage(16);
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                }

                @Override
                public void onProgress(int progress) {
                    progressBar.setProgress(progress);
                    progressLabel = progress + "/" + UsbStorageFragment.documentCopyMax;
                    progressText.setText(progressLabel);
                }

                @Override
                public void onStarted() {}

                @Override
                public void onFinished() {
                    if (UsbStorageFragment.uiHandler != null) {
                        Message message = UsbStorageFragment.uiHandler.obtainMessage(32);
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                }
            });
            UsbStorageFragment.documentCopyTask.execute(new Void[0]);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (UsbStorageFragment.documentCopyTask != null) {
                        UsbStorageFragment.documentCopyTask.cancel(true);
                        UsbStorageFragment.documentCopyTask = null;
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            Dialog dialog = super.onCreateDialog(bundle);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        public interface DocumentCopyListener {
            void onCancelled();

            void onProgress(int progress);

            void onStarted();

            void onFinished();
        }
    }

    /**
     * Progress dialog for a multi-copy. The bar's maximum and file name change per file through
     * onTotalKnown; the run ends through message 128.
     */
    public static class MultiCopyProgressDialog extends DialogFragment {
        /**
         * Static so the runnable posted from onTotalKnown reads the values set on the background
         * thread.
         */
        public static int totalCount;
        public static String currentFileName;
        private ProgressBar progressBar;
        private Button cancelButton;
        private TextView titleText;
        private TextView fileNameText;
        private TextView progressText;
        private String progressLabel;

        public static MultiCopyProgressDialog newInstance() {
            return new MultiCopyProgressDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            View view = inflater.inflate(2131558574, container, false);
            (progressBar = (ProgressBar) view.findViewById(2131362388)).setProgress(0);
            titleText = (TextView) view.findViewById(2131362497);
            fileNameText = (TextView) view.findViewById(2131361983);
            progressText = (TextView) view.findViewById(2131362387);
            cancelButton = (Button) view.findViewById(2131362496);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle bundle) {
            super.onViewCreated(view, bundle);
            UsbStorageFragment.multiCopyTask = new MultiCopyTask(UsbStorageFragment.uiHandler, getActivity());
            UsbStorageFragment.multiCopyTask.setListener(new MultiCopyListener() {
                @Override
                public void onCancelled() {
                    // Sets the flag first so onMultiCopyFinished, reached through arg1 0, shows no
                    // completion toast.
                    UsbStorageFragment.isCopyCancelled = true;
                    if (UsbStorageFragment.uiHandler != null) {
                        Message message = UsbStorageFragment.uiHandler.obtainMessage(128);
                        message.arg1 = 0;
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                }

                @Override
                public void onProgress(int progress) {
                    progressBar.setProgress(progress);
                    progressLabel = progress + "/" + MultiCopyProgressDialog.totalCount;
                    progressText.setText(progressLabel);
                }

                @Override
                public void onStarted() {
                    titleText.setText(MultiCopyProgressDialog.this.getActivity().getResources().getString(2131951920));
                }

                @Override
                public void onSpaceCheckFinished(boolean lackOfSpace) {
                    if (UsbStorageFragment.uiHandler != null) {
                        Message message = UsbStorageFragment.uiHandler.obtainMessage(128);
                        // An error maps to arg1 170, which onMultiCopyFinished turns into
                        // FreeSpaceDialog.
                        message.arg1 = lackOfSpace ? 170 : 0;
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                }

                @Override
                public void onTotalKnown(int total, String fileName) {
                    MultiCopyProgressDialog.totalCount = total;
                    MultiCopyProgressDialog.currentFileName = fileName;
                    // onTotalKnown runs on the copy thread, so view updates are posted to the UI
                    // thread.
                    MultiCopyProgressDialog.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(0);
                            progressBar.setMax(MultiCopyProgressDialog.totalCount);
                            fileNameText.setText(MultiCopyProgressDialog.currentFileName);
                        }
                    });
                }
            });
            UsbStorageFragment.multiCopyTask.execute(new Void[0]);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (UsbStorageFragment.multiCopyTask != null) {
                        UsbStorageFragment.multiCopyTask.cancel(true);
                        UsbStorageFragment.multiCopyTask = null;
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            Dialog dialog = super.onCreateDialog(bundle);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        public interface MultiCopyListener {
            void onCancelled();

            void onProgress(int progress);

            void onStarted();

            void onSpaceCheckFinished(boolean lackOfSpace);

            void onTotalKnown(int total, String fileName);
        }
    }

    /**
     * Explains the document-tree access step; OK posts message 2048 to open the system tree
     * picker.
     */
    @SuppressLint("InflateParams")
    public static class GuideDialog extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            return inflater.inflate(2131558456, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle bundle) {
            super.onViewCreated(view, bundle);
            ((TextView) view.findViewById(2131362011)).setText(getString(2131951936));
            View cancelButton = (Button) view.findViewById(2131361913);
            View okButton = (Button) view.findViewById(2131361914);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    GuideDialog.this.getDialog().dismiss();
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (UsbStorageFragment.uiHandler != null) {
                        Message message = UsbStorageFragment.uiHandler.obtainMessage(2048);
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            Dialog dialog = super.onCreateDialog(bundle);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    /**
     * Lets the user pick the destination kind; both rows post message 8192 with true for internal
     * storage and false for the document tree.
     */
    @SuppressLint("InflateParams")
    public static class DriveSelectDialog extends DialogFragment {
        public static DriveSelectDialog newInstance() {
            return new DriveSelectDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            return inflater.inflate(2131558458, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle bundle) {
            super.onViewCreated(view, bundle);
            ((TextView) view.findViewById(2131362014)).setText(getString(2131951982));
            ((LinearLayout) view.findViewById(2131362220)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (UsbStorageFragment.uiHandler != null) {
                        Message message = UsbStorageFragment.uiHandler.obtainMessage(8192);
                        message.obj = Boolean.TRUE;
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                }
            });
            ((LinearLayout) view.findViewById(2131362415)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (UsbStorageFragment.uiHandler != null) {
                        Message message = UsbStorageFragment.uiHandler.obtainMessage(8192);
                        message.obj = Boolean.FALSE;
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            Dialog dialog = super.onCreateDialog(bundle);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    /**
     * The cast requires the host activity to be MainActivity.
     */
    public static class LongClickDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            MainActivity activity = (MainActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(2131951995));
            builder.setIcon(2131230992);
            builder.setMessage("\r\n" + getString(2131951943) + "\r\n");
            builder.setPositiveButton(getString(2131951957), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            return builder.create();
        }
    }

    public static class AccessDeniedDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            FragmentActivity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(2131951893));
            builder.setMessage("\r\n" + getString(2131951894) + "\r\n");
            builder.setPositiveButton(getString(2131951957), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            return builder.create();
        }
    }

    /**
     * Shows the source and the existing file side by side; confirming posts message 4, which
     * starts the copy that overwrites the existing file.
     */
    public static class OverwriteDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            FragmentActivity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(2131951976));
            builder.setMessage("\r\n\"" + UsbStorageFragment.selectedEntry.getName() + "\"\n("
                    + MediaUtils.formatFileSize(UsbStorageFragment.selectedEntry.getSize()) + ")\r\n\r\n"
                    + getString(2131951993) + "\r\n\r\n\"" + UsbStorageFragment.selectedEntry.getName() + "\"\n("
                    + MediaUtils.formatFileSize(UsbStorageFragment.existingFileSize) + ")\r\n");
            builder.setPositiveButton(getString(2131951961), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (UsbStorageFragment.uiHandler != null) {
                        Message message = UsbStorageFragment.uiHandler.obtainMessage(4);
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                }
            });
            builder.setNegativeButton(getString(2131951898), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            return builder.create();
        }
    }

    /**
     * Lists the labels from initUsbVolume with row 0 preselected, matching selectedPartitionIndex
     * 0. OK posts message 1024 to load the selection.
     */
    public static class PartitionSelectDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            FragmentActivity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(2131951901));
            builder.setSingleChoiceItems(UsbStorageFragment.partitionLabels, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Rows map through partitionIndices, so the stored index always refers to
                    // usbVolume's partition list.
                    UsbStorageFragment.setPartitionIndex(UsbStorageFragment.partitionIndices[which]);
                }
            });
            builder.setPositiveButton(getString(2131951957), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (UsbStorageFragment.uiHandler != null) {
                        Message message = UsbStorageFragment.uiHandler.obtainMessage(1024);
                        UsbStorageFragment.uiHandler.sendMessage(message);
                    }
                    dialog.dismiss();
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes the back key's release, and with setCancelable(false) the dialog
                    // can only close through OK.
                    return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled();
                }
            });
            builder.setCancelable(false);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Orders by lower-cased name with no folders-first rule; toLowerCase uses the default locale.
     */
    public static class NameComparator implements Comparator {
        public int compareNames(FsNode first, FsNode second) {
            return first.getName().toLowerCase().compareTo(second.getName().toLowerCase());
        }

        @Override
        public int compare(Object first, Object second) {
            return compareNames((FsNode) first, (FsNode) second);
        }
    }

    /**
     * Reports the needed and free space. Callers set availableStorageBytes just before showing it,
     * so the figures match the refused copy.
     */
    public static class CopyErrorDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            FragmentActivity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(2131951916));
            builder.setIcon(2131230982);
            builder.setMessage(getString(2131951933) + "\r\n\r\n" + getString(2131951988) + " "
                    + MediaUtils.formatFileSize(UsbStorageFragment.selectedEntry.getSize()) + "\r\n"
                    + getString(2131951912) + " " + MediaUtils.formatFileSize(UsbStorageFragment.availableStorageBytes));
            builder.setPositiveButton(getString(2131951957), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            return builder.create();
        }
    }

    /**
     * Shown after a multi-copy stops with an error; unlike CopyErrorDialog it gives no sizes.
     */
    public static class FreeSpaceDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            FragmentActivity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(2131951916));
            builder.setIcon(2131230982);
            builder.setMessage("\r\n" + getString(2131951933) + "\r\n\r\n");
            builder.setPositiveButton(getString(2131951957), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            return builder.create();
        }
    }

    /**
     * Explains that the file is too large to stream, showing its size.
     */
    public static class StreamingDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            MainActivity activity = (MainActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(2131951995));
            builder.setIcon(2131230992);
            builder.setMessage("\r\n" + getString(2131951954) + "\r\n\r\n" + getString(2131951988) + " "
                    + MediaUtils.formatFileSize(UsbStorageFragment.selectedEntry.getSize()) + "\r\n\r\n\r\n"
                    + getString(2131951956) + "\r\n");
            builder.setPositiveButton(getString(2131951957), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            return builder.create();
        }
    }

    public static class RepeatDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            MainActivity activity = (MainActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(2131951995));
            builder.setIcon(2131230992);
            builder.setMessage("\r\n" + getString(2131951972) + "\r\n");
            builder.setPositiveButton(getString(2131951957), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            return builder.create();
        }
    }

    public static class ShuffleDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            FragmentActivity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(2131951995));
            builder.setIcon(2131230992);
            builder.setMessage("\r\n" + getString(2131951985) + "\r\n");
            builder.setPositiveButton(getString(2131951957), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            return builder.create();
        }
    }

    /**
     * Shown for result 4 from initUsbVolume; OK closes the volume, removes the task and terminates
     * the process.
     */
    public static class PermissionDeniedDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            Activity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(2131951967));
            builder.setIcon(2131230982);
            builder.setMessage(getString(2131951966));
            builder.setPositiveButton(getString(2131951957), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (UsbStorageFragment.usbVolume != null) {
                        UsbStorageFragment.usbVolume.close();
                        UsbStorageFragment.usbVolume = null;
                    }
                    activity.finishAndRemoveTask();
                    System.exit(0);
                }
            });
            builder.setCancelable(false);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Shown for result 1, when the device has no usable partition; OK closes the volume and ends
     * the process, like PermissionDeniedDialog.
     */
    public static class NotNtfsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            Activity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(2131951900));
            builder.setIcon(2131230982);
            builder.setMessage(getString(2131951899));
            builder.setPositiveButton(getString(2131951957), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (UsbStorageFragment.usbVolume != null) {
                        UsbStorageFragment.usbVolume.close();
                        UsbStorageFragment.usbVolume = null;
                    }
                    activity.finishAndRemoveTask();
                    System.exit(0);
                }
            });
            builder.setCancelable(false);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
