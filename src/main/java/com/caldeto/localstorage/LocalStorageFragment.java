package com.caldeto.localstorage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.storage.DocumentPaths;
import app.storage.FileBrowserDialog;
import app.storage.MediaUtils;

import com.caldeto.showimage.SquareImageView;
import com.caldeto.usbotgtrial.MyApplication;
import com.caldeto.usbotgtrial.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

/**
 * Browses the local storage and offers open, copy, move, delete and rename
 * actions, plus an inline music player for audio files.
 */
@SuppressLint({"DefaultLocale", "SimpleDateFormat"})
public class LocalStorageFragment extends Fragment
        implements FileBrowserDialog.OnPathSelectedListener {

    // --- Dialogs ---
    private FileBrowserDialog folderPickerDialog     = null;
    // Each dialog reference is kept so the method that acts on the dialog's choice can dismiss it
    // before the next step starts; the reference is set back to null right after that dismissal.
    private NewFolderDialog   newFolderDialog        = null;
    private RenameDialog      renameDialog           = null;
    private SelectionDialog   selectionDialog        = null;
    private GuideDialog       guideDialog            = null;
    private StorageChoiceDialog storageChoiceDialog  = null;

    // --- Core UI ---
    public Handler  handler           = new Handler();
    // Inflated layout of the fragment; the music-player panel is looked up from it again in
    // startAudioPlayback and stopMusicPlayback.
    public View     rootView          = null;
    public ListView listView          = null;
    private FileListAdapter adapter        = null;
    public ProgressBar loadingBar;
    public TextView pathView          = null;

    // --- Copy/Move mode ---
    public boolean isCopyAction = false;
    // isCopyAction marks a copy of the checked items in selectedForCopy and isMoveAction a move of
    // selectedForMove; when a destination arrives with both false, only the single selectedFile is
    // copied, through startFileCopy.
    public boolean isMoveAction = false;

    // --- Music player UI ---
    public ImageButton playPauseButton   = null;
    // nextButton is bound to the view whose id is stopButton, and its click plays the next track.
    public ImageButton nextButton        = null;
    public ImageButton previousButton    = null;
    public ImageButton shuffleButton     = null;
    public ImageButton repeatOneButton   = null;
    public ImageButton forwardButton     = null;
    public ImageButton rewindButton      = null;
    public SeekBar     seekBar           = null;
    public TextView    elapsedTimeView   = null;
    public TextView    totalTimeView     = null;
    // Set in onServiceConnected, which runs some time after bindService returns, and cleared on
    // disconnect; the player controls test it for null so taps made before the binding completes
    // are ignored.
    public MusicPlayServiceLocal musicService        = null;
    public ServiceConnection     serviceConnection   = null;
    public TextView              audioNameView       = null;
    public Intent                serviceIntent       = null;
    // Keeps startAudioPlayback from binding a second time; it is cleared together with
    // serviceConnection wherever the service is unbound.
    public boolean               serviceBound        = false;
    // Track length as reported by the service's getDuration, read when START_PROGRESSBAR_TIMER
    // arrives; progressUpdater uses it as the whole when it turns the position into seek bar
    // progress.
    public int                   audioDuration       = 0;
    // Index of the tapped image inside photoFiles, passed to the photo viewer as its starting
    // position.
    public int                   photoPosition       = 0;
    public boolean               isLoadPending       = false;
    // Parsed as an integer on each file tap. For media files, 1 leads to the selection dialog, 0
    // opens the file at once (videos through open-with), and other values drop the tap; other
    // files reach the dialog whatever the value. This class only ever assigns "1".
    public String                openAppPref         = "1";
    // Rotation seen last, so onConfigurationChanged redraws the list only when the rotation
    // actually differs.
    private int displayRotation = 0;
    // Destination path of a single copy to a drive; DocumentPaths.createFileAt turns it into
    // copyDocumentFile.
    public File docCopyDest = null;

    // --- Static state shared across inner task classes ---
    public static SharedPreferences prefs;
    // External storage root; Back never climbs above it, and loadDirectory leaves parentPath
    // unchanged when this folder is the one loaded.
    public static String rootPath;
    // Folder currently listed; the new-folder and rename dialogs build their paths from it, and
    // startDelete passes it to DeleteFilesTask as the value returned on success.
    public static File   currentDir;
    public static File   currentDestFile;
    // Parent of the last non-root folder loaded, which Back loads next; onCreateView starts it
    // empty and only loadDirectory sets it.
    public static String parentPath;
    // Folder picked as the target of a copy or move; the copy tasks and MoveFilesTask read it on
    // their background threads, so it must be set before they start.
    public static String destinationPath = "";
    // File the user last tapped, or the one checked item when renaming from the action mode; the
    // selection, rename and space dialogs and both single-copy tasks read it.
    public static File   selectedFile;
    // Destination of a single internal copy, created empty by startFileCopy before CopyFileTask
    // writes into it.
    public static File   singleCopyDest;
    // Drive document created by startFileCopy and opened for writing by CopyToDocumentTask.
    public static DocumentFile copyDocumentFile;

    // Loaded from the "thirdCheckBoxPref" preference; when false, loadDirectory and
    // refreshCurrentDirectory skip entries whose isHidden() is true.
    public static boolean showHiddenFiles;
    // True while the inline player is in use; it changes what a file tap, a folder tap, a long
    // press and Back do.
    public static boolean musicPlayerActive;
    // Chosen on each file tap and read by SelectionDialog to show or hide its Open row.
    public static boolean isOpenableMedia;
    // True while a copy batch is the first half of a move to a drive: onMultiCopyResult then
    // deletes the originals, the progress dialog shows the moving title, and finishDelete reports
    // a move rather than a delete.
    public static boolean isMoveMode;
    // Set while the list's multi-select mode is open; the first Back press only clears it and is
    // consumed.
    public static boolean inActionMode;

    // 1 targets the internal storage and 2 a drive, as set by showFolderPicker; the copy tasks,
    // cancelSingleCopy and both destination handlers branch on it.
    public static int copyMode      = 1;
    // Max of the single-copy progress bar: the file length divided by 100, so a 1,500,000-byte
    // file gives 15,000 and each unit stands for 100 bytes copied.
    public static int copyProgressMax;
    // Same measure as copyProgressMax, used for the copy into a drive document.
    public static int docProgressMax;
    // Position in audioFiles of the track to start, handed to the service as its current index.
    public static int audioIndex;
    // 1 for a copy and 2 for a move to a drive, set before checkDestination so
    // resumePendingOperation can restart that step once the tree picker grants access; it returns
    // to 0 after resuming.
    public static int pendingOperation;

    // Set by the cancel callbacks and by a failed single copy, and cleared by the result handlers
    // after skipping the success toast.
    private static boolean taskCancelled;

    // Free bytes measured just before a copy; InsufficientSpaceDialog prints it, and MultiCopyTask
    // rewrites it before each file.
    public static long freeSpaceBytes;

    // Backing list of the adapter: sorted folders followed by sorted files, as built by
    // loadDirectory.
    public static ArrayList fileList;
    // Files of the folder, held apart while loading so they can be sorted on their own and
    // appended after the folders.
    public static ArrayList allFiles;
    // Audio files of the folder in name order; the player's playlist is built from their names.
    public static ArrayList audioFiles;
    public static ArrayList photoFiles;
    // Names handed to the music service as its playlist; audioIndex points into this list.
    public static ArrayList audioNames;
    // Absolute paths of the folder's images, passed to the photo viewer together with
    // photoPosition.
    public static ArrayList photoPaths;

    // Items to delete; filled by the selection dialog, the action mode or a finished move to a
    // drive, then read by the confirm dialog, DeleteFilesTask and finishDelete.
    public static ArrayList pendingDeleteFiles;
    // Items to copy as a batch; a move to a drive also copies selectedForMove into it.
    public static ArrayList selectedForCopy;
    // Items to move; the selection dialog fills it with one file and the action mode with the
    // checked ones.
    public static ArrayList selectedForMove;

    // --- Async task handles ---
    private static CopyFileTask      copyTask;
    // Handles of running tasks; cancel buttons, the cancel messages and onDestroy use them to stop
    // a task, and the result handlers set them back to null.
    private static CopyToDocumentTask docCopyTask;
    private static MultiCopyTask     multiCopyTask;
    private static DeleteFilesTask   deleteTask;
    private static MoveFilesTask     moveTask;

    // Static so the static dialog and task classes can reach the fragment; onCreateView replaces
    // it with a handler bound to the new instance.
    private static FragmentHandler uiHandler;

    // Blocks list-item clicks while the music player is starting
    private boolean itemClickLocked = false;

    // Progress dialogs of the copy tasks
    private CopyProgressDialog copyProgressDialog = null;
    // Kept so onSingleCopyDone and onMultiCopyResult can dismiss whichever progress dialog is
    // showing.
    private DocCopyProgressDialog docCopyProgressDialog = null;
    private MultiCopyProgressDialog multiCopyProgressDialog = null;

    // Scroll positions of the parent folders
    private final Stack backStack = new Stack<>();
    // When true, the next loadDirectory restores the scroll offset popped from backStack; Back
    // sets it, and every other load clears it so the list starts at the top.
    private boolean restoreScrollPosition = false;

    /**
     * BroadcastReceiver — handles playback state updates from MusicPlayServiceLocal.
     */
    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {

            // The actions compared here are the six the receiver is registered for in onCreate;
            // each one updates the player panel or ends playback.
            if ("UPDATE AUDIO FILE NAME".equals(intent.getAction())) {
                String name = intent.getStringExtra("UPDATE AUDIO FILE NAME");
                if (audioNameView != null && name != null) audioNameView.setText(name);
                // The name update comes with a track change, and the button is set to pause to
                // match.
                playPauseButton.setImageResource(R.drawable.pause2);

            } else if ("START_PROGRESSBAR_TIMER".equals(intent.getAction())) {
                // The duration is read at this point because the broadcast marks a track ready to
                // play; the total label shows it formatted by MediaUtils.
                audioDuration = musicService.getDuration();
                String totalTime = MediaUtils.formatDuration(audioDuration);
                if (totalTimeView != null && totalTime != null) totalTimeView.setText(totalTime);
                // Re-enables list taps that openSelectedItem locked while the player was starting.
                synchronized (this) { itemClickLocked = false; }
                // Starts the 100 ms ticks that move the seek bar and the elapsed-time label.
                handler.postDelayed(progressUpdater, 100L);

            } else if ("STOP_PROGRESSBAR_TIMER".equals(intent.getAction())) {
                handler.removeCallbacks(progressUpdater);

            } else if ("EXIT_FROM_NOTIFICATION".equals(intent.getAction())) {
                // Ends the session, tears the player down and closes the host activity.
                MyApplication.setSessionActive(false);
                stopMusicPlayback();
                getActivity().finish();

            } else if ("UPDATE_PLAYNPAUSE_IMAGE".equals(intent.getAction())) {
                // Resyncs the button icon with the service's actual playing state.
                playPauseButton.setImageResource(
                        musicService.isPlaying() ? R.drawable.pause2 : R.drawable.play2);

            } else if ("STOP_MUSIC_PLAYER".equals(intent.getAction())) {
                // Playback failed: the user is told and the player panel is closed.
                showToast(getString(R.string.errPlayFailed));
                stopMusicPlayback();
            }
        }
    };

    /** Ticks the progress bar while music plays. */
    public int currentProgress = 0;
    public String currentTimeText = "";
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler's thread and reposts itself every 100 ms, so it keeps ticking
            // until removeCallbacks, a null musicService or a detached fragment stops it.
            if (musicService != null) {
                long currentPosition = musicService.getCurrentPosition();
                currentTimeText = MediaUtils.formatDuration(currentPosition);
                // MediaUtils.percentOf turns the position into seek bar progress; the player
                // controls set the bar's max to 100.
                currentProgress = MediaUtils.percentOf(currentPosition, audioDuration);
                // Returning here also skips the repost below, which ends the tick loop once the
                // fragment has left its activity.
                if (getActivity() == null) {
                    return;
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // View updates go through runOnUiThread; the two values are handed
                            // over in the currentProgress and currentTimeText fields.
                            seekBar.setProgress(currentProgress);
                            elapsedTimeView.setText(currentTimeText);
                        }
                    });
                }
                handler.postDelayed(this, 100L);
            }
        }
    };

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Lets the fragment contribute items to the options menu.
        this.setHasOptionsMenu(true);
        // Registered with the application context's LocalBroadcastManager; onDestroy unregisters
        // through the same instance.
        IntentFilter filter = new IntentFilter("UPDATE AUDIO FILE NAME");
        filter.addAction("START_PROGRESSBAR_TIMER");
        filter.addAction("STOP_PROGRESSBAR_TIMER");
        filter.addAction("EXIT_FROM_NOTIFICATION");
        filter.addAction("UPDATE_PLAYNPAUSE_IMAGE");
        filter.addAction("STOP_MUSIC_PLAYER");
        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext())
                .registerReceiver(this.playbackReceiver, filter);
        WindowManager wm = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Starting rotation for onConfigurationChanged to compare against.
        displayRotation = wm.getDefaultDisplay().getRotation();
    }

    private void launchDocumentTreePicker() {
        if (guideDialog != null) { guideDialog.dismiss(); guideDialog = null; }
        // Request code 1 routes the result to the branch of onActivityResult that checks and saves
        // the tree URI; the guide dialog is closed before the picker opens.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 1);
    }

    /**
     * Recursively triggers a MediaStore scan for all files under {@code desFolder}.
     * Called after rename so the gallery picks up the new location.
     */
    public static void rescanMediaFiles(File desFolder, Context ctx) {
        // An empty folder has no file to scan, so a .tmp file is created in it and scanned
        // instead, and a failure to create it is ignored; folders recurse and files are scanned
        // one by one.
        File[] children = desFolder.listFiles();
        // listFiles returns null for a path that is not a readable folder, which ends the walk for
        // that path.
        if (children == null) return;
        if (children.length == 0) {
            File tmp = new File(desFolder.getAbsolutePath() + File.separator + ".tmp");
            try {
                tmp.createNewFile();
                MediaScannerConnection.scanFile(ctx,
                        new String[]{ tmp.getAbsolutePath() }, null, null);
            } catch (IOException ignored) {}
        } else {
            for (File f : children) {
                if (f.isDirectory()) {
                    rescanMediaFiles(f, ctx);
                } else {
                    MediaScannerConnection.scanFile(ctx,
                            new String[]{ f.getAbsolutePath() }, null, null);
                }
            }
        }
    }

    /** Shows a short toast message on the UI thread from any thread. */
    private void showToast(final String msg) {
        // The activity is captured once on the calling thread; when the fragment is detached
        // nothing is shown.
        final Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                public void run() { Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();}
            });
        }
    }

    /**
     * Move button tapped — asks for the target storage when a drive is available,
     * otherwise opens the folder picker for the internal storage.
     */
    public void startMove() {
        // Both routes end in onPathSelected or onActivityResult, which take their move branch
        // because isMoveAction is set; selectedForMove must already hold the items.
        if (selectionDialog != null) { selectionDialog.dismiss(); selectionDialog = null; }
        isMoveAction = true;
        // With a drive available the user first picks the storage; StorageChoiceDialog answers
        // with message 32768, which calls showFolderPicker with true for the internal storage and
        // false for the drive.
        if (MyApplication.isOtgEnabled() && MediaUtils.supportsDescriptionLookup()) {
            storageChoiceDialog = StorageChoiceDialog.newInstance();
            storageChoiceDialog.show(getActivity().getSupportFragmentManager(), "DriveSelecionDialogLocal");
        } else {
            showFolderPicker(true);
        }
    }

    /**
     * Copy action of the multi-select mode — asks for the target storage when a drive
     * is available, otherwise opens the folder picker for the internal storage.
     */
    public void startCopy() {
        // isCopyAction sends the chosen destination to the batch copy of selectedForCopy instead
        // of the single-file copy.
        isCopyAction = true;
        isMoveAction = false;
        if (MyApplication.isOtgEnabled() && MediaUtils.supportsDescriptionLookup()) {
            storageChoiceDialog = StorageChoiceDialog.newInstance();
            storageChoiceDialog.show(getActivity().getSupportFragmentManager(), "DriveSelecionDialogLocal");
        } else {
            showFolderPicker(true);
        }
    }

    /** Open-with button tapped — fires an ACTION_VIEW intent with a MIME type from the file extension. */
    public void openFileWithIntent() {
        if (selectionDialog != null) { selectionDialog.dismiss(); selectionDialog = null; }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The extension is the text after the last dot, lowercased, so "Clip.MP4" gives "mp4"; a
        // name without a dot gives null and keeps the default type.
        int i = selectedFile.getName().lastIndexOf('.');
        String ext = i != -1
                ? selectedFile.getName().substring(i + 1).toLowerCase()
                : null;
        // text/plain is used for a missing extension and for any extension not listed below.
        String type = "text/plain";
        if (ext != null) {
            switch (ext) {
                case "mp4":  type = "video/mp4";             break;
                case "avi":  type = "video/x-msvideo";       break;
                case "mkv":  type = "video/x-matroska";      break;
                case "wmv":  type = "video/x-ms-wmv";        break;
                case "flv":  type = "video/x-flv";           break;
                case "mov":  type = "video/quicktime";        break;
                case "mpg":
                case "mpeg": type = "video/mpeg";             break;
                case "m4v":  type = "video/x-m4v";           break;
                case "webm": type = "video/webm";             break;
                case "3gp":  type = "video/3gpp";             break;
                case "ts":
                case "mts":
                case "m2ts": type = "video/mp2t";             break; // MPEG-2 TS / BDAV
                case "iso":  type = "application/x-iso9660-image"; break; // ISO 9660 optical disc image
                case "mp3":  type = "audio/mpeg";             break;
                case "flac": type = "audio/flac";             break;
                case "ogg":  type = "audio/ogg";              break;
                case "wav":  type = "audio/x-wav";            break;
                case "mid":  type = "audio/midi";             break;
                case "m4a":  type = "audio/m4a";              break;
                case "jpg":
                case "jpeg": type = "image/jpeg";             break;
                case "png":  type = "image/png";              break;
                case "bmp":  type = "image/bmp";              break;
                case "gif":  type = "image/gif";              break;
                case "tiff": type = "image/tiff";             break;
                case "pdf":  type = "application/pdf";        break;
                case "zip":  type = "application/zip";        break;
                case "tar":  type = "application/x-tar";      break;
                case "doc":  type = "application/msword";     break;
                case "ppt":  type = "application/vnd.ms-powerpoint"; break;
                case "xls":  type = "application/vnd.ms-excel"; break;
                case "apk":  type = "application/vnd.android.package-archive"; break;
                case "txt":  type = "text/plain";             break;
            }
        }
        int msg = R.string.no_intent_msg;
        // APK files are never launched from here; they fall through to the toast with their own
        // message.
        if (ext != null && ext.equalsIgnoreCase("apk") ) {
            // APK files are not opened from here
            msg = R.string.err_can_not_install;
        } else {
            try {
                // From API 24 a content URI from the FileProvider authority is required, with a
                // read grant for the receiving app; the File is rebuilt from currentDir and the
                // selected name.
                if (MediaUtils.isApi24OrLater()) {
                    File file = new File(currentDir.getAbsolutePath(), selectedFile.getName());
                    Uri uri = FileProvider.getUriForFile(
                            getActivity().getApplicationContext(),
                            "com.caldeto.usbotgtrial.fileprovider", file);
                    intent.setDataAndType(uri, type);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    // Older versions accept a plain file URI.
                    Uri uri = Uri.fromFile(selectedFile);
                    intent.setDataAndType(uri, type);
                }
                startActivity(intent);
                // Returning right after startActivity skips the toast; only a missing handler app
                // reaches it.
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        showToast(getString(msg));
    }

    public void finishDelete(File folder) {
        // Walks pendingDeleteFiles from the end and drops each entry from the media lists, the
        // adapter and fileList; this runs before the result check, so the entries leave the list
        // in both outcomes.
        for (int i = pendingDeleteFiles.size() - 1; i >= 0; i--) {
            if (MediaUtils.isImageFile(((File) pendingDeleteFiles.get(i)).getName())) {
                photoFiles.remove(pendingDeleteFiles.get(i));
                photoPaths.remove(((File) pendingDeleteFiles.get(i)).getAbsolutePath());
            } else if (MediaUtils.isAudioFile(((File) pendingDeleteFiles.get(i)).getName())) {
                audioFiles.remove(pendingDeleteFiles.get(i));
                audioNames.remove(((File) pendingDeleteFiles.get(i)).getName());
            }
            adapter.removeItem((File) pendingDeleteFiles.get(i));
            fileList.remove(pendingDeleteFiles.get(i));
        }
        int message;
        if(loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }
        // A null result means at least one item still exists; the failure toast is shown and the
        // cleanup below is skipped.
        if (folder == null) { showToast(this.getString(R.string.errFailedToDeleteAll)); return;}
        // isMoveMode is still set when this delete removes the originals of a move to a drive, so
        // the user sees the move message instead of the delete one.
        if(!isMoveMode) {
            message = R.string.msgDeleted;
            showToast(getString(message));
        } else {
            if(isMoveMode){
                message = R.string.msgMoved;
                showToast(getString(message));
            }
        }
        // Refreshes the free-space subtitle, clears the task handle and the delete list, and
        // redraws the list on the UI thread.
        showFreeSpace();
        deleteTask = null;
        if (pendingDeleteFiles != null) {
            pendingDeleteFiles.clear(); pendingDeleteFiles = null;
        }
        getActivity().runOnUiThread(new Runnable() { public void run() { adapter.notifyDataSetChanged(); } });
        inActionMode = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fresh handler bound to this instance by a weak reference replaces the static one, so
        // dialogs and tasks started from now on report to this fragment.
        uiHandler = new FragmentHandler(Looper.getMainLooper());
        uiHandler.setFragment(this);
        rootView = inflater.inflate(R.layout.local_storage_content, container, false);
        // The static lists are recreated with the view; the adapter built below wraps this
        // fileList object, which later loads refill in place.
        fileList      = new ArrayList();
        allFiles      = new ArrayList();
        audioFiles    = new ArrayList();
        photoFiles    = new ArrayList();
        audioNames    = new ArrayList();
        photoPaths    = new ArrayList();
        // The external storage root is both the start folder and the top of navigation.
        rootPath      = Environment.getExternalStorageDirectory().getAbsolutePath();
        parentPath    = "";
        prefs       = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        isLoadPending = false;
        // The hidden-files setting is read here and again in onResume.
        showHiddenFiles = prefs.getBoolean("thirdCheckBoxPref", false);
        openAppPref = "1";
        currentDir    = new File(rootPath);

        pathView = (TextView) rootView.findViewById(R.id.pathView);
        String s = currentDir.getPath() + File.separator;
        pathView.setText(s);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        // The list view must be found before the adapter can be attached to it.
        setupListView();

        adapter = new FileListAdapter(getActivity(), R.layout.list_row, fileList);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        listView.setEnabled(true);

        loadingBar = (ProgressBar) rootView.findViewById(R.id.loadingBar);
        // Hidden until a folder with more than 100 entries is being loaded.
        loadingBar.setVisibility(View.INVISIBLE);

        LinearLayout musicLayout = (LinearLayout) rootView.findViewById(R.id.layoutMusicPlayer);
        // The player panel stays gone until startAudioPlayback shows it.
        musicLayout.setVisibility(View.GONE);

        playPauseButton = (ImageButton) rootView.findViewById(R.id.playPauseButton);
        playPauseButton.setImageResource(R.drawable.pause2);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps before the service is bound or the track is prepared are ignored; the icon
                // is switched to the state the toggle is about to produce.
                if(musicService != null) {
                    if (!musicService.isPrepared()) return;
                    if (musicService.isPlaying()) {
                        playPauseButton.setImageResource(R.drawable.play2);
                    } else if (!musicService.isPlaying()) {
                        playPauseButton.setImageResource(R.drawable.pause2);
                    }
                    musicService.togglePlayPause();
                }
            }
        });

        nextButton = (ImageButton) rootView.findViewById(R.id.stopButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (musicService != null) {
                    if (!musicService.isPrepared()) return;
                    // Stops the ticks and resets the bar before changing track; they restart when
                    // the service broadcasts START_PROGRESSBAR_TIMER for the new track.
                    playPauseButton.setImageResource(R.drawable.pause2);
                    handler.removeCallbacks(progressUpdater);
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                    musicService.playNext();
                }
            }
        });

        previousButton = (ImageButton) rootView.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (musicService != null) {
                    if (!musicService.isPrepared()) return;
                    // Same reset as the next button, followed by the previous track.
                    playPauseButton.setImageResource(R.drawable.pause2);
                    handler.removeCallbacks(progressUpdater);
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                    musicService.playPrevious();
                }
            }
        });

        // shuffleButton is bound to the repeatButton view and toggles musicService.shuffle; each
        // press clears repeatOne first, so the two modes are not on together.
        shuffleButton = (ImageButton) rootView.findViewById(R.id.repeatButton);
        shuffleButton.setImageResource(R.drawable.repeatoffbutton);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (musicService != null) {
                    musicService.repeatOne = false;
                    repeatOneButton.setImageResource(R.drawable.shufflebutton);
                    if (!musicService.shuffle) {
                        musicService.shuffle = true;
                        shuffleButton.setImageResource(R.drawable.repeatonbutton);
                        showToast(getString(R.string.msgRepeatAllOn));
                    } else {
                        musicService.shuffle = false;
                        shuffleButton.setImageResource(R.drawable.repeatoffbutton);
                        showToast(getString(R.string.msgRepeatAllOff));
                    }
                }
            }
        });

        // repeatOneButton is bound to the shuffleButton view and toggles musicService.repeatOne,
        // clearing shuffle first for the same reason.
        repeatOneButton = (ImageButton) rootView.findViewById(R.id.shuffleButton);
        repeatOneButton.setImageResource(R.drawable.shufflebutton);
        repeatOneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (musicService != null) {
                    musicService.shuffle = false;
                    shuffleButton.setImageResource(R.drawable.repeatoffbutton);
                    if (!musicService.repeatOne) {
                        musicService.repeatOne = true;
                        repeatOneButton.setImageResource(R.drawable.repeatonebutton);
                        showToast(getString(R.string.msgRepeatOneOn));
                    } else {
                        musicService.repeatOne = false;
                        repeatOneButton.setImageResource(R.drawable.shufflebutton);
                        showToast(getString(R.string.msgRepeatOneOff));
                    }
                }
            }
        });

        forwardButton = (ImageButton) rootView.findViewById(R.id.forwardButton);
        forwardButton.setImageResource(R.drawable.forward);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (musicService != null) {
                    handler.removeCallbacks(progressUpdater);
                    // Ticks stop during the jump and restart after it. A jump past the end is
                    // skipped: at 95,000 in a track of 100,000 the target 105,000 is not below the
                    // duration, so the position stays.
                    int currentPosition = musicService.getCurrentPosition();
                    // The next statement is seeking forward in 10 seconds.
                    int forwardPosition = currentPosition + 10_000;
                    if(forwardPosition < musicService.getDuration())
                    musicService.seekTo(forwardPosition);
                    handler.postDelayed(progressUpdater, 100L);
                }
            }
        });

        rewindButton = (ImageButton) rootView.findViewById(R.id.rewindButton);
        rewindButton.setImageResource(R.drawable.rewind);
        rewindButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (musicService != null) {
                    handler.removeCallbacks(progressUpdater);
                    // A jump before the start is skipped rather than clamped: at 4,000 the target
                    // -6,000 is not above 0, so playback stays where it is.
                    int currentPosition = musicService.getCurrentPosition();
                    // The next statement is rewinding back in 10 seconds.
                    int rewindPosition = currentPosition - 10_000;
                    if(rewindPosition > 0)
                    musicService.seekTo(rewindPosition);
                    handler.postDelayed(progressUpdater, 100L);
                }
            }
        });

        seekBar = (SeekBar) rootView.findViewById(R.id.customSeekBar);
        seekBar.setPadding(0, 0, 0, 0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // nothing here.
            }
            // Ticks stop while the thumb is dragged so they do not pull it back to the playing
            // position.
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressUpdater);
            }
            // On release the 0 to 100 progress is scaled to a track position by
            // MediaUtils.scalePercent, the service seeks there and the ticks resume.
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressUpdater);
                if (musicService != null) {
                    // The next statement is trying to get the track duration.
                    int audioLength = musicService.getDuration();
                    // The next statement is trying to get the seek position from seek bar and scale it.
                    int scaledPosition = MediaUtils.scalePercent(seekBar.getProgress(), audioLength);
                    musicService.seekTo(scaledPosition); // Do seek.
                    handler.postDelayed(progressUpdater, 100L);
                }
            }
        });

        audioNameView = (TextView) rootView.findViewById(R.id.audioNameView);

        elapsedTimeView = (TextView) rootView.findViewById(R.id.elapsedTimeView);

        totalTimeView = (TextView) rootView.findViewById(R.id.totalTimeView);

        // The root view must hold focus to receive the Back key through the key listener below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed in this order: clear the multi-select flag, else close the
                // player, else go up one folder; at the root the scroll stack is cleared and false
                // hands the key to the activity.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {

                    itemClickLocked = false;
                    if (inActionMode) { inActionMode = false; return true; }
                    if (musicPlayerActive) { stopMusicPlayback(); return true; }
                    if (!currentDir.getAbsolutePath().equalsIgnoreCase(rootPath)) {

                        // Loads parentPath and sets restoreScrollPosition so loadDirectory puts
                        // back the scroll offset pushed when this folder was entered.
                        fileList.clear(); allFiles.clear();
                        currentDir = new File(parentPath);
                        String p = currentDir.getPath() + File.separator;
                        pathView.setText(p);
                        // The spinner is shown only for folders with more than 100 entries;
                        // loadDirectory hides it again.
                        if(currentDir.listFiles() != null && currentDir.listFiles().length > 100) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }
                        restoreScrollPosition = true;
                        loadDirectory(currentDir);
                        return true;
                    } else{  backStack.clear(); }
                }
                return false;
            }
        });
        return rootView;
    }

    /** Move complete — show toast and clean up move-mode. */
    public void onMoveComplete() {
        // Reached through message 128 after MoveFilesTask; the moved entries were already taken
        // out of the list before the task started.
        if(loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }
        showToast(getString(R.string.msgMoved));
        moveTask = null; isMoveAction = false;
        if (selectedForMove != null) { selectedForMove.clear(); selectedForMove = null; }
        getActivity().runOnUiThread(new Runnable() { public void run() { adapter.notifyDataSetChanged(); } });
        inActionMode = false;
    }

    /** Cancels running tasks, releases the music service and unregisters the playback receiver. */
    @Override
    public void onDestroy() {
        // Copy and delete tasks still running are cancelled before the fragment goes away.
        if (copyTask      != null) copyTask.cancel(true);
        if (multiCopyTask != null) multiCopyTask.cancel(true);
        if (deleteTask    != null) deleteTask.cancel(true);
        // The player is released and its service stopped and unbound only while it is active and
        // connected.
        if (musicPlayerActive && musicService != null) {
            handler.removeCallbacks(progressUpdater); playPauseButton.setImageResource(R.drawable.play2);
            musicService.releasePlayer();
            serviceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceLocal.class);
            serviceIntent.setPackage(getActivity().getPackageName());
            getActivity().getApplicationContext().stopService(serviceIntent);
            if (serviceBound && serviceConnection != null) {
                getActivity().getApplicationContext().unbindService(serviceConnection);
                serviceBound = false;
                serviceConnection = null;
            }
            serviceIntent = null;
        }
        musicPlayerActive = false;
        // Matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext())
                .unregisterReceiver(this.playbackReceiver);
        super.onDestroy();
    }

    /**
     * Multi-copy task result — 170 (not enough free space, or a copy failed) or done.
     * If moving (isMoveMode), the copies succeeded, so the originals are deleted now.
     */
    public void onMultiCopyResult(int resultCode) {
        // The progress dialog is dismissed for every result code, including the cancel report,
        // which arrives with code 0.
        if (multiCopyProgressDialog != null) { multiCopyProgressDialog.dismiss(); multiCopyProgressDialog = null; }
        // 170 comes from MultiCopyProgressDialog.onCompleted when copyRecursive reported that the
        // free space ran out, or a copy failed. In that case, even in move mode, no originals are
        // deleted.
        if(resultCode == 170) {
            new FreeSpaceLackDialog().show(getActivity().getSupportFragmentManager(), "Free Space Lack Error Local");
        } else if (!isMoveMode) {
            if(!taskCancelled) {
                showToast(getString(R.string.msgCopied));
            } else { taskCancelled = false; }
        } else if (taskCancelled) {
            taskCancelled = false; // A cancelled move deletes no originals.
        } else if(isMoveMode) {
            // Move — delete the originals of the copied files/folders
            if(pendingDeleteFiles != null){
                pendingDeleteFiles.clear(); pendingDeleteFiles = null;
            }
            // The delete list is a copy of selectedForMove and startDelete runs DeleteFilesTask on
            // it; isMoveMode is still true, so finishDelete shows the moved message.
            pendingDeleteFiles = new ArrayList(selectedForMove);
            startDelete();
        }
        // Both action flags are cleared whatever the outcome, so the next destination starts from
        // a clean state.
        isCopyAction = false; isMoveAction = false;
        showFreeSpace();
        multiCopyTask = null;
    }

    /**
     * Single-file copy task finished or cancelled.
     */
    public void onSingleCopyDone() {
        // Either dialog may be showing, depending on copyMode, so both are dismissed and both task
        // handles cleared.
        if (copyProgressDialog != null) { copyProgressDialog.dismiss(); copyProgressDialog = null; }
        if (docCopyProgressDialog != null) { docCopyProgressDialog.dismiss(); docCopyProgressDialog = null; }

        copyTask = null; docCopyTask = null;
        inActionMode = false;

        showFreeSpace();
        // taskCancelled is set by the cancel listeners and by a failed copy; it is consumed here
        // so the next copy starts with it false.
        if(!taskCancelled){
            showToast(getString(R.string.msgCopied));
        } else {  taskCancelled = false; }
    }

    /** Opens the inline rename dialog. */
    public void showRenameDialog() {
        if (selectionDialog != null) { selectionDialog.dismiss(); selectionDialog = null; }
        // The rename dialog reads selectedFile, which must be set before this runs.
        renameDialog = RenameDialog.newInstance();
        renameDialog.show(getActivity().getSupportFragmentManager(), "RenameDialogLocal");
    }

    /**
     * Enter music-player mode, starting MusicPlayServiceLocal.
     * Collects all audio files in the current directory as a playlist.
     */
    public void startAudioPlayback() {
        // The playlist is rebuilt from audioFiles; audioIndex ends on the last entry whose name
        // matches selectedFile and keeps its old value when none matches.
        if (audioFiles == null) return;
        audioNames.clear();
        if (audioFiles != null && audioFiles.size() > 0) {
            for (int i = 0; i < audioFiles.size(); i++) {
                if (selectedFile.getName().equals(((File) audioFiles.get(i)).getName())) {
                    audioIndex = i;
                }
                audioNames.add(((File) audioFiles.get(i)).getName());
            }
        }
        // Create a ServiceConnection
        serviceConnection =  new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Get the service instance
                MusicPlayServiceLocal.LocalBinder binder = (MusicPlayServiceLocal.LocalBinder) service;
                // Binding completes later on the main thread; only then does the service receive
                // the index, playlist and folder, and only then is it started with startService.
                musicService = binder.getService();
                musicService.setCurrentIndex(audioIndex);
                musicService.setPlaylist(audioNames);
                musicService.setMusicDir(currentDir);
                playPauseButton.setImageResource(R.drawable.pause2);
                // Start the service
                getActivity().getApplicationContext().startService(serviceIntent);
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                musicService = null;
            }
        };

        // Set up the intent to bind to the service
        serviceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceLocal.class);
        serviceIntent.setPackage(getActivity().getPackageName());
        // serviceBound keeps a second call from binding again; it is set at once, before the
        // connection has been made.
        if (!serviceBound) {
            getActivity().getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }

        LinearLayout musicLayout = (LinearLayout) rootView.findViewById(R.id.layoutMusicPlayer);
        musicLayout.setVisibility(View.VISIBLE);

        shuffleButton.setImageResource(R.drawable.repeatoffbutton);
        repeatOneButton.setImageResource(R.drawable.shufflebutton);
        // The chosen track name is shown right away, before the service has connected.
        audioNameView.setText((CharSequence) audioNames.get(audioIndex));
    }

    /**
     * User selected a specific audio file to play while music mode is active.
     * Updates MusicPlayServiceLocal's currentIndex and starts playback.
     */
    public void playSelectedAudio() {

        // Unlike startAudioPlayback, the search stops at the first match and the playlist is left
        // as it is; musicService must already be connected.
        if (audioFiles != null && audioFiles.size() > 0) {
            for (int i = 0; i < audioFiles.size(); i++) {
                if (selectedFile.getName().equals(((File) audioFiles.get(i)).getName())) {
                    audioIndex = i;
                    break;
                }
            }
        }
        playPauseButton.setImageResource(R.drawable.pause2);
        handler.removeCallbacks(progressUpdater);
        seekBar.setProgress(0); seekBar.setMax(100);
        // The seek bar was reset above, and ticks resume on the next START_PROGRESSBAR_TIMER
        // broadcast.
        musicService.selectTrack(audioIndex);
    }

    public void setupListView() {
        listView = (ListView) rootView.findViewById(R.id.listView);
        // Setup view when list is empty
        TextView emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        // The ListView shows this empty view whenever the adapter has no items.
        listView.setEmptyView(emptyView);

        // Item click — open folder or show option dialog
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps are ignored while openSelectedItem has the player starting.
                if (itemClickLocked) return;
                selectedFile = (File) adapter.getItem(position);

                if (selectedFile.isDirectory()) {
                    // A folder tap while music plays only stops the player and tells the user; the
                    // folder is not opened.
                    if(musicPlayerActive){
                        stopMusicPlayback(); showToast(getString(R.string.errStopPlaying));
                    } else{
                        // The scroll offset is pushed so Back can restore it, and the list is
                        // disabled until loadDirectory enables it again.
                        backStack.push(listView.getFirstVisiblePosition());
                        listView.setEnabled(false);
                        fileList.clear();  allFiles.clear();

                        currentDir = new File(selectedFile.getAbsolutePath());
                        String p = currentDir.getPath() + File.separator;
                        pathView.setText(p);
                        if(currentDir.listFiles() != null && currentDir.listFiles().length > 100) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }
                        // Moving forward into a folder starts at the top of its list.
                        restoreScrollPosition = false;  loadDirectory(currentDir);
                    }
                } else {

                    if(!selectedFile.isDirectory()){

                        // A file tap drops any half-started copy or move choice.
                        isCopyAction = false; isMoveAction = false;

                        if(!musicPlayerActive) {
                            if (MediaUtils.isAudioFile(selectedFile.getName())
                                    || MediaUtils.isImageFile(selectedFile.getName())
                                    || MediaUtils.isRemuxableFile(selectedFile.getName())) {

                                // For media files openAppPref decides: 1 continues to the
                                // selection dialog with Open shown, 0 opens the file at once
                                // through message 32, and any other value does nothing.
                                if (Integer.parseInt(openAppPref) == 1) {
                                    isOpenableMedia = true;
                                } else if (Integer.parseInt(openAppPref) == 0) {
                                    if (uiHandler != null) {
                                        Message m = uiHandler.obtainMessage(32);
                                        uiHandler.sendMessage(m);
                                    }
                                    return;
                                } else {
                                    return;
                                }
                            } else if (MediaUtils.isVideoFile(selectedFile.getName())
                                    && Integer.parseInt(openAppPref) != 1) {
                                // A video with openAppPref 0 goes to the open-with path through
                                // message 16, and other values besides 1 drop the tap; with 1 it
                                // reaches the dialog without an Open row.
                                if (Integer.parseInt(openAppPref) == 0) {
                                    if (uiHandler != null) {
                                        Message m = uiHandler.obtainMessage(16);
                                        uiHandler.sendMessage(m);
                                    }
                                }
                                return;
                            } else {
                                isOpenableMedia = false;
                            }
                        } else {
                            // While the player is active an audio tap switches track without the
                            // dialog, once the current track is prepared.
                            if (MediaUtils.isAudioFile(selectedFile.getName())) {
                                // If music playing , continue it.
                                if (musicService != null) {
                                    if (!musicService.isPrepared()) return;
                                    playSelectedAudio();
                                }
                                return;
                            } else if (MediaUtils.isImageFile(selectedFile.getName())
                                    || MediaUtils.isRemuxableFile(selectedFile.getName())) {
                                // Images, remuxable files and other files stop the player before
                                // the dialog opens.
                                stopMusicPlayback();
                                isOpenableMedia = true;
                            } else {
                                stopMusicPlayback();
                                isOpenableMedia = false;
                            }
                        }
                        // SelectionDialog reads selectedFile and isOpenableMedia, both set above.
                        selectionDialog = SelectionDialog.newInstance();
                        selectionDialog.show(getActivity().getSupportFragmentManager(), "SelectionDialogLocal");
                    }
                }
            }
        });

        // Long click — enter multi-select action mode.
        inActionMode = false;
        // A long press starts a contextual action mode in which taps check items instead of
        // opening them.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            public void onDestroyActionMode(ActionMode mode) {
                // The status bar color is set to the app color again on exit, as on entry.
                if (MediaUtils.supportsDescriptionLookup()) {
                    getActivity().getWindow().setStatusBarColor(
                        ContextCompat.getColor(getActivity().getApplicationContext(), R.color.statusBarColor));
                }

                inActionMode = false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // Collects checked positions from last to first, so the list holds the items
                    // in reverse display order; the confirm dialog names the first two of it.
                    case R.id.actionDelete: {
                        if (pendingDeleteFiles != null) { pendingDeleteFiles.clear(); pendingDeleteFiles = null; }
                        pendingDeleteFiles = new ArrayList();
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (listView.isItemChecked(i)) pendingDeleteFiles.add((File) adapter.getItem(i));
                        }
                        // Ending the action mode clears the checks; the list built above is kept.
                        mode.finish();  inActionMode = false;
                        showDeleteConfirm();
                        return true;
                    }
                    // Same collection as delete, followed by the copy destination flow.
                    case R.id.actionCopy: {
                        if (selectedForCopy != null) { selectedForCopy.clear(); selectedForCopy = null; }
                        selectedForCopy = new ArrayList();
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (listView.isItemChecked(i)) selectedForCopy.add((File) adapter.getItem(i));
                        }
                        mode.finish();  inActionMode = false;
                        startCopy();
                        return true;
                    }
                    // Same collection, followed by the move destination flow.
                    case R.id.actionMove: {
                        if (selectedForMove != null) { selectedForMove.clear(); selectedForMove = null; }
                        selectedForMove = new ArrayList();
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (listView.isItemChecked(i)) selectedForMove.add((File) adapter.getItem(i));
                        }
                        mode.finish();  inActionMode = false;
                        startMove();
                        return true;
                    }
                    case R.id.actionRename: {
                        // Rename needs exactly one checked item: with more, a hint is shown, and
                        // in every case the action mode ends.
                        if (listView.getCheckedItemCount() > 1) {
                            showToast(getString(R.string.renameMultipleTip));
                        } else if (listView.getCheckedItemCount() == 1) {
                            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                if (listView.isItemChecked(i)){
                                    selectedFile = (File) adapter.getItem(i); break;
                                }
                            }
                            mode.finish();  inActionMode = false;
                            showRenameDialog();
                            return true;
                        }
                        mode.finish();  inActionMode = false;
                        return true;
                    }
                    // The scan stops at the first unchecked item; if any item is unchecked all
                    // become checked, otherwise all are cleared.
                    case R.id.actionCheckAll: {
                        // If all items are checked, uncheck them all; otherwise check them all.
                        boolean allChecked = true;
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (!listView.isItemChecked(i)) { allChecked = false; break; }
                        }
                        if (!allChecked) {
                            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                listView.setItemChecked(i, true);
                            }
                        } else {
                            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                listView.setItemChecked(i, false);
                            }
                        }
                        return true;
                    }
                    default: return false;
                }
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (MediaUtils.supportsDescriptionLookup()) {
                    getActivity().getWindow().setStatusBarColor(
                            ContextCompat.getColor(getActivity().getApplicationContext(), R.color.statusBarColor));
                }
                mode.getMenuInflater().inflate(R.menu.main_activity_actions_local, menu);
                // Opening the action mode drops pending copy or move choices and stops the player.
                inActionMode = true;
                isCopyAction = false; isMoveAction = false;
                if (musicPlayerActive) stopMusicPlayback();
                return true;
            }

            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title shows the checked count, for example 3 followed by the selectedMsg
                // string.
                mode.setTitle(listView.getCheckedItemCount() + " " + getString(R.string.selectedMsg));
            }

            // Returning false reports that the menu needs no update.
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
        });
    }

    /**
     * Reads the files in {@code fl}, sorts folders and files by name, and shows them in the list.
     * Restores the saved scroll position when navigating back.
     */
    public void loadDirectory(final File fl)  {
        // The four lists are cleared in place so the adapter keeps the same fileList object.
        fileList.clear();
        allFiles.clear();
        audioFiles.clear();
        photoFiles.clear();

        // An unreadable path leaves the lists empty, but the adapter is still refreshed below.
        if (fl != null && fl.listFiles() != null) {
            File[] files = fl.listFiles();
            // Entries are split into folders and files, with hidden ones skipped unless
            // showHiddenFiles; audio and image files also go into their own lists by name. An
            // exception ends the scan and keeps what was added so far.
            try {
                for (File f : files) {
                    if (f.isDirectory()) {
                        if (showHiddenFiles)       fileList.add(f);
                        else if (!f.isHidden())    fileList.add(f);
                    } else if (f.isFile()) {
                        if (showHiddenFiles) {
                            allFiles.add(f);
                            if (MediaUtils.isAudioFile(f.getName())) audioFiles.add(f);
                            if (MediaUtils.isImageFile(f.getName())) photoFiles.add(f);
                        } else if (!f.isHidden()) {
                            allFiles.add(f);
                            if (MediaUtils.isAudioFile(f.getName())) audioFiles.add(f);
                            if (MediaUtils.isImageFile(f.getName())) photoFiles.add(f);
                        }
                    }
                }
            } catch (Exception ignored) {}
            // Folders and files are sorted apart, case-insensitively, then the files are appended:
            // folders "b" and "A" and file "c.txt" list as "A", "b", "c.txt". Lists with fewer
            // than two items need no sort.
            if (fileList != null && fileList.size() >= 2)
                Collections.sort(fileList, new FileNameComparator());
            if (allFiles != null && allFiles.size() >= 2)
                Collections.sort(allFiles, new FileNameComparator());
            if (audioFiles != null && audioFiles.size() >= 2)
                Collections.sort(audioFiles, new FileNameComparator());
            if (photoFiles != null && photoFiles.size() >= 2)
                Collections.sort(photoFiles, new FileNameComparator());
            fileList.addAll(allFiles);
            // parentPath is updated only below the root, so at the root it keeps its last value,
            // which Back does not use there.
            if (!fl.getAbsolutePath().equalsIgnoreCase(rootPath))
                parentPath = fl.getParent();
        }
        if(loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }
        // Re-enables the list that the folder tap disabled when it started this load.
        listView.setEnabled(true);
        // The adapter's getView reads the list passed here.
        adapter.setItems(fileList);
        adapter.notifyDataSetChanged();

        // After Back the offset saved when the folder was entered is popped; an empty stack, or
        // any other load, starts at the top.
        if (restoreScrollPosition) {
            if (!backStack.isEmpty()) {
                // Restore to previous scroll state saved from backStack.
                listView.setSelection((Integer) backStack.pop());
            } else {
                listView.setSelection(0);
            }
            restoreScrollPosition = false;
        } else {
            listView.setSelection(0);
        }
    }

    /**
     * Shows the FileBrowserDialog for selecting a destination folder.
     * {@code localStorage} true targets the internal storage (copy mode 1), false a drive (copy mode 2).
     */
    public void showFolderPicker(boolean localStorage) {
        if (storageChoiceDialog != null) { storageChoiceDialog.dismiss(); storageChoiceDialog = null; }
        // The argument sets copyMode for the whole operation: true gives 1 (internal), false gives
        // 2 (drive).
        if(localStorage) copyMode = 1; else if(!localStorage)
            copyMode = 2;
        // The third argument is false for a move and true for a copy; the chosen folder comes back
        // through onPathSelected because this fragment is set as the target.
        if(isMoveAction) {
            folderPickerDialog = FileBrowserDialog.newInstance("", 0L, false, localStorage);
        } else if(!isMoveAction) {
            folderPickerDialog = FileBrowserDialog.newInstance("", 0L, true, localStorage);
        }
        folderPickerDialog.setTargetFragment(this, 0);
        folderPickerDialog.show(getActivity().getSupportFragmentManager(), "Folder_Selection_Dialog");
    }

    public void showGuideDialog() {
        // Explains the drive grant; its OK button posts 32769, which opens the tree picker.
        guideDialog = new GuideDialog();
        guideDialog.show(getActivity().getSupportFragmentManager(), "GuideDialogOfSAFLocal");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /** Re-reads the current directory unless the application asks to skip it. */
    public void refreshCurrentDirectory() {
        // Runs only when MyApplication.isUsbReady() is false. It repeats loadDirectory's scan of
        // currentDir but leaves parentPath and the scroll position alone.
        if (!MyApplication.isUsbReady()) {
            fileList.clear();
            allFiles.clear();
            audioFiles.clear();
            photoFiles.clear();
            if (currentDir != null && currentDir.listFiles() != null) {
                File[] listed = currentDir.listFiles();
                // Only folders with more than 100 entries show the spinner.
                if (listed != null && currentDir.listFiles().length > 100) {
                    if (loadingBar != null) {
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                }
                // No scroll restore is pending after a refresh.
                restoreScrollPosition = false;
                File[] files = currentDir.listFiles();
                try {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            if (showHiddenFiles)       fileList.add(f);
                            else if (!f.isHidden())    fileList.add(f);
                        } else if (f.isFile()) {
                            if (showHiddenFiles) {
                                allFiles.add(f);
                                if (MediaUtils.isAudioFile(f.getName())) audioFiles.add(f);
                                if (MediaUtils.isImageFile(f.getName())) photoFiles.add(f);
                            } else if (!f.isHidden()) {
                                allFiles.add(f);
                                if (MediaUtils.isAudioFile(f.getName())) audioFiles.add(f);
                                if (MediaUtils.isImageFile(f.getName())) photoFiles.add(f);
                            }
                        }
                    }
                } catch (Exception ignored) {}
                if (fileList != null && fileList.size() >= 2)
                    Collections.sort(fileList, new FileNameComparator());
                if (allFiles != null && allFiles.size() >= 2)
                    Collections.sort(allFiles, new FileNameComparator());
                if (audioFiles != null && audioFiles.size() >= 2)
                    Collections.sort(audioFiles, new FileNameComparator());
                if (photoFiles != null && photoFiles.size() >= 2)
                    Collections.sort(photoFiles, new FileNameComparator());
                fileList.addAll(allFiles);
            }
            if(loadingBar != null) {
                loadingBar.setVisibility(View.INVISIBLE);
            }
            // The list is enabled and redrawn from the refreshed fileList.
            listView.setEnabled(true);
            adapter.setItems(fileList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the selected image in the photo viewer with all images of the current folder.
     */
    public void openPhotoViewer() {
        // photoPosition ends on the last image whose name matches selectedFile and keeps its old
        // value when none matches.
        if (photoFiles == null) return;
        photoPaths.clear();
        if (photoFiles != null && photoFiles.size() > 0) {
            for (int i = 0; i < photoFiles.size(); i++) {
                if (selectedFile.getName().equals(((File) photoFiles.get(i)).getName())) {
                    photoPosition = i;
                }
                photoPaths.add(((File) photoFiles.get(i)).getAbsolutePath());
            }
        }
        // The viewer is started by action name and restricted to this package; it receives the
        // start position and the list of image paths.
        Intent intent = new Intent("com.caldeto.showimage.PhotoViewerTrialActivity");
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("strIsUsbDevice", 0);
        intent.putExtra("strIsMediaStore", 0);
        intent.putExtra("strSelectedPhotoPosition", photoPosition);
        intent.putStringArrayListExtra("strAllPhotoFileNamesArray", photoPaths);
        startActivity(intent);
    }

    /** Shows the free space of the storage in the action bar. */
    public void showFreeSpace() {
        final Activity activity = getActivity();
        if (activity != null) {
            // Posted to the UI thread so it can be called from any thread; the host must be an
            // AppCompatActivity with a support action bar.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ((AppCompatActivity) activity).getSupportActionBar()
                            .setSubtitle("(Free " + MediaUtils.getExternalAvailableSpace() + ")");
                }
            });
        }
    }

    @Override
    public void onResume() {
        // prefs is reloaded if it is null, then the hidden-files setting is read again so a change
        // made elsewhere shows on the next load.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        }
        isLoadPending = false;
        showHiddenFiles = prefs.getBoolean("thirdCheckBoxPref", false);
        openAppPref = "1";
        // Clears the flag that openSelectedItem set when it opened the photo viewer.
        if (MyApplication.isPhotoViewerOpen()) {
            MyApplication.setPhotoViewerOpen(false);
        }
        super.onResume();
    }

    // =========================================================================
    // Adapter
    // =========================================================================

    /** List adapter — shows file icons, names, and size strings. */
    private static class FileListAdapter extends ArrayAdapter {
        private final Context         ctx;
        private final LayoutInflater  li;
        /**
         * getView reads items, while getCount and remove work on the list given to the
         * constructor; both are fileList, since setItems is only given fileList in this class, so
         * they stay in step.
         */
        private       ArrayList       items;
        /**
         * Set for the row being bound; it is only meaningful during getView.
         */
        private File currentFile;

        /**
         * Caches the row's views in the view tag so recycled rows skip findViewById.
         */
        private static class ViewHolder {
            public SquareImageView thumb;
            public TextView nameTv;
            public TextView sizeTv;
            private LinearLayout actionsLayout;
        }

        private FileListAdapter(Context context, int resource,
                                ArrayList listItems) {
            super(context, resource, listItems);
            ctx   = context;
            li    = LayoutInflater.from(context);
            items = listItems;
        }

        /**
         * Goes through ArrayAdapter.remove, which also notifies the list view.
         */
        public void removeItem(File item) { super.remove(item); }

        public void setItems(ArrayList newItems) { this.items = newItems; }

        /**
         * Folder and file rows use different layouts; with two view types the ListView recycles a
         * row only into a row of the same kind.
         */
        @Override public int  getItemViewType(int pos) { return ((File) items.get(pos)).isDirectory() ? 1 : 0; }
        @Override public int  getViewTypeCount()        { return 2; }
        /**
         * Routes remove through removeItem, so both names reach ArrayAdapter.remove.
         */
        @Override public void remove(Object item)       { removeItem((File) item); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The file and its view type are read from items at this position before the row is
            // bound.
            currentFile = (File)items.get(position);
            int type = getItemViewType(position);
            ViewHolder holder;
            View view = convertView;
            // New rows inflate the layout for their type; file rows also need the size label,
            // which folder rows lack.
            if (view == null) {
                holder = new ViewHolder();
                if (type == 1) {
                    view = li.inflate(R.layout.list_row_folder, parent, false);
                } else {
                    view = li.inflate(R.layout.list_row, parent, false);
                    holder.sizeTv = (TextView) view.findViewById(R.id.sizeTv);
                }
                holder.thumb = (SquareImageView) view.findViewById(R.id.thumb);
                holder.nameTv = (TextView) view.findViewById(R.id.nameTv);
                holder.actionsLayout = (LinearLayout)view.findViewById(R.id.actionsLayout);
                view.setTag(holder);
            } else {
                // A recycled row already carries its ViewHolder, since view types keep folder and
                // file rows apart.
                holder = (ViewHolder) view.getTag();
            }

            holder.nameTv.setText(currentFile.getName());
            int thumbRes;
            // Folders get the folder icon and no size.
            if (currentFile.isDirectory()) {
                thumbRes = R.drawable.ic_folder7;
            } else {
                // Handle non-directory files
                if (currentFile.isDirectory()) {
                    // If the item is a directory, return the holder with only name text view.
                    return view;
                } else {
                    // If the item is a file, update size TextView.
                    holder.sizeTv.setText(MediaUtils.formatFileSize(currentFile.length()));
                }
                // File icons are chosen by name: video, then audio, then image, with the text icon
                // for the rest.
                if (MediaUtils.isVideoFile(currentFile.getName())) {
                    thumbRes = R.drawable.videofile;
                } else if (MediaUtils.isAudioFile(currentFile.getName())) {
                    thumbRes = R.drawable.audiofile2;
                } else if (MediaUtils.isImageFile(currentFile.getName())) {
                    thumbRes = R.drawable.imagefile;
                } else {
                    thumbRes = R.drawable.textfile;
                }
            }
            // Both row layouts have the thumb view, so the icon is set for folders and files
            // alike.
            holder.thumb.setImageResource(thumbRes);
            return view;
        }
    }

    /** Orientation-change handling — refreshes the adapter on rotation. */
    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Reads the current rotation and redraws the rows only when it changed since the last
        // call.
        WindowManager mWinMgr = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = mWinMgr.getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        if (displayRotation != this.displayRotation) {
            this.displayRotation = displayRotation;
            if (adapter != null) getActivity().runOnUiThread(new Runnable() { public void run() { adapter.notifyDataSetChanged(); } });
        }
        this.displayRotation = displayRotation;
    }

    /** Case-insensitive alphabetical comparator for File objects. */
    private static class FileNameComparator implements Comparator {
        /**
         * Compares lowercased names, so "apple" sorts before "Banana" rather than after it.
         */
        public int compareByName(File a, File b) {
            return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
        }
        @Override
        public int compare(Object a, Object b) { return compareByName((File)a, (File)b); }
    }

    /**
     * Dialog that displays the progress of a single-file copy.
     * Starts the CopyFileTask in onViewCreated().
     */
    public static class CopyProgressDialog extends DialogFragment {
        private ProgressBar progressBar;
        private TextView titleView, fileNameView, progressCountView;
        private Button cancelButton;
        private String progressText;

        public static CopyProgressDialog newInstance() {
            return new CopyProgressDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.pop_up_dialog, container, false);
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar4);
            progressBar.setProgress(0);
            // startFileCopy sets copyProgressMax before showing this dialog, so the bar's scale is
            // known here.
            progressBar.setMax(copyProgressMax);
            titleView = (TextView)view.findViewById(R.id.version);
            fileNameView = (TextView)view.findViewById(R.id.path);
            progressCountView = (TextView)view.findViewById(R.id.txtPath);
            cancelButton = (Button)view.findViewById(R.id.ok);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Only the cancel button can close the dialog; Back and outside taps are ignored.
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            titleView.setText(getActivity().getResources().getString(R.string.copyingMsg));
            fileNameView.setText(selectedFile.getName());
            // The copy starts once the view exists so the listener can update the bar; the task
            // reads selectedFile and singleCopyDest.
            copyTask = new CopyFileTask(uiHandler, selectedFile, getActivity());
            copyTask.setCopyFileListener(new CopyFileTask.CopyProgressListener() {

                // Called on the background thread from doInBackground; it only sets the flag and
                // posts 512, since a cancelled task skips onPostExecute.
                public void onCancelled() {
                    taskCancelled = true;
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(512);
                        uiHandler.sendMessage(m);
                    }
                }

                // Runs on the UI thread; the label reads like 4096/15000, both numbers in 100-byte
                // units.
                public void onProgress(int progress) {
                    progressBar.setProgress(progress);
                    progressText = progress + "/" + copyProgressMax;
                    progressCountView.setText(progressText);
                }

                public void onStart() { }

                // Called from onPostExecute after a normal finish or a failed copy; the handler
                // shows the copied toast unless taskCancelled is set.
                public void onComplete() {
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(512);
                        uiHandler.sendMessage(m);
                    }
                }
            });
            // Starts the background copy; the cancel button below can stop it from then on.
            copyTask.execute();

            // The task notices the cancel at its next buffer; its cancel report then closes the
            // dialog through onSingleCopyDone.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (copyTask != null) {
                        copyTask.cancel(true);
                        copyTask = null;
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // The window title is removed; the layout has its own title view.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    /**
     * Dialog that displays the progress of a single-file copy to a drive document.
     * Starts the CopyToDocumentTask in onViewCreated().
     */
    public static class DocCopyProgressDialog extends DialogFragment {
        private ProgressBar progressBar;
        private TextView titleView, fileNameView, progressCountView;
        private Button cancelButton;
        private String progressText;

        public static DocCopyProgressDialog newInstance() {
            return new DocCopyProgressDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.pop_up_dialog, container, false);
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar4);
            progressBar.setProgress(0);
            // The bar's max comes from docProgressMax, which startFileCopy sets for the drive
            // copy.
            progressBar.setMax(docProgressMax);
            titleView = (TextView)view.findViewById(R.id.version);
            fileNameView = (TextView)view.findViewById(R.id.path);
            progressCountView = (TextView)view.findViewById(R.id.txtPath);
            cancelButton = (Button)view.findViewById(R.id.ok);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            titleView.setText(getActivity().getResources().getString(R.string.copyingMsg));
            fileNameView.setText(selectedFile.getName());
            // Same flow as CopyProgressDialog, writing into copyDocumentFile instead of
            // singleCopyDest.
            docCopyTask = new CopyToDocumentTask(uiHandler, selectedFile, getActivity());
            docCopyTask.setDocCopyListener(new CopyToDocumentTask.DocCopyProgressListener() {

                public void onCancelled() {
                    taskCancelled = true;
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(512);
                        uiHandler.sendMessage(m);
                    }
                }
                /** Updates the determinate progress bar and count label. */
                public void onProgress(int progress) {
                    progressBar.setProgress(progress);
                    progressText = progress + "/" + docProgressMax;
                    progressCountView.setText(progressText);
                }

                public void onStart() { }

                public void onComplete() {
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(512);
                        uiHandler.sendMessage(m);
                    }
                }
            });
            docCopyTask.execute();

            // Cancelling nulls the handle at once; the task's cancel report, sent once its loop
            // stops, dismisses the dialog through onSingleCopyDone.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (docCopyTask != null) {
                        docCopyTask.cancel(true);
                        docCopyTask = null;
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    /**
     * Multi-copy progress dialog — shows per-file determinate progress.
     * Handles both copy-only and move modes.
     */
    public static class MultiCopyProgressDialog extends DialogFragment {
        private ProgressBar progressBar;
        private TextView titleView, fileNameView, progressCountView;
        private Button cancelButton;
        /**
         * Static so the listener and its UI-thread Runnable share the values for the file being
         * copied.
         */
        public static int progressMax;
        public static String currentFileName, progressText;

        public static MultiCopyProgressDialog newInstance() {
            return new MultiCopyProgressDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.pop_up_dialog, container, false);
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar4);
            // No max is set here; each file sets its own through onTotalKnown.
            progressBar.setProgress(0);
            titleView = (TextView)view.findViewById(R.id.version);
            fileNameView = (TextView)view.findViewById(R.id.path);
            progressCountView = (TextView)view.findViewById(R.id.txtPath);
            cancelButton = (Button)view.findViewById(R.id.ok);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The task reads selectedForCopy, destinationPath, copyMode and isMoveMode, which must
            // be set before this dialog is shown.
            multiCopyTask = new MultiCopyTask(uiHandler, getActivity());
            multiCopyTask.setCopyListener(new MultiCopyTask.MultiCopyProgressListener() {

                // Reported from the background thread after a cancel; arg1 0 together with
                // taskCancelled makes onMultiCopyResult skip both the toast and a move's deletion.
                public void onCancelled() {
                    taskCancelled = true;
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(2048);
                        m.arg1 = 0;
                        uiHandler.sendMessage(m);
                    }
                }
                /** Updates the counter label (progress/total). */
                public void onProgress(int value) {
                    // Progress counts 100-byte units of the current file and restarts at 0 for
                    // each file.
                    progressBar.setProgress(value);
                    progressText = value + "/" + progressMax;
                    progressCountView.setText(progressText);
                }
                /** Called when all files are done — reports 170 (no space, or a copy failed) or 0. */
                public void onCompleted(boolean hadError) {
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(2048);
                        // 170 means a file did not fit in the free space, or could not be copied.
                        // onMultiCopyResult tests for this exact value, so both places must change
                        // together.
                        m.arg1 = hadError ? 170 : 0;
                        uiHandler.sendMessage(m);
                    }
                }
                /** Sets the max and shows the name of the file being copied. */
                public void onTotalKnown(int total, String fileName) {
                    // Called from the background thread before each file, hence runOnUiThread; the
                    // bar restarts at 0 with the file's own max.
                    progressMax     = total;
                    currentFileName = fileName;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setProgress(0);
                            progressBar.setMax(progressMax);
                            fileNameView.setText(currentFileName);
                        }
                    });
                }

                public void onModeChanged(boolean moveMode) {
                    // Runs from onPreExecute on the UI thread and picks the copying or moving
                    // title.
                    if (!moveMode) {
                        titleView.setText(getActivity().getResources()
                                .getString(R.string.copyingMsg));
                    } else if (moveMode) {
                        titleView.setText(getActivity().getResources()
                                .getString(R.string.movingMsg));
                    }
                }
            });
            multiCopyTask.execute();

            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Cancelling nulls the handle right away; the task then reports the cancel
                    // through message 2048.
                    if (multiCopyTask != null) {
                        multiCopyTask.cancel(true);
                        multiCopyTask = null;
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    /** Confirmation dialog shown just before deleting files; lists up to two file names. */
    public static class DeleteConfirmDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context ctx = requireActivity();
            AlertDialog.Builder b = new AlertDialog.Builder(ctx);
            b.setTitle(getString(R.string.confirmDelete));
            // More than two items show the first two names followed by three dots; two or one item
            // show every name, and an empty list leaves only the title.
            if (pendingDeleteFiles.size() > 2) {
                b.setMessage("\r\n" + getString(R.string.deleteFilesMsg) + "\r\n\r\n\"" +
                        ((File) pendingDeleteFiles.get(0)).getName() + "\"\r\n\"" +
                        ((File) pendingDeleteFiles.get(1)).getName() + "\"\r\n" + "." + "." + "." + "\r\n");
            } else if (pendingDeleteFiles.size() == 2) {
                b.setMessage("\r\n" + getString(R.string.deleteFilesMsg) + "\r\n\r\n\"" +
                        ((File) pendingDeleteFiles.get(0)).getName() + "\"\r\n\"" +
                        ((File) pendingDeleteFiles.get(1)).getName() + "\"\r\n");
            } else if (pendingDeleteFiles.size() == 1) {
                b.setMessage("\r\n" + getString(R.string.deleteFilesMsg) + "\r\n\r\n\"" +
                        ((File) pendingDeleteFiles.get(0)).getName() + "\"\r\n");
            }
            // OK posts 4096; startDelete then dismisses this dialog by its tag and starts
            // DeleteFilesTask.
            b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(4096);
                        uiHandler.sendMessage(m);
                    }
                }
            });
            b.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Declining only clears the action-mode flag; pendingDeleteFiles keeps its
                    // items until the next action replaces them.
                    inActionMode = false; d.dismiss();
                }
            });
            // Only the buttons close the dialog.
            b.setCancelable(false); return b.create();
        }
    }

    /**
     * Lets the user choose between the internal storage and the drive as destination.
     */
    @SuppressLint("InflateParams")
    public static class StorageChoiceDialog extends DialogFragment {

        public static StorageChoiceDialog newInstance() { return new StorageChoiceDialog(); }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.drive_selection_dialog, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            TextView title = (TextView)view.findViewById(R.id.textViewDriveTitle);
            title.setText(getString(R.string.selectDrive));
            LinearLayout layoutInternal = (LinearLayout)view.findViewById(R.id.llayoutInternal);
            layoutInternal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (uiHandler != null) {
                        // Boolean.TRUE makes showFolderPicker target the internal storage
                        // (copyMode 1).
                        Message m = uiHandler.obtainMessage(32768, Boolean.TRUE);
                        uiHandler.sendMessage(m);
                    }
                }
            });
            LinearLayout layoutOTG = (LinearLayout)view.findViewById(R.id.llayoutOTG);
            layoutOTG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (uiHandler != null) {
                        // Boolean.FALSE makes showFolderPicker target the drive (copyMode 2).
                        Message m = uiHandler.obtainMessage(32768, Boolean.FALSE);
                        uiHandler.sendMessage(m);
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    /**
     * Closes the music player UI when the user navigates away to a directory or taps stop.
     */
    public void stopMusicPlayback() {
        // Nothing happens while no service is connected. Otherwise the ticks stop, the player is
        // released, the service is stopped and unbound, and the panel and repeat modes are reset.
        if (musicService != null) {

            handler.removeCallbacks(progressUpdater);
            playPauseButton.setImageResource(R.drawable.play2);
            musicService.releasePlayer();
            serviceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceLocal.class);
            serviceIntent.setPackage(getActivity().getPackageName());
            // Both stopService and unbindService are called because the service was both started
            // and bound.
            getActivity().getApplicationContext().stopService(serviceIntent);
            if (serviceBound && serviceConnection != null) {
                getActivity().getApplicationContext().unbindService(serviceConnection);
                serviceBound = false;
                serviceConnection = null;
            }
            serviceIntent = null;
            musicPlayerActive = false;

            // The seek bar goes back to 0 of 100, the scale progressUpdater works in.
            seekBar.setProgress(0);
            seekBar.setMax(100);
            musicService.shuffle = false;
            shuffleButton.setImageResource(R.drawable.repeatoffbutton);
            musicService.repeatOne = false;
            repeatOneButton.setImageResource(R.drawable.shufflebutton);

            LinearLayout musicLayout = (LinearLayout) rootView.findViewById(R.id.layoutMusicPlayer);
            musicLayout.setVisibility(View.GONE);
            String p = currentDir.getPath() + File.separator;
            pathView.setText(p);
            elapsedTimeView.setText("");
            totalTimeView.setText("");
            itemClickLocked = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lists the start folder once the view exists.
        refreshCurrentDirectory();
    }

    /**
     * FileBrowserDialog callback — starts the copy or move to the selected folder.
     * Drive destinations need a granted storage access first.
     */
    @Override
    public void onPathSelected(String path) {
        if (folderPickerDialog != null) { folderPickerDialog.dismiss(); folderPickerDialog = null; }

        // destinationPath is set before any check, so the tasks and handlers below read the folder
        // just chosen.
        destinationPath = path;
        // The same-folder check ignores case. Copying or moving into the folder being browsed, or
        // into a folder being copied or moved, is refused before any state changes.
        if(currentDir.getAbsolutePath().equalsIgnoreCase(destinationPath)
                || isInsideSelection(destinationPath)){
            // No other state has changed, so the user can simply pick again.
            SameFolderErrorDialog sameFolderErrorDialog= new SameFolderErrorDialog();
            sameFolderErrorDialog.show(getActivity().getSupportFragmentManager(), "Same Folder Error");
            return;
        }
        // Set when any moved item's name already exists in the destination; the whole move then
        // runs with overwrite.
        boolean doExist = false;

        if(!isMoveAction) {
            if(copyMode != 1 && MediaUtils.supportsDescriptionLookup()){
                // To drive
                if (copyMode != 2) return;
                // Recorded before the access check so the copy can resume after the tree picker; a
                // return of 2 means the guide dialog is open and this path waits for it.
                pendingOperation = 1;
                int access = checkDestination(new File(destinationPath),
                        MyApplication.getSavedUri(getActivity().getApplicationContext()));
                if(access != 1) return;
            }
            // With neither flag set, only the single selectedFile is copied.
            if(!isCopyAction) {
                startFileCopy();
                return;
            }
            // A batch copy is not a move, so the originals stay.
            isMoveMode = false;
        } else{
            // MOVE
            if(copyMode == 1 || !MediaUtils.supportsDescriptionLookup()){
                // To Internal Storage
                for(int i = 0; i < selectedForMove.size(); i++){
                    // For example, moving "a.jpg" and "b" into a folder that already holds "b"
                    // sets doExist, and every item of the batch then moves with overwrite.
                    if (new File(destinationPath + File.separator + ((File) selectedForMove.get(i)).getName()).exists()) {
                        doExist = true; break;
                    }
                }
                // The moved items leave the media lists and the list view before the task runs, so
                // the view does not show them again until a reload.
                for (int i = selectedForMove.size() - 1; i >= 0; i--) {
                    if (MediaUtils.isImageFile(((File) selectedForMove.get(i)).getName())) {
                        photoFiles.remove(selectedForMove.get(i));
                        photoPaths.remove(((File) selectedForMove.get(i)).getAbsolutePath());
                    } else if (MediaUtils.isAudioFile(((File) selectedForMove.get(i)).getName())) {
                        audioFiles.remove(selectedForMove.get(i));
                        audioNames.remove(((File) selectedForMove.get(i)).getName());
                    }
                    adapter.removeItem((File) selectedForMove.get(i));
                    fileList.remove(selectedForMove.get(i));
                }
                if(!doExist){
                    if(loadingBar != null) {
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                    // MoveFilesTask renames the items in the background and posts 128 when done.
                    moveTask = new MoveFilesTask(uiHandler, false, getActivity());
                    moveTask.execute();
                } else if(doExist){
                    if(loadingBar != null) {
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                    moveTask = new MoveFilesTask(uiHandler, true, getActivity());
                    moveTask.execute();
                }
                return;
            }
            // Move to Drive — copy first, the originals are deleted afterwards
            if (copyMode != 2) return;
            // A move to a drive is a copy followed by a delete; pendingOperation 2 lets
            // resumePendingOperation restart it after the grant.
            pendingOperation = 2;
            int access = checkDestination(new File(destinationPath),
                    MyApplication.getSavedUri(getActivity().getApplicationContext()));
            if(access != 1) return;
            // The copy works on selectedForCopy, so the move list is copied into it;
            // selectedForMove is kept for the delete that follows.
            if (selectedForCopy != null) { selectedForCopy.clear(); selectedForCopy = null; }
            selectedForCopy = new ArrayList(selectedForMove);
            // isMoveMode makes onMultiCopyResult delete the originals once the copy succeeds.
            isMoveMode = true;
        }
        // The progress dialog creates and runs MultiCopyTask.
        startCopyProgress();
    }

    /**
     * Returns 1 when the storage access for the destination is granted, 2 when the guide
     * dialog was shown instead, and 0 when the check does not apply.
     */
    public int checkDestination(File destFolder, Uri uri) {
        // The drive folder must exist and be a folder; then a saved tree URI that
        // DocumentPaths.uriExists accepts gives 1. Otherwise the guide is shown and 2 returned,
        // and every other case gives 0; callers go on only on 1.
        if (MediaUtils.supportsDescriptionLookup() && destFolder.exists() && destFolder.isDirectory()) {
            if (uri != null && DocumentPaths.uriExists(uri, getActivity().getApplicationContext())) {
                // Permission is granted.
                return 1;
            }
            showGuideDialog();
            return 2;
        }
        return 0;
    }

    /** True when the destination is, or lies inside, a folder to copy or move. */
    private boolean isInsideSelection(String path) {
        // A move checks selectedForMove and a batch copy selectedForCopy; a single-file copy
        // passes null.
        return MediaUtils.isInsideAny(isMoveAction ? selectedForMove : isCopyAction ? selectedForCopy : null, path);
    }

    public void showNewFolderDialog()  {
        newFolderDialog = NewFolderDialog.newInstance();
        newFolderDialog.show(getActivity().getSupportFragmentManager(), "NewFolderDialogLocal");
    }

    public void startDelete() {
        // The confirm dialog is found by the tag used in showDeleteConfirm and dismissed before
        // the delete starts.
        Fragment fg = getActivity().getSupportFragmentManager()
                .findFragmentByTag("Confirm File Deletion Local");
        if (fg != null) {
            ((DialogFragment) fg).dismiss();
        }
        if(loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }
        deleteTask = new DeleteFilesTask(uiHandler, getActivity());
        // currentDir only serves as the value returned on success; the items come from
        // pendingDeleteFiles.
        deleteTask.execute(currentDir);
    }

    public void cancelSingleCopy( ) {
        // copyMode tells which single-copy task is running: file streams for 1, a drive document
        // for 2.
        if(copyMode == 1) {
            if (copyTask != null) {
                copyTask.cancel(true);
                copyTask = null;
            }
        } else if(copyMode == 2) {
            if (docCopyTask != null) {
                docCopyTask.cancel(true);
                docCopyTask = null;
            }
        }
    }

    public void cancelMultiCopy() {
        if(multiCopyTask != null){
            multiCopyTask.cancel(true);
            multiCopyTask = null;
        }
    }

    /**
     * Copy button of the selection dialog — asks for the destination of the single selected file.
     */
    public void showDestinationPicker() {
        // Clearing both flags makes the destination handlers copy only selectedFile.
        if (selectionDialog != null) { selectionDialog.dismiss(); selectionDialog = null; }
        isCopyAction = false; isMoveAction = false;
        if (MyApplication.isOtgEnabled() && MediaUtils.supportsDescriptionLookup()) {
            storageChoiceDialog = StorageChoiceDialog.newInstance();
            storageChoiceDialog.show(getActivity().getSupportFragmentManager(), "DriveSelecionDialogLocal");
        } else {
            showFolderPicker(true);
        }
    }

    public void startCopyProgress() {
        // The dialog starts MultiCopyTask in its onViewCreated.
        multiCopyProgressDialog = MultiCopyProgressDialog.newInstance();
        multiCopyProgressDialog.show(getActivity().getSupportFragmentManager(), "Progress MultiCopyTask");
    }

    /**
     * Request 0 returns a destination folder; request 1 returns the document tree
     * whose access is kept for later drive operations.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled picker returns here and leaves every flag as it was.
        if (resultCode != Activity.RESULT_OK)  return;

        if (requestCode == 0) {
            // Request 0 carries the folder as a serializable string extra and then runs the same
            // checks and branches as onPathSelected.
            destinationPath = (String) data.getSerializableExtra("selectedfolderintent.FOLDER");
            if(currentDir.getAbsolutePath().equalsIgnoreCase(destinationPath)
                    || isInsideSelection(destinationPath)){
                SameFolderErrorDialog sameFolderErrorDialog= new SameFolderErrorDialog();
                sameFolderErrorDialog.show(getActivity().getSupportFragmentManager(), "Same Folder Error");
                return;
            }
            boolean doExist = false;
            if (!isMoveAction) {
                // The drive branch acts only when copyMode is 2 and only on access 1; access 2
                // leaves pendingOperation set for resumePendingOperation.
                if (copyMode != 1 && MediaUtils.supportsDescriptionLookup()) {
                    // Copy to drive
                    if (copyMode == 2) {
                        pendingOperation = 1;
                        int access = checkDestination(new File(destinationPath),
                                MyApplication.getSavedUri(getActivity().getApplicationContext()));
                        if(access == 1) {
                            if(isCopyAction) {
                                isMoveMode = false;
                                startCopyProgress();
                            } else {
                                startFileCopy();
                            }
                        }
                    }
                } else {
                    // Copy to Internal Storage
                    if(isCopyAction) {
                        isMoveMode = false;
                        startCopyProgress();
                    } else {
                        startFileCopy();
                    }
                }
            } else if (isMoveAction) {
                // Same internal move as onPathSelected: overwrite if any name exists, drop the
                // items from the lists, then run MoveFilesTask.
                if (copyMode == 1 || !MediaUtils.supportsDescriptionLookup()) {
                    // Move to Internal Storage
                    for (int i = 0; i < selectedForMove.size(); i++) {
                        if (new File(destinationPath + File.separator + ((File) selectedForMove.get(i)).getName()).exists()) {
                            doExist = true; break;
                        }
                    }
                    for (int i = selectedForMove.size() - 1; i >= 0; i--) {
                        if (MediaUtils.isImageFile(((File) selectedForMove.get(i)).getName())) {
                            photoFiles.remove(selectedForMove.get(i));
                            photoPaths.remove(((File) selectedForMove.get(i)).getAbsolutePath());
                        } else if (MediaUtils.isAudioFile(((File) selectedForMove.get(i)).getName())) {
                            audioFiles.remove(selectedForMove.get(i));
                            audioNames.remove(((File) selectedForMove.get(i)).getName());
                        }
                        adapter.removeItem((File) selectedForMove.get(i));
                        fileList.remove(selectedForMove.get(i));
                    }
                    if (!doExist) {
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.VISIBLE);
                        }
                        moveTask = new MoveFilesTask(uiHandler, false, getActivity());
                        moveTask.execute();
                    } else {
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.VISIBLE);
                        }
                        moveTask = new MoveFilesTask(uiHandler, true, getActivity());
                        moveTask.execute();
                    }
                } else if (copyMode == 2) {
                    // Move to drive — copy first, the originals are deleted afterwards
                    pendingOperation = 2;
                    // Move to a drive: copy first with isMoveMode set, and delete the originals
                    // once the batch succeeds.
                    int access = checkDestination(new File(destinationPath),
                            MyApplication.getSavedUri(getActivity().getApplicationContext()));
                    if(access == 1) {
                        if (selectedForCopy != null) {
                            selectedForCopy.clear(); selectedForCopy = null;
                        }
                        selectedForCopy = new ArrayList(selectedForMove);
                        isMoveMode = true;
                        startCopyProgress();
                    }
                }
            }
        } else if (requestCode == 1 && MediaUtils.supportsDescriptionLookup()) {
            Uri treeUri = data.getData();
            // The URI text is decoded so the part after its first colon can be inspected.
            String uriPath = Uri.decode(treeUri.toString());
            String selectedDev = uriPath.substring(uriPath.indexOf(":") + 1);
            // The part after the first colon must contain another colon as its last character: a
            // remainder "x:" passes, while "x:y" leaves ":y" of length 2 and "x" has no colon, so
            // both reopen the guide.
            int colon = selectedDev.indexOf(":");
            // Only the root of a drive is accepted
            if (colon < 0 || selectedDev.substring(colon).length() != 1) {
                showGuideDialog();
            } else {
                // The URI is saved under "URI" and its read and write permission made persistable
                // so later drive copies can reuse it; the pending copy or move then resumes.
                prefs.edit().putString("URI", treeUri.toString()).apply();
                getActivity().getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                resumePendingOperation();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies {@code selectedFile} to {@link #destinationPath} after checking the free space:
     * plain file streams for the internal storage, a drive document otherwise.
     */
    public void startFileCopy() {
        if(copyMode == 1 || !MediaUtils.supportsDescriptionLookup()) {
            // The free space of the external storage is checked first; a file as large as the free
            // space or larger, such as 4,000 bytes with 4,000 free, shows the error and copies
            // nothing.
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            freeSpaceBytes = statFs.getAvailableBytes();
            if (selectedFile.length() >= freeSpaceBytes) {
                InsufficientSpaceDialog insufficientSpaceDialog= new InsufficientSpaceDialog();
                insufficientSpaceDialog.show(getActivity().getSupportFragmentManager(), "File Download Error Local");
                return;
            }
            File dir = new File(destinationPath);
            // The destination folder and an empty target file are created here; errors are
            // ignored, and CopyFileTask opens the target for writing itself.
            if (!dir.exists()) { dir.mkdirs(); }
            singleCopyDest = new File(destinationPath + File.separator + selectedFile.getName());
            try {
                singleCopyDest.createNewFile();
            } catch (IOException ignored) {
            }
            // Bar scale in 100-byte units: a 2,500,000-byte file gives 25,000. The int cast holds
            // up to Integer.MAX_VALUE units, about 214 GB.
            copyProgressMax = (int) (selectedFile.length() / 100);
            copyProgressDialog = CopyProgressDialog.newInstance();
            copyProgressDialog.show(getActivity().getSupportFragmentManager(), "Progress CopyTask");
        } else if(copyMode == 2) {
            // For a drive, the free space at MyApplication.getCurrentPath() is checked by the same
            // rule.
            StatFs statFs = new StatFs(MyApplication.getCurrentPath());
            freeSpaceBytes = statFs.getAvailableBytes();
            if (selectedFile.length() >= freeSpaceBytes) {
                InsufficientSpaceDialog insufficientSpaceDialog= new InsufficientSpaceDialog();
                insufficientSpaceDialog.show(getActivity().getSupportFragmentManager(), "File Download Error Local");
                return;
            }

            docCopyDest = new File(destinationPath + File.separator + selectedFile.getName());
            // The target document is created through the saved tree URI before the task opens it
            // for writing.
            copyDocumentFile = DocumentPaths.createFileAt(docCopyDest,
                    MyApplication.getSavedUri(getActivity().getApplicationContext()),
                    getActivity().getApplicationContext());

            docProgressMax = (int) (selectedFile.length() / 100); // %
            docCopyProgressDialog = DocCopyProgressDialog.newInstance();
            docCopyProgressDialog.show(getActivity().getSupportFragmentManager(), "Progress CopyTaskDoc");
        }
    }

    /** Shows the confirmation dialog before deleting {@link #pendingDeleteFiles}. */
    public void showDeleteConfirm() {
        if (selectionDialog != null) { selectionDialog.dismiss(); selectionDialog = null; }
        // isMoveMode is cleared so finishDelete reports a plain delete.
        isMoveMode = false;
        DeleteConfirmDialog d = new DeleteConfirmDialog();
        d.show(getActivity().getSupportFragmentManager(), "Confirm File Deletion Local");
    }

    /**
     * Opens the selected media file: audio in the inline player, images in the
     * photo viewer and videos in the video player.
     */
    public void openSelectedItem() {

        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }
        // Audio opens the inline player and locks list taps until the START_PROGRESSBAR_TIMER
        // broadcast arrives.
        if(MediaUtils.isAudioFile(selectedFile.getName())) {
            musicPlayerActive = true;
            itemClickLocked = true;
            startAudioPlayback();
        } else if (MediaUtils.isImageFile(selectedFile.getName())) {
            // The photo-viewer flag is cleared again in onResume.
            MyApplication.setPhotoViewerOpen(true);
            openPhotoViewer();
        } else if (MediaUtils.isRemuxableFile(selectedFile.getName())) {

            // Remuxable files open in an activity of this package found by action name, with a
            // file URI, the file name and the folder path.
            Intent i = new Intent("com.caldeto.usbotgtrial.VideoPlayerActivity");
            i.setPackage(getActivity().getPackageName());
            i.putExtra("contentUri", Uri.fromFile(selectedFile));
            i.putExtra("fromNetwork", false);
            i.putExtra("pure_filename", selectedFile.getName());
            i.putExtra("absolute_parent_dir_path", currentDir.getAbsolutePath());
            startActivity(i);
        }
    }

    /** Refreshes the directory listing after a create/rename operation. */
    public void reloadAfterOperation() {
        // Reached through message 16384 after a new folder or a rename; both dialogs are dismissed
        // whichever one sent it.
        if (newFolderDialog != null) { newFolderDialog.dismiss(); newFolderDialog = null; }
        if (renameDialog    != null) { renameDialog.dismiss();    renameDialog = null;    }
        if(currentDir.listFiles() != null && currentDir.listFiles().length > 100) {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.VISIBLE);
            }
        }
        // A reload keeps no saved scroll offset and starts at the top.
        restoreScrollPosition = false;
        loadDirectory(currentDir);
    }

    /** Called from onActivityResult() when the document tree picker returns. */
    public void resumePendingOperation() {
        // Repeats the step stored before the grant: 1 copies the single file or the batch, 2
        // starts the copy half of a move to a drive.
        switch (pendingOperation) {
            case 1:
                if(!isCopyAction) {
                    startFileCopy();
                } else if(isCopyAction) {
                    isMoveMode = false; startCopyProgress();
                }
                break;
            case 2:
                if (selectedForCopy != null) { selectedForCopy.clear(); selectedForCopy = null; }
                selectedForCopy = new ArrayList(selectedForMove);
                isMoveMode = true; startCopyProgress(); break;
            // With nothing pending the method returns and pendingOperation stays as it is.
            default: return;
        }
        // Clearing the value keeps a later grant from replaying this step.
        pendingOperation = 0;
    }

    // Runs on the main looper and maps each message code to a fragment method, so background tasks
    // and static dialogs reach the fragment only through it.
    private static class FragmentHandler extends Handler {

        // Weak reference to the owning fragment
        private WeakReference fragmentRef;
        /**
         * The looper is passed in; onCreateView uses the main one.
         */
        public FragmentHandler(Looper l) { super(l); }

        public void setFragment(LocalStorageFragment f) {
            // The old reference is cleared before the new fragment is stored.
            if (fragmentRef != null) { fragmentRef.clear(); }
            fragmentRef = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            LocalStorageFragment fragment = (LocalStorageFragment) fragmentRef.get();
            // A task that ends after the fragment was destroyed has no screen to report to; its
            // cancel flag is dropped with the message.
            if (fragment == null || !fragment.isAdded()) { taskCancelled = false; return; }
            // Most codes are powers of two, plus 32769 for the tree picker; a code with no case is
            // ignored.
            switch (msg.what) {
                case 1:     fragment.showDestinationPicker();    break;
                case 2:     fragment.startMove();                break;
                case 4:     fragment.showDeleteConfirm();        break;
                case 8:     fragment.showRenameDialog();         break;
                case 16:    fragment.openFileWithIntent();       break;
                case 32:    fragment.openSelectedItem();         break;
                case 64:    fragment.finishDelete((File)msg.obj); break;
                case 128:   fragment.onMoveComplete();           break;
                case 256:   fragment.cancelSingleCopy();         break;
                case 512:   fragment.onSingleCopyDone();         break;
                case 1024:  fragment.cancelMultiCopy();          break;
                case 2048:  fragment.onMultiCopyResult(msg.arg1); break;
                case 4096:  fragment.startDelete();              break;
                case 16384: fragment.reloadAfterOperation();     break;
                case 32768: fragment.showFolderPicker((Boolean) msg.obj); break;
                case 32769: fragment.launchDocumentTreePicker(); break;
                default: break;
            }
            // Handler's own handleMessage does nothing for these codes.
            super.handleMessage(msg);
        }
    }

    private static class DeleteFilesTask extends AsyncTask<File, Void, File> {

        /**
         * Weak references keep the task from holding the activity and the handler alive.
         */
        private final WeakReference activityRef;
        private final WeakReference handlerRef;

        public DeleteFilesTask(FragmentHandler handler, Activity act) {
            activityRef = new WeakReference<>(act);
            handlerRef = new WeakReference<>(handler);
        }

        /** Recursively deletes a file or directory tree. */
        private void deleteRecursive(File fileOrDirectory) {
            // Children are deleted first so each folder is empty when its own delete runs.
            if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null) {
                for (File child : fileOrDirectory.listFiles()) deleteRecursive(child);
            }
            // The delete result is not returned; doInBackground checks exists() afterwards
            // instead.
            fileOrDirectory.delete();
        }

        /** Deletes all files/folders in {@link #pendingDeleteFiles} recursively. */
        @Override
        protected File doInBackground(File... folders) {

            // folders[0] is the listed folder, returned unchanged when every item is gone.
            File result = folders[0];
            // Items are deleted from the end of the list; any item that still exists afterwards
            // turns the result to null.
            for (int i = pendingDeleteFiles.size() - 1; i >= 0; i--) {
                deleteRecursive((File) pendingDeleteFiles.get(i));
                if (((File) pendingDeleteFiles.get(i)).exists()) result = null;
            }
            // Returns the folder passed to execute(), or null when an item is still there.
            // finishDelete shows the failure toast only when this is null.
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(File file) {
            if(handlerRef != null) {
                Message m = ((FragmentHandler) handlerRef.get()).obtainMessage(64);
                // The result travels in msg.obj to finishDelete on the main looper.
                m.obj = file;
                ((FragmentHandler) handlerRef.get()).sendMessage(m);
            }
        }
    }

    /** Moves the selected files/folders by renaming them into the destination folder. */
    private static class MoveFilesTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference activityRef;
        private final WeakReference handlerRef;
        /**
         * True when at least one name already exists in the destination; an existing target is
         * then deleted before each rename.
         */
        private final boolean overwrite;

        public MoveFilesTask(FragmentHandler handler, boolean overwrite,  Activity act) {
            activityRef = new WeakReference<>(act);
            handlerRef = new WeakReference<>(handler);
            this.overwrite = overwrite;
        }

        /** Recursively deletes a file tree (used for overwrite-move). */
        private void deleteRecursive(File fileOrDirectory) {
            // Children first, so each folder is empty when it is deleted.
            if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null) {
                for (File child : fileOrDirectory.listFiles()) deleteRecursive(child);
            }
            fileOrDirectory.delete();
        }

        /** Recursively rescans a directory tree into MediaStore (called after move). */
        private void rescanFiles(File desFolder) {
            // Same walk as rescanMediaFiles: an empty folder gets a scanned .tmp file, other
            // folders recurse and files are scanned.
            File[] children = desFolder.listFiles();
            if (children == null) return;
            if (children.length == 0) {
                File tmp = new File(desFolder.getAbsolutePath() + File.separator + ".tmp");
                try {
                    tmp.createNewFile();
                    MediaScannerConnection.scanFile(((Activity) activityRef.get()).getApplicationContext(),
                            new String[]{ tmp.getAbsolutePath() }, null, null);
                } catch (IOException ignored) {}
            } else {
                for (File f : children) {
                    if (f.isDirectory())
                        rescanFiles(f);
                    else
                        MediaScannerConnection.scanFile(((Activity) activityRef.get()).getApplicationContext(),
                                new String[]{ f.getAbsolutePath() }, null, null);
                }
            }
        }

        /** Performs rename() for each selected file/folder, then rescans MediaStore. */
        private void moveSelected() {
            // Each item is renamed into destinationPath under its own name; the old path is then
            // scanned so its MediaStore entry goes, and the new path is scanned, or walked when it
            // is a folder.
            if (selectedForMove != null) {
                String oldPath;
                File dest;
                for (int i = 0; i < selectedForMove.size(); i++) {
                    oldPath = ((File) selectedForMove.get(i)).getAbsolutePath();
                    dest = new File(destinationPath + File.separator
                            + ((File) selectedForMove.get(i)).getName());
                    if (this.overwrite) {
                        // If same file/folder exists, pre-delete it.
                        if (dest.exists()) {
                            // With overwrite the existing target tree is removed first, so the
                            // rename finds the name free.
                            deleteRecursive(dest);
                            dest = new File(destinationPath + File.separator
                                    + ((File) selectedForMove.get(i)).getName());
                        }
                    }
                    ((File) selectedForMove.get(i)).renameTo(dest);
                    // Update gallery and MediaStore entry after move/rename
                    MediaScannerConnection.scanFile(((Activity) activityRef.get()).getApplicationContext(),
                            new String[]{ oldPath }, null, null);
                    if (!dest.isDirectory()) {
                        MediaScannerConnection.scanFile(((Activity) activityRef.get()).getApplicationContext(),
                                new String[]{ dest.getAbsolutePath() }, null, null);
                    } else {
                        rescanFiles(dest);
                    }
                }
            }
        }

        /** Moves files in background. */
        @Override
        protected Void doInBackground(Void... params) {
            // The whole move runs off the UI thread; no progress is published.
            moveSelected();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            if(handlerRef != null) {
                // Posts 128, which runs onMoveComplete.
                Message m = ((FragmentHandler) handlerRef.get()).obtainMessage(128);
                m.obj = result;
                ((FragmentHandler) handlerRef.get()).sendMessage(m);
            }
        }
    }

    /** Error dialog shown when the free space is smaller than the file to copy. */
    public static class InsufficientSpaceDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context ctx = requireActivity();
            AlertDialog.Builder b = new AlertDialog.Builder(ctx);
            b.setTitle(getString(R.string.appName))
                    .setIcon(R.drawable.error);
            // Reads selectedFile and freeSpaceBytes, which startFileCopy sets just before showing
            // this dialog.
            b.setMessage(getString(R.string.notEnoughSpaceMsg) + "\r\n\r\n"
                    + getString(R.string.msgSizeRequired) + " "
                    + MediaUtils.formatFileSize(selectedFile.length()) + "\r\n"
                    + getString(R.string.free) + " " + MediaUtils.formatFileSize(freeSpaceBytes));
            b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { d.dismiss(); }
            });
            b.setCancelable(false);
            return b.create();
        }
    }

    /** Error dialog shown when a multi-copy ran out of free space. */
    public static class FreeSpaceLackDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context ctx = requireActivity();
            AlertDialog.Builder b = new AlertDialog.Builder(ctx);
            b.setTitle(getString(R.string.appName))
                    .setIcon(R.drawable.error);
            // Shown for code 170, so the same text covers both a lack of space and a failed copy.
            b.setMessage("\r\n" + getString(R.string.notEnoughSpaceMsg) + "\r\n\r\n");
            b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { d.dismiss();}
            });
            b.setCancelable(false);
            return b.create();
        }
    }

    public static class SameFolderErrorDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context ctx = requireActivity();
            AlertDialog.Builder b = new AlertDialog.Builder(ctx);
            b.setTitle(getString(R.string.msgAttentionPls))
                    .setIcon(R.drawable.error);
            // Shown when the destination is the listed folder or lies inside an item being copied
            // or moved.
            b.setMessage("\r\n" + getString(R.string.msgShowToastSaEr) + "\r\n\r\n");
            b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { d.dismiss();}
            });
            b.setCancelable(false);
            return b.create();
        }
    }

    /** Copies the selected file into {@link #copyDocumentFile} (drive document). */
    private static class CopyToDocumentTask extends
            AsyncTask<Void, Integer, Void> {

        interface DocCopyProgressListener {
            void onCancelled();
            void onComplete();
            void onProgress(int value);
            void onStart();
        }

        /**
         * Callbacks run on the UI thread, except onCancelled, which runs on the background thread.
         */
        DocCopyProgressListener listener;
        private FileInputStream inStream = null;
        private FileOutputStream outStream  = null;
        private final WeakReference activityRef;
        private final WeakReference handlerRef;

        public CopyToDocumentTask(FragmentHandler handler, File sourceFile, Activity act) {
            activityRef = new WeakReference<>(act);
            handlerRef = new WeakReference<>(handler);
        }

        public void setDocCopyListener(DocCopyProgressListener l) {
            // Must be set before execute so onPreExecute already sees the listener.
            listener = l;
        }

        /**
         * Streams bytes from {@link #selectedFile} to the document's file descriptor.
         */
        @Override
        protected Void doInBackground(Void... params) {

            long processed = 0;
            int progress = 0;
            // Reads go 200 KB at a time, and progress counts 100-byte units: after three full
            // reads, 614,400 bytes, it is 6,144.
            byte[] buffer = new byte[200 * 1024];
            int result;
            ParcelFileDescriptor pfd = null;
            try {
                inStream = new FileInputStream(selectedFile);
                // Acquire the file descriptor for writing
                pfd = ((Activity) activityRef.get()).getContentResolver()
                        .openFileDescriptor(copyDocumentFile.getUri(), "w");
                // Create file output stream
                outStream = new FileOutputStream(pfd.getFileDescriptor());

                // The loop ends at end of file; a cancel is checked before each write, so the
                // buffer just read is not written.
                while ((result = inStream.read(buffer)) > 0) {
                    // Check for task cancel request
                    if (isCancelled())
                        break;
                    try {
                        // A write error ends the loop the way a cancel does; the flag keeps
                        // onSingleCopyDone from showing the copied toast.
                        outStream.write(buffer, 0, result);
                    } catch (IOException e) {
                        // A failed write ends the copy without the "copied" toast, as a cancel
                        // does.
                        taskCancelled = true;
                        break;
                    }
                    processed += result;
                    progress = (int) (processed / 100);
                    publishProgress(progress);
                }
                // Close the streams
                inStream.close();
                // The streams are nulled after closing so onPostExecute does not close them again.
                outStream.close();

                inStream = null; outStream = null;
                // Close the ParcelFileDescriptor
                pfd.close();

                // The multi-select flag is cleared here and again in onPostExecute.
                inActionMode = false;

                // Report cancellation to listener
                if (listener != null && isCancelled()) {
                    // Only a cancelled copy reports here; a finished one reports through
                    // onPostExecute.
                    listener.onCancelled();
                }
            } catch (IOException e) {
                // A failed copy skips the "copied" toast, as a cancelled one does.
                taskCancelled = true;
                // After an exception the descriptor is closed here and any open streams are left
                // to onPostExecute.
                if (pfd != null) try { pfd.close(); } catch (IOException ignored) {}
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (listener != null) {
                listener.onProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Closes streams left open by an exception; after a clean finish both are already
            // null.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    inStream = null;
                }
                inStream = null;
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    outStream = null;
                }
                outStream = null;
            }
            inActionMode = false;
            if (listener != null) {
                // onComplete posts 512 to close the dialog; it is not called after a cancel, since
                // AsyncTask then skips onPostExecute.
                listener.onComplete();
            }
        }
    }

    /** Copies the selected file to {@link #singleCopyDest} and reports progress to CopyProgressDialog. */
    private static class CopyFileTask extends
            AsyncTask<Void, Integer, Void> {

        interface CopyProgressListener {
            void onCancelled();
            void onComplete();
            void onProgress(int value);
            void onStart();
        }

        CopyProgressListener listener;
        private FileInputStream inStream = null;
        private FileOutputStream outStream  = null;
        private final WeakReference activityRef;
        private final WeakReference handlerRef;

        public CopyFileTask(FragmentHandler handler, File sourceFile, Activity act) {
            activityRef = new WeakReference<>(act);
            handlerRef = new WeakReference<>(handler);
        }

        /**
         * Must be set before execute so onPreExecute already sees the listener.
         */
        public void setCopyFileListener(CopyProgressListener l) { listener = l; }

        /**
         * Streams bytes from {@link #selectedFile} to {@link #singleCopyDest}
         * in reads of 200 KB.
         */
        @Override
        protected Void doInBackground(Void... params) {

            long processed = 0;
            int progress = 0;
            // Same 200 KB reads and 100-byte progress units as the drive copy.
            byte[] buffer = new byte[200 * 1024];
            int result;
            try {
                inStream = new FileInputStream(selectedFile);
                outStream = new FileOutputStream(singleCopyDest);

                while ((result = inStream.read(buffer)) > 0) {
                    // Check for task cancel request
                    if (isCancelled())
                        break;
                    // A write error leaves the loop through the IOException handler below.
                    outStream.write(buffer, 0, result);
                    processed += result;
                    progress = (int) (processed / 100);
                    publishProgress(progress);
                }
                // Streams are closed and nulled so onPostExecute skips them.
                inStream.close(); outStream.close();
                inStream = null; outStream = null;
                inActionMode = false;

                // The destination is scanned whether the loop finished or stopped on a cancel.
                MediaScannerConnection.scanFile(
                        ((Activity) activityRef.get()).getApplicationContext(),
                        new String[]{ singleCopyDest.getAbsolutePath() }, null, null);

                // Report cancellation to listener
                if (listener != null && isCancelled()) {
                    listener.onCancelled();
                }
            } catch (IOException e) {
                // A failed copy skips the "copied" toast, as a cancelled one does.
                taskCancelled = true;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (listener != null) {
                listener.onProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    inStream = null;
                }
                inStream = null;
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    outStream = null;
                }
                outStream = null;
            }
            inActionMode = false;
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /** Copies the selected files/folders recursively and reports each file's progress. */
    private static class MultiCopyTask extends
            AsyncTask<Void, Integer, Void> {

        interface MultiCopyProgressListener {
            void onCancelled();
            void onProgress(int value);
            void onCompleted(boolean hadError);
            void onTotalKnown(int total, String fileName);
            void onModeChanged(boolean moveMode);
        }

        MultiCopyProgressListener listener;
        /**
         * Name of the file in progress, passed to onTotalKnown.
         */
        private String currentFileName = "";
        private StatFs statFs = null;
        /**
         * Storage root the free space is measured on, chosen from copyMode in onPreExecute.
         */
        private String mountPoint = "";
        /**
         * Set when a file did not fit or an IOException ended the batch; onCompleted turns it into
         * code 170.
         */
        private boolean hadError = false;
        private FileInputStream inStream = null;
        private FileOutputStream outStream  = null;
        private final WeakReference activityRef;
        private final WeakReference handlerRef;

        public void setCopyListener(MultiCopyProgressListener l) {
            listener = l;
        }

        public MultiCopyTask(FragmentHandler handler, Activity act) {
            activityRef = new WeakReference<>(act);
            handlerRef = new WeakReference<>(handler);
        }

        /**
         * Recursively copies {@code source} into {@code dest}.
         * Checks the free space before each file; on a drive DocumentPaths creates the documents.
         * @return false when the free space runs out (aborts the whole task).
         */
        private boolean copyRecursive(File source, File dest) throws IOException {
            // After a cancel the rest of the tree is skipped but true is returned, so callers do
            // not count it as an error.
            if (isCancelled()) return true;

            File targetFile;
            int progress;

            if (source.isDirectory()) {
                // Plain folders are created for the internal storage or from API 30; on a drive
                // before API 30 only empty folders are created, through DocumentPaths.createDirsAt
                // below.
                if (copyMode == 1 || MediaUtils.isApi30OrLater()) {
                    // Create destination folder in the file system.
                    if (!dest.exists())  dest.mkdirs();
                }
                // The source folder is recreated under dest with its own name: copying "Photos"
                // into "Backup" yields "Backup/Photos", and its children are copied into that.
                targetFile = new File(dest, source.getName());
                if (copyMode == 1 || MediaUtils.isApi30OrLater()) {
                    if (!targetFile.exists()) targetFile.mkdirs();
                }
                File[] children = source.listFiles();
                if (children != null && children.length == 0) {
                    // Handles empty folders in both copy modes.
                    if (copyMode == 1) {

                        // An empty copied folder gets a scanned .tmp file so the MediaStore sees
                        // it.
                        File tmp = new File(targetFile.getAbsolutePath() + File.separator + ".tmp");
                        try {
                            tmp.createNewFile();
                            MediaScannerConnection.scanFile(
                                    ((Activity) activityRef.get()).getApplicationContext(),
                                    new String[]{ tmp.getAbsolutePath() }, null, null);
                        } catch (IOException ignored) {}
                    } else if (copyMode == 2 &&
                            !MediaUtils.isApi30OrLater()) {
                        // On a drive before API 30 the empty folder is created as documents
                        // through the saved tree URI.
                        DocumentPaths.createDirsAt(targetFile,
                                MyApplication.getSavedUri(((Activity) activityRef.get()).getApplicationContext()),
                                ((Activity) activityRef.get()).getApplicationContext());
                    }
                } else if (children != null && children.length > 0) {
                    // A false from any child ends the loop, closes open streams and passes false
                    // up to doInBackground.
                    for (File f : children) {
                        if (!copyRecursive(f, targetFile)) {
                            if (inStream != null)  { inStream.close();  inStream = null; }
                            if (outStream != null)  { outStream.close();  outStream = null; }
                            return false;
                        }
                    }
                }
            } else if(!source.isDirectory()) {

                long processed = 0;
                freeSpaceBytes = 0;
                // Free space is measured again before every file, so earlier copies count: with
                // the test being >=, a 10 MB file with exactly 10 MB free is refused.
                statFs.restat(mountPoint);
                freeSpaceBytes = statFs.getAvailableBytes();
                if (source.length() >= freeSpaceBytes) {
                    if (inStream != null)  { inStream.close();  inStream = null; }
                    if (outStream != null)  { outStream.close();  outStream = null; }
                    return false;
                }
                currentFileName = source.getName();
                currentDestFile = new File(dest, source.getName());

                long fileSize = source.length(); int result;
                // The file's bar max in 100-byte units, reported before its bytes are read.
                int totalProgress = (int)(fileSize / 100); // Set percentages
                if (listener != null) {
                    listener.onTotalKnown(totalProgress, currentFileName);
                }

                inStream = new FileInputStream(source);
                ParcelFileDescriptor pfd = null;
                // Plain file output is used for the internal storage, for devices without
                // description lookup, or for a drive from API 30; a drive before API 30 gets a
                // document opened through a file descriptor.
                if (copyMode == 1 || !MediaUtils.supportsDescriptionLookup()) {
                    outStream = new FileOutputStream(currentDestFile);

                } else if (copyMode == 2) {
                    if (!MediaUtils.isApi30OrLater()) {
                        // Create the next document
                        DocumentFile docFile =
                                DocumentPaths.createFileAt(currentDestFile,
                                        MyApplication.getSavedUri(((Activity) activityRef.get())
                                                .getApplicationContext()),
                                        ((Activity) activityRef.get()).getApplicationContext());

                        // Acquire the file descriptor for writing
                        pfd = ((Activity) activityRef.get()).getContentResolver().openFileDescriptor(docFile.getUri(), "w");
                        // Create file output stream
                        outStream = new FileOutputStream(pfd.getFileDescriptor());
                    } else {
                        // Create File instead of Document for API 30+ devices.
                        outStream = new FileOutputStream(currentDestFile);
                    }
                }

                byte[] buffer = new byte[200 * 1024];
                // A cancel is checked before each write and ends this file's loop.
                while ((result = inStream.read(buffer)) > 0) {
                    // Check for task cancel request
                    if (isCancelled()) break;
                    outStream.write(buffer, 0, result);
                    processed += result;
                    progress = (int) (processed / 100);
                    publishProgress(progress);
                }

                // Streams and descriptor close after each file, so at most one file is open at a
                // time.
                if (inStream != null) { inStream.close();  inStream = null; }
                if (outStream != null) { outStream.close();  outStream = null; }

                if (pfd != null)  {
                    // Close the ParcelFileDescriptor
                    pfd.close();
                }

                // Only internal copies below API 30 are scanned here.
                if (copyMode == 1 &&
                        !MediaUtils.isApi30OrLater()) {
                    // Scan the copied file to update the MediaStore
                    MediaScannerConnection.scanFile(
                            ((Activity) activityRef.get()).getApplicationContext(),
                            new String[]{ currentDestFile.getAbsolutePath() }, null, null);
                }
            }
            return true;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // For the internal storage or from API 30 the destination folder is created if
            // missing.
            File destDir = new File(destinationPath);
            if (copyMode == 1 || MediaUtils.isApi30OrLater()) {
                if (!destDir.exists()) destDir.mkdirs();
            }
            // The batch stops at the first item that runs out of space or fails. The items after it
            // are not copied.
            for (int i = 0; i < selectedForCopy.size(); i++) {
                if (isCancelled()) { inActionMode = false; break; }
                try {
                    // A false return or an IOException sets hadError, which onCompleted turns into
                    // code 170.
                    if (!copyRecursive((File) selectedForCopy.get(i), destDir)) {
                        hadError = true; break;
                    }
                } catch (IOException e) {
                    hadError = true; break;
                }
            }
            // Cleared on every exit from the loop.
            inActionMode = false;

            // Closes streams left open by an IOException.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    inStream = null;
                }
                inStream = null;
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    outStream = null;
                }
                outStream = null;
            }
            // A cancelled AsyncTask skips onPostExecute, so this is the only report back after
            // cancel. The listener sends message 2048 with arg1 0, and taskCancelled suppresses
            // the "copied" toast, or a move's deletion.
            if (listener != null && isCancelled()) {
                listener.onCancelled();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Locate the storage directory for the free space query.
            if (copyMode == 1) {
                // Internal copies measure the external storage; drive copies measure
                // MyApplication.getCurrentPath().
                mountPoint = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else if (copyMode == 2) {
                mountPoint = MyApplication.getCurrentPath();
            }
            // Created on the UI thread here and refreshed with restat before each file in
            // copyRecursive.
            statFs = new StatFs(mountPoint);
            hadError = false;
            if (listener != null) {
                // Sets the dialog title to copying or moving before any file starts.
                listener.onModeChanged(isMoveMode);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (listener != null) {
                listener.onProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            inActionMode = false;
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    inStream = null;
                }
                inStream = null;
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    outStream = null;
                }
                outStream = null;
            }
            if (listener != null) {
                // Not reached after a cancel; otherwise onCompleted posts 2048 with 170 on error
                // or 0 on success.
                listener.onCompleted(hadError);
            }
        }
    }

    // =========================================================================
    // Dialogs
    // =========================================================================

    /**
     * Dialog of file actions shown when a file is tapped.
     */
    public static class SelectionDialog extends DialogFragment {

        public static SelectionDialog newInstance() { return new SelectionDialog(); }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.selection_dialog, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            TextView fileName = (TextView) view.findViewById(R.id.textView);
            // Titles the dialog with the tapped file's name.
            fileName.setText(selectedFile.getName());
            View divideOpen = view.findViewById(R.id.divideOpen);
            LinearLayout layoutOpen = (LinearLayout) view.findViewById(R.id.llayoutOpen);
            layoutOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (uiHandler != null) {
                        // Open posts 32, which runs openSelectedItem.
                        Message m = uiHandler.obtainMessage(32);
                        uiHandler.sendMessage(m);
                    }
                }
            });
            // The Open row and its divider show only for media the app opens itself.
            if (!isOpenableMedia) {
                divideOpen.setVisibility(View.GONE);
                layoutOpen.setVisibility(View.GONE);
            } else if (isOpenableMedia) {
                divideOpen.setVisibility(View.VISIBLE);
                layoutOpen.setVisibility(View.VISIBLE);
            }
            LinearLayout layoutMove = (LinearLayout) view.findViewById(R.id.llayoutMove);
            layoutMove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Move replaces selectedForMove with the single file and posts 2, which runs
                    // startMove.
                    if (selectedForMove != null) {
                        selectedForMove.clear();
                        selectedForMove = null;
                    }
                    selectedForMove = new ArrayList();
                    selectedForMove.add(selectedFile);
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(2);
                        uiHandler.sendMessage(m);
                    }
                }
            });
            LinearLayout layoutCopy = (LinearLayout) view.findViewById(R.id.llayoutCopy);
            layoutCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copy posts 1, which runs showDestinationPicker for the single file.
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(1);
                        uiHandler.sendMessage(m);
                    }
                }
            });
            LinearLayout layoutDel = (LinearLayout) view.findViewById(R.id.llayoutDelete);
            layoutDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete replaces pendingDeleteFiles with the single file and posts 4, which
                    // opens the confirm dialog.
                    if (pendingDeleteFiles != null) {
                        pendingDeleteFiles.clear(); pendingDeleteFiles = null;
                    }
                    pendingDeleteFiles = new ArrayList();
                    pendingDeleteFiles.add(selectedFile);
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(4);
                        uiHandler.sendMessage(m);
                    }
                }
            });
            LinearLayout layoutRename = (LinearLayout) view.findViewById(R.id.llayoutRename);
            layoutRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rename posts 8, which opens the rename dialog for selectedFile.
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(8);
                        uiHandler.sendMessage(m);
                    }
                }
            });
            LinearLayout layoutOpenWith= (LinearLayout)view.findViewById(R.id.llayoutOpenWith);
            layoutOpenWith.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open-with posts 16, which hands the file to another app.
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(16);
                        uiHandler.sendMessage(m);
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    /** Dialog that allows the user to enter a new folder name. */
    @SuppressLint("InflateParams")
    public static class NewFolderDialog extends DialogFragment {

        private EditText et;
        private Button cancel, ok;

        public static NewFolderDialog newInstance() { return new NewFolderDialog(); }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.file_name_dialog, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            TextView title = (TextView) view.findViewById(R.id.textViewTitle);
            title.setText(getString(R.string.createFolder));
            et = (EditText) view.findViewById(R.id.editText);
            et.setHint(R.string.createFolder);
            cancel = (Button)view.findViewById(R.id.buttonCancel);
            ok = (Button)view.findViewById(R.id.buttonOK);

            // Cancel button click listener
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { getDialog().dismiss();}
            });
            // OK button click listener
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Creates a new folder in the current directory.
                    String newFolderName = et.getText().toString();
                    // The name is taken as typed and joined to currentDir.
                    String newFolderPath = currentDir.getAbsolutePath() + File.separator + newFolderName;
                    File newFolder = new File(currentDir.getAbsolutePath() + File.separator + newFolderName);

                    // An existing name creates nothing, and the list is reloaded either way; a new
                    // folder gets a scanned .tmp file so the MediaStore lists it.
                    if (!newFolder.exists()) {
                        newFolder.mkdirs();
                        // Update gallery and MediaStore entry after new folder creating
                        File tmp = new File(newFolderPath + File.separator + ".tmp");
                        try {
                            tmp.createNewFile();
                            MediaScannerConnection.scanFile(getActivity().getApplicationContext(),
                                    new String[]{ tmp.getAbsolutePath() }, null, null);
                        } catch (IOException ignored) {}
                    }
                    // Posts 16384; reloadAfterOperation dismisses the open name dialog and reloads
                    // the folder.
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(16384);
                        uiHandler.sendMessage(m);
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    @SuppressLint("InflateParams")
    public static class RenameDialog extends DialogFragment {

        public static RenameDialog newInstance() { return new RenameDialog(); }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.file_name_dialog, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            TextView title = (TextView) view.findViewById(R.id.textViewTitle);
            title.setText(getString(R.string.renameStr));
            // Show the existing name
            final EditText et = (EditText) view.findViewById(R.id.editText);
            // The field starts with the current name for editing.
            et.setText(selectedFile.getName());
            Button cancel = (Button)view.findViewById(R.id.buttonCancel);
            Button ok = (Button)view.findViewById(R.id.buttonOK);

            // Cancel button click listener
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
            // OK button click listener
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retrieve the new name from the EditText
                    String newName = et.getText().toString();
                    // Check if the current directory exists before performing the rename operation
                    if (currentDir.exists()) {
                        // Both paths are built in currentDir; nothing is renamed if the old file
                        // is no longer there.
                        File oldFile = new File(currentDir, selectedFile.getName());
                        File newFile = new File(currentDir, newName);
                        if (oldFile.exists()) {
                            // The old path is kept so it can be scanned after renaming, which
                            // drops its MediaStore entry.
                            String[] oldFileStr = { oldFile.getAbsolutePath() };
                            // Rename the file
                            oldFile.renameTo(newFile);
                            // Notify MediaScanner of the old path
                            MediaScannerConnection.scanFile(getActivity().getApplicationContext(),oldFileStr,
                                    null, null);
                            // Notify MediaScanner of the new path
                            if(!newFile.isDirectory()) {
                                // A renamed file is scanned at its new path; a renamed folder is
                                // walked by rescanMediaFiles.
                                MediaScannerConnection.scanFile(getActivity().getApplicationContext(),
                                        new String[]{ newFile.getAbsolutePath() }, null, null);
                            } else {
                                // Update gallery app and MediaStore entry after renaming folder name
                                rescanMediaFiles(newFile, getActivity().getApplicationContext());
                            }
                        }
                    }
                    // Reloads the list whether or not the rename took place.
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(16384);
                        uiHandler.sendMessage(m);
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    /** Guidance dialog — explains how to grant drive access, then opens the document tree picker. */
    @SuppressLint("InflateParams")
    public static class GuideDialog extends DialogFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.guide_dialog, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            TextView title = (TextView) view.findViewById(R.id.textViewGuideTitle);
            title.setText(getString(R.string.grantAccessMsg));
            Button cancel = (Button)view.findViewById(R.id.buttonGuideCancel);
            Button ok = (Button)view.findViewById(R.id.buttonGuideOK);
            // Cancel button click listener
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });

            // OK button click listener
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK posts 32769; launchDocumentTreePicker dismisses this dialog and opens the
                    // tree picker.
                    if (uiHandler != null) {
                        Message m = uiHandler.obtainMessage(32769);
                        uiHandler.sendMessage(m);
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }
}
