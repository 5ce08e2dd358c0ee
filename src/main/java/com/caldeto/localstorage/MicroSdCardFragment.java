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
import android.view.MenuInflater;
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
import androidx.fragment.app.FragmentActivity;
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
import java.util.List;
import java.util.Stack;

/**
 * Implements FileBrowserDialog.OnPathSelectedListener and sets itself as the target fragment of
 * that dialog. A chosen destination arrives either in onPathSelected or in onActivityResult with
 * request code 0, and both run the same copy and move branches.
 */
@SuppressLint({"DefaultLocale", "SimpleDateFormat"})
public class MicroSdCardFragment extends Fragment implements FileBrowserDialog.OnPathSelectedListener{

	// Actions that playbackReceiver listens for on the local broadcast manager.
	// UPDATE_AUDIO_FILE_NAME_SDCARD is also the extra key under which the new track name is read.
	static private final String UPDATE_AUDIO_FILE_NAME_SDCARD = "UPDATE AUDIO FILE NAME_SDCARD";
	static private final String START_PROGRESSBAR_TIMER_SDCARD = "START_PROGRESSBAR_TIMER_SDCARD";
	static private final String STOP_PROGRESSBAR_TIMER_SDCARD = "STOP_PROGRESSBAR_TIMER_SDCARD";
	static private final String EXIT_FROM_NOTIFICATION_SDCARD = "EXIT_FROM_NOTIFICATION_SDCARD";
	static private final String UPDATE_PLAYNPAUSE_IMAGE_SDCARD = "UPDATE_PLAYNPAUSE_IMAGE_SDCARD";
	static private final String STOP_MUSIC_PLAYER_SDCARD = "STOP_MUSIC_PLAYER_SDCARD";

	// Bound to the looper of the thread that constructs the fragment. progressUpdater reposts
	// itself on this handler every 100 ms, and removing it from this handler is how the seek-bar
	// updates stop.
	public Handler uiHandler = new Handler();
	
	//View objects
	public View rootView = null;
	// Shown before a listing only when the folder holds more than 100 entries; loadFiles and
	// refreshFileList hide it again when they finish.
	public ProgressBar loadingProgress;
	public ListView listView = null;
	private FileListAdapter fileAdapter = null;
	
	public TextView pathText = null;

	// Together these pick the flow at the destination step: isMoveSelection moves clipboardFiles,
	// isCopySelection copies the checked copyFiles, and both false copies the single selectedFile.
	// onMultiCopyResult clears both.
	public boolean isCopySelection = false;
	public boolean isMoveSelection = false;
	
	//Objects for Audio Playback
	public ImageButton playPauseButton = null;
	public ImageButton nextButton = null;
	public ImageButton previousButton = null;
	public ImageButton shuffleButton = null;
	public ImageButton repeatOneButton = null;
	public ImageButton forwardButton = null;
	public ImageButton rewindButton = null;
	public SeekBar progressSeekBar = null;
	public TextView elapsedText = null;
	public TextView durationText = null;
	// Set only in onServiceConnected and cleared in onServiceDisconnected. Each playback button
	// handler checks it for null, and play, next and previous also require isPrepared().
	public MusicPlayServiceSdCard musicService = null;
	public ServiceConnection serviceConnection = null; 
	public TextView fileNameText = null;
	public Intent serviceIntent = null;
	public boolean isServiceBound = false;
	// Duration read from the service when START_PROGRESSBAR_TIMER_SDCARD arrives; progressUpdater
	// measures elapsed time against it.
	public int totalDuration = 0;
	// Index of selectedFile inside photoFiles, passed to the photo viewer so it opens on the
	// tapped image.
	public int photoPosition = 0;
	public boolean isListLoading = false;

	//Object for multiple storage selection number
	public static int storageType = 2;  //1 = internal storage, 2 = external storage
	// Decides whether SelectionDialog shows its Open row; the list click handler sets it from the
	// file type and openAppPref before it shows the dialog.
	public static boolean isMediaFile = false;
	// True while a copy runs as part of a move. It sets the progress dialog title, tells
	// onMultiCopyResult to delete the sources afterwards, and picks the move-complete notice in
	// onDeleteFinished. confirmDelete and the copy branches reset it to false.
	public static boolean isMoveMode = false;
	// Name typed in NewFolderDialog, kept so that executePendingAction case 16 can create the
	// folder after the document tree is granted.
	public static String newFolderName = "";
	// Holds the waiting step while the tree picker is open; executePendingAction replays it and
	// resets it to 0. The values 4 and 8 are also the handler codes that step posts, but 16 here
	// means new folder, whereas handler code 16 opens a file with another app.
	public static int pendingAction = 0; //1 = copy, 2 = move, 4 = delete, 8 = rename, 16 = new folder

	//Handler for FragmentDialog
	private static FragmentHandler messageHandler = null;

	// Destination chosen in the folder dialog, read by startCopy and MultiCopyTask; it is set
	// before any copy or move branch runs.
	static public String targetFolderPath = "";
	// Set when an audio file is opened inside the app and cleared by stopMusicPlayback and
	// onDestroy. While it is true, tapping a folder or a non-audio file stops playback first.
	public static boolean isMusicActive = false;
	// Path of the document created for a single-file copy on the document-tree branch of
	// startCopy.
	public File copyDestinationFile = null;
	// Blocks list taps from the moment audio is opened until START_PROGRESSBAR_TIMER_SDCARD
	// arrives, so taps are ignored until the service reports that playback timing has started. The
	// back key and stopMusicPlayback also clear it.
	private boolean isItemClickLocked = false;
	private CopyProgressDialog copyProgressDialog = null;
	private DocCopyProgressDialog docCopyProgressDialog = null;
	private MultiCopyProgressDialog multiCopyProgressDialog = null;
	private FileBrowserDialog folderDialog = null;
	private NewFolderDialog newFolderDialog = null;
	private RenameDialog renameDialog = null;
	private SelectionDialog selectionDialog = null;
	private GuideDialog guideDialog = null;
	private DriveSelectionDialog driveDialog = null;

	//Try to maintain list position when going back to directory
	private final Stack scrollPositions = new Stack();
	// scrollPositions holds the first visible row of each folder entered, pushed on the way in.
	// When restoreScrollPosition is true the next load pops one entry and scrolls there; any other
	// load scrolls to the top. Example: enter A from row 12, then B from row 3; going back to A
	// pops 3 and going back to the root pops 12.
	private boolean restoreScrollPosition = false;
	
	// A numeric string read with Integer.parseInt in the click handler. onCreateView and onResume
	// always reset it to "1", which keeps media handling inside the app.
	public String openAppPref = "1";
	// Display rotation seen last, so that onConfigurationChanged redraws the list only when the
	// rotation really changed.
	private int lastRotation = 0;
	
	//Array Lists and Path objects
	public static ArrayList fileList = null;
	// fileList is what the adapter shows: the sorted folders followed by the sorted files.
	// allFiles holds only the files and is appended to fileList at the end of each load.
	public static ArrayList allFiles = null;
	// Subset of allFiles accepted by MediaUtils.isAudioFile, in the same name order; that order
	// becomes the playlist order handed to the service.
	public static ArrayList audioFiles = null;
	// Subset of allFiles accepted by MediaUtils.isImageFile, in name order; openPhotoViewer turns
	// it into photoPaths.
	public static ArrayList photoFiles = null;
	// Names, not paths, of audioFiles in the same order; the service receives this list together
	// with currentDir.
	public static ArrayList audioFileNames = null;
	// Absolute paths of photoFiles, passed to the viewer as its image list.
	public static ArrayList photoPaths = null;
	// Top of the browsable tree, taken from MyApplication.getCurrentPath(). The back key stops
	// climbing here, and parentPath is not updated when this folder is loaded.
	public static String rootPath;
	// Folder currently listed; loads, refreshes, renames and new folders all work on it.
	public static File currentDir = null;
	// Parent of the last folder loaded below rootPath; the back key moves currentDir to it.
	public static String parentPath;
	// Entry last tapped, or the single entry chosen for rename in the action mode. The selection,
	// rename, copy-progress and error dialogs all read it directly.
	public static File selectedFile = null;
	// Position of the chosen track in audioFiles and audioFileNames.
	public static int currentTrackIndex = 0;
	// Set by a cancel listener or by a failed copy. The completion handlers skip their success
	// notice when they see it and reset it to false, and so does the handler when the fragment is
	// gone.
	private static boolean isCopyCancelled = false;
	// Free bytes measured at the last space check; FileDownloadErrorDialog prints it next to the
	// file size.
	public static long freeSpaceBytes = 0;
	
	//AsyncTask objects
	public static CopyFileTask copyTask = null;
	// References to running tasks. onDestroy cancels copyTask, multiCopyTask and deleteTask when
	// they are set, and each Cancel button cancels and clears its own task.
	public static CopyDocTask copyDocTask = null;
	public static MultiCopyTask multiCopyTask = null;
	public static DeleteTask deleteTask = null;

	//File object for copying
	public static File currentCopyTarget = null;
	// copyDestFile is the target of a single-file copy on the plain-file branch; currentCopyTarget
	// is the file MultiCopyTask is writing at the moment.
	public static File copyDestFile = null;

	// Document that CopyDocTask writes into, created by startCopy through
	// DocumentPaths.createFileAt.
	public static DocumentFile documentFile = null;
	// Progress maxima for the single-file dialogs, counted in steps of 100 bytes: length / 100.
	// Example: a 1,000,000-byte file gives 10000 steps, and each full 204800-byte buffer advances
	// the bar by 2048.
	public static int copyMax = 0;
	public static int docCopyMax = 0;
	// Entries to delete. DeleteConfirmDialog, DeleteTask and onDeleteFinished all read this list,
	// so it must be filled before message 4 or 4096 is sent.
	public static ArrayList deleteFiles = null;
	// Entries MultiCopyTask copies, in list order; for a move it is a fresh copy of
	// clipboardFiles.
	public static ArrayList copyFiles = null;
	// Sources of a move, kept until onMultiCopyResult turns them into deleteFiles after a
	// successful copy.
	public static ArrayList clipboardFiles = null;
	
	// True while the multi-choice action mode is open; in that state the back key only clears it
	// and consumes the key.
	public static boolean isSelectionMode = false;

	//Show hidden files setting and preference object
	public static boolean isShowHiddenFiles = false;
	// Default shared preferences: "thirdCheckBoxPref" controls hidden entries, and a granted tree
	// URI is saved under "URI".
	public static SharedPreferences prefs = null;
	
	// Closes the guide first, then starts the system folder picker with request code 1.
	// onActivityResult handles that code by checking the picked tree and replaying pendingAction.
	private void openDocumentTree()
	{
		if (guideDialog != null)
		{
			guideDialog.dismiss();
			guideDialog = null;
		}
		
		final Intent intent = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
		startActivityForResult(intent, 1);		
	}
	// Posts the toast to the UI thread, so callers on any thread can use it; it does nothing when
	// the fragment has no activity.
	private void showToast(String message)
	{
		final Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	// Routes numbered requests from dialogs, tasks and this class back to the fragment on the main
	// looper. It is static and holds the fragment through a weak reference, so a pending message
	// does not keep a destroyed fragment reachable.
	@SuppressLint("HandlerLeak")
	private static class FragmentHandler extends Handler
	{
		private WeakReference fragmentRef = null;

		/**
		 * Clears any previous reference before pointing at the new fragment. onCreateView calls
		 * this right after creating the handler, and handleMessage relies on it having been
		 * called.
		 */
		public void setFragment(MicroSdCardFragment fragment)
		{
			if (fragmentRef != null)
				fragmentRef.clear();
			fragmentRef = new WeakReference(fragment);
		}
		public FragmentHandler(Looper looper)
		{
			super(looper);
		}
		
		@Override
		public void handleMessage(Message message)
		{
			MicroSdCardFragment fragment = (MicroSdCardFragment)fragmentRef.get();
			// A task that ends after the fragment was destroyed has no screen to report to; its
			// cancel flag is dropped with the message.
			if (fragment == null || !fragment.isAdded())
			{
				isCopyCancelled = false;
				return;
			}
			// The codes are powers of two apart from 32769 and 32770. Each fragment method runs on
			// the main thread, so it may touch views and show dialogs.
			switch (message.what)
			{
				case 1: //OPEN_FRAGMENT_SELECTION_DIALOG for file copy method number 1
					fragment.chooseCopyDestination();
					break;
				case 2: //OPEN_FRAGMENT_SELECTION_DIALOG for file move method number 2
					fragment.chooseMoveDestination();
					break;
				case 4: //OPEN_FRAGMENT_DELETE_FILE
					fragment.confirmDelete(); 
					break;
				case 8: //OPEN_FRAGMENT_MY_RENAME_DIALOG
					fragment.showRenameDialog();
					break;
				case 16: //OPEN_FRAGMENT_SELECT_APPLICATION
					fragment.openWithExternalApp();
					break; 
				case 32: //OPEN_SELECTED_FILE
					fragment.openSelectedFile();
					break; 
				case 64: //SELECTION DELETE FILE OPERATION WAS FINISHED
					fragment.onDeleteFinished((File)message.obj);
					break;
				case 128: //MOVE WAS FINISHED
					fragment.onMoveComplete();
					break;
				case 256: //FILE COPY WAS CANCELLED
					fragment.cancelFileCopy();
					break;
				case 512: //FILE COPY WAS FINISHED
					fragment.onCopyComplete();
					break;
				case 1024: //MULTIPLE FILE COPY WAS CANCELLED
					fragment.cancelMultiCopy();
					break;
				case 2048: //MULTIPLE FILE COPY WAS FINISHED
					// arg1 is 170 when MultiCopyTask stopped because a file did not fit in the
					// free space or could not be copied, otherwise 0. onMultiCopyResult branches on it.
					fragment.onMultiCopyResult(message.arg1);
					break;
				case 4096: //OPEN_FRAGMENT_START_DELETING
					fragment.startDeleting();
					break;
				case 16384: //REFRESH FILE BROWSER SCREEN
					fragment.reloadCurrentDir();
					break;	
				case 32768: //OPEN_FRAGMENT_FOLDER_DIALOG
					fragment.showFolderDialog((Boolean)message.obj);
					break; 
				case 32769: //OPEN DOCUMENT TREE PICKER
					fragment.openDocumentTree();
					break; 
				case 32770: //SHOW SAF GUIDE
					fragment.showSafGuide();
					break; 
			}
			super.handleMessage(message);
		}
	}
	// Returns 1 when an existing target directory is covered by a tree URI that
	// DocumentPaths.uriExists finds, and 2 when it is not, after queuing message 32770 to show the
	// guide. It returns 0 when MediaUtils.supportsDescriptionLookup() is false or the target is
	// not an existing directory. Callers in this class go on only on 1, so 0 and 2 both stop the
	// action, and only 2 offers the guide.
	public static int checkWritePermission(File targetFile, Uri treeUri, Context context)
	{
		//ONLY EXISTING DIRECTORIES ARE CHECKED
		if (MediaUtils.supportsDescriptionLookup() && targetFile.exists() && targetFile.isDirectory())
		{
			if (treeUri != null && DocumentPaths.uriExists(treeUri, context))
				return 1;
			
			//NO WRITE PERMISSION EXISTS
			if (messageHandler != null)
			{
				// Callers set pendingAction before they call this method, so the step the guide
				// leads to is already recorded when the message is handled.
				Message message = messageHandler.obtainMessage(32770);
				messageHandler.sendMessage(message);
			}
			
			return 2;
		}
		return 0;
	}
    // Registers playbackReceiver for the six playback actions with the application context's local
    // broadcast manager; onDestroy unregisters it from the same manager. The current rotation is
    // stored for onConfigurationChanged.
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        
        // Add Fragment specific menu items
        setHasOptionsMenu(true);
        
        //register broadcast receiver
        IntentFilter filter = new IntentFilter(UPDATE_AUDIO_FILE_NAME_SDCARD);
        filter.addAction(START_PROGRESSBAR_TIMER_SDCARD);
        filter.addAction(STOP_PROGRESSBAR_TIMER_SDCARD);
        filter.addAction(EXIT_FROM_NOTIFICATION_SDCARD);
        filter.addAction(UPDATE_PLAYNPAUSE_IMAGE_SDCARD);
        filter.addAction(STOP_MUSIC_PLAYER_SDCARD);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(playbackReceiver, filter);
        
        //register lastRotation variable to avoid unnecessary list change for local storage
		lastRotation = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }
    
    // Handles message 512 for both single-file tasks. It dismisses whichever progress dialog is
    // open and shows the completion toast unless the copy was cancelled or failed, in which case
    // it resets the flag for the next copy.
    public void onCopyComplete()
    {
    	if (copyProgressDialog != null)
    	{
    		copyProgressDialog.dismiss();
    		copyProgressDialog = null;
    	}
    	if (docCopyProgressDialog != null)
    	{
    		docCopyProgressDialog.dismiss();
    		docCopyProgressDialog = null;
    	}
		// Both single-copy task references are dropped, whichever one ran; the Cancel buttons and
		// cancelFileCopy check them for null.
		copyTask = null;
		copyDocTask = null;
		isSelectionMode = false;
		
		updateTitle();
		
		if (!isCopyCancelled)
		{
	    	showToast(getString(R.string.txt_copy_complete));
		} else {
			isCopyCancelled = false;
		}
    }
    
    // Message 8 lands here. The rename dialog reads selectedFile when its view is created, so
    // selectedFile must already point at the entry to rename.
    public void showRenameDialog()
    {
    	//CLOSE SELECTION DIALOG
    	if (selectionDialog != null)
    	{
    		selectionDialog.dismiss();
    		selectionDialog = null;
    	}
    	//OPEN FILE RENAME DIALOG
    	renameDialog = RenameDialog.newInstance();
    	renameDialog.show(getActivity().getSupportFragmentManager(), "RenameDialogSdCard");     
    }
    // Builds audioFileNames from audioFiles, finds selectedFile's index by name, binds
    // MusicPlayServiceSdCard and shows the controls. The service gets its playlist only in
    // onServiceConnected, after binding completes, and is then also started. Returns without
    // action when the audio list was never created.
    public void startMusicPlayback()
    {
    	if (audioFiles == null) return;
    
	    audioFileNames.clear();
	    
	    //GET THE INDEX AND THE DATA TYPE NAMES
	    if (audioFiles != null && audioFiles.size() > 0)
	    {
	    	// The loop keeps the last name match, and names inside one folder are unique. Example:
	    	// audioFiles [a.mp3, b.mp3, c.mp3] with b.mp3 selected give currentTrackIndex 1 and
	    	// the names in that order.
	    	for (int i = 0; i < audioFiles.size(); i++)
	    	{
	    		if (selectedFile.getName().equals(((File)audioFiles.get(i)).getName()))
	    		{
	    			currentTrackIndex = i;
	    		}
	    		audioFileNames.add(((File)audioFiles.get(i)).getName());
	    	}
	    }

	    //INITILIZE SERVICECONNECTION
	    serviceConnection = new ServiceConnection()
	    {
	    	// Runs once binding completes. It hands the service the index, the names and the
	    	// folder, then starts it with serviceIntent, which is assigned below before
	    	// bindService is called and is therefore set by now.
	    	public void onServiceConnected(ComponentName className, IBinder binder)
	    	{
	    		musicService = ((MusicPlayServiceSdCard.LocalBinder)binder).getService();
	    		musicService.setCurrentIndex(currentTrackIndex);
	    		musicService.setPlaylist(audioFileNames);
	    		musicService.setMusicDir(currentDir);
	    		playPauseButton.setImageResource(R.drawable.av_pause);
	    		getActivity().getApplicationContext().startService(serviceIntent);
	    	}
	    	public void onServiceDisconnected(ComponentName className)
	    	{
	    		musicService = null;
	    	}
	    };

    	//START SERVICE
	    serviceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceSdCard.class); 
    	serviceIntent.setPackage(getActivity().getPackageName());
    	// isServiceBound prevents a second bind while one is active; stopMusicPlayback and
    	// onDestroy unbind and clear it.
    	if (!isServiceBound)
    	{
    		getActivity().getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    		isServiceBound = true;
    	}

    	//SHOW MUSIC PLAY CONTROL
	    LinearLayout controlPanel = (LinearLayout)rootView.findViewById(R.id.musicplay_controls);
		// Shuffle and repeat icons are reset to their off images for the new session.
		controlPanel.setVisibility(View.VISIBLE);
	    shuffleButton.setImageResource(R.drawable.av_repeat);
	    repeatOneButton.setImageResource(R.drawable.av_repeat_one);
	    // Shows the tapped track's name; currentTrackIndex keeps its old value if no name matched.
	    fileNameText.setText((CharSequence)audioFileNames.get(currentTrackIndex));
    }
    // Reacts to local broadcasts for the playback screen on the main thread: track name, start and
    // stop of seek-bar updates, exit from the notification, the play/pause icon, and a player
    // stop.
    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (UPDATE_AUDIO_FILE_NAME_SDCARD.equals(intent.getAction()))
			{
				String fileName = intent.getStringExtra(UPDATE_AUDIO_FILE_NAME_SDCARD); 
				if (fileNameText != null && fileName != null)
					fileNameText.setText(fileName);
				playPauseButton.setImageResource(R.drawable.av_pause);
			} else if (START_PROGRESSBAR_TIMER_SDCARD.equals(intent.getAction())) {
				// Reads the duration again at each track start, releases the tap lock set in
				// openSelectedFile, and starts the 100 ms updater.
				totalDuration = musicService.getDuration();	        
		        String durationString = MediaUtils.formatDuration(totalDuration);
				if (durationText != null && durationString != null)
					durationText.setText(durationString);
				synchronized (this)
				{
					isItemClickLocked = false;
				}
				
		        //START PROGRESSBAR PROGRESSING
				uiHandler.postDelayed(progressUpdater, 100);
			} else if (STOP_PROGRESSBAR_TIMER_SDCARD.equals(intent.getAction())) {
				//CANCEL MUSIC PLAYER PROGRESSBAR PROGRESSING
				uiHandler.removeCallbacks(progressUpdater);
			} else if (EXIT_FROM_NOTIFICATION_SDCARD.equals(intent.getAction())) {
				
				//finish app from Fragment
				MyApplication.setSessionActive(false);
				// Ends the session, tears down playback and closes the host activity.
				stopMusicPlayback();
				getActivity().finish();
			} else if (UPDATE_PLAYNPAUSE_IMAGE_SDCARD.equals(intent.getAction())) {
				// The icon follows the service state: pause while playing, play otherwise.
				if (musicService.isPlaying())
				{
					playPauseButton.setImageResource(R.drawable.av_pause);
				} else if (!musicService.isPlaying()) {
					playPauseButton.setImageResource(R.drawable.av_play);
				}
			} else if (STOP_MUSIC_PLAYER_SDCARD.equals(intent.getAction())) {
			    // Shows the removed notice and tears playback down.
			    showToast(getString(R.string.txt_removed));
				stopMusicPlayback();
			}
		}    	
    };
    // Values computed by progressUpdater and read by the inner UI runnable it posts.
    public int seekProgress = 0;
    public String elapsedTimeText = "";
	// Polls the service every 100 ms while musicService is set; once it is null the runnable stops
	// reposting. Each tick formats the elapsed time and converts it with MediaUtils.percentOf
	// against totalDuration for the seek bar, whose maximum the skip handlers set to 100.
	public Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (musicService != null)
			{
				long elapsedMillis = musicService.getPosition();
				elapsedTimeText = MediaUtils.formatDuration(elapsedMillis);
				seekProgress = MediaUtils.percentOf(elapsedMillis, totalDuration);
				
				Activity activity = getActivity();
				// A detached fragment ends the loop here, with no repost.
				if (activity == null) return; 
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						progressSeekBar.setProgress(seekProgress);
						elapsedText.setText(elapsedTimeText);
					}
				});
				
				//POST THIS RUNNABLE AGAIN AFTER 100 MILLIS
				uiHandler.postDelayed(this, 100);
			}
		}
	};
    // Each view creation gets a fresh FragmentHandler bound to this fragment, fresh static lists
    // and settings, then the list view, the playback controls and the back-key listener. The first
    // listing is done by refreshFileList in onViewCreated.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// Replaces the static handler, so dialogs and tasks created from now on post to this
		// fragment.
		messageHandler = new FragmentHandler(Looper.getMainLooper());
		messageHandler.setFragment(this);  //SET THE FRAGMENT OBJECT TO THE HANDLER
    	
        //INITIALIZE VIEW OBJECT
		rootView = inflater.inflate(R.layout.microsdcardlayout, container, false);
        
        //INITIALIZE VALUES
        fileList = new ArrayList();
        // New list objects are made on each view creation. The adapter built below holds this
        // fileList instance, and later loads refill it rather than replace it.
        allFiles = new ArrayList();
		audioFiles = new ArrayList();
		photoFiles = new ArrayList();
        audioFileNames = new ArrayList();
        photoPaths = new ArrayList();
        // rootPath and the starting currentDir both come from MyApplication.getCurrentPath().
        rootPath = MyApplication.getCurrentPath();
        parentPath = "";

		//INITIALIZE PREFERENCE OBJECT AND SETTINGS
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		isListLoading = false;
		// Hidden entries are listed only when this preference is on.
		isShowHiddenFiles = prefs.getBoolean("thirdCheckBoxPref", false);
		openAppPref = "1";
		

		//INITIALIZE THE ITEMS AND SETTINGS
		currentDir = new File(rootPath);
	    pathText = (TextView)rootView.findViewById(R.id.txt_sdcard_path);
	    // The path label always ends with the separator.
	    pathText.setText(currentDir.getPath() + File.separator);
	    
	    DisplayMetrics dm = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
	    
	    //GET THE LIST VIEW FOR THE FILE LIST AND SET THE EMPTY VIEW
	    setupFileList();
		
	    //GETTING/RETURNING ADAPTER OBJECT AND SHOWING LISTVIEW AND PROGRESS BAR
		fileAdapter = new FileListAdapter(getActivity(), R.layout.microsdcardrowlayout, fileList);
		// listView is assigned inside setupFileList just above, so the adapter can only be
		// attached after that call.
		listView.setAdapter(fileAdapter);
		listView.setVisibility(View.VISIBLE);
		listView.setEnabled(true);
		loadingProgress = (ProgressBar)rootView.findViewById(R.id.loading_progress_sdcard);
		// Hidden until a load of more than 100 entries shows it.
		loadingProgress.setVisibility(View.INVISIBLE);
		
	    //HIDE CONTROLS
	    LinearLayout controlPanel = (LinearLayout)rootView.findViewById(R.id.musicplay_controls);
		// The playback controls stay hidden until startMusicPlayback shows them.
		controlPanel.setVisibility(View.GONE);
		
	    //GET AUDIO PLAYBACK BUTTON OBJECT
	    playPauseButton = (ImageButton)rootView.findViewById(R.id.button_play_pause);
	    playPauseButton.setImageResource(R.drawable.av_pause);
	    // The icon is switched before togglePlayPause to the state the player is about to enter: a
	    // playing track shows play after the tap, a paused one shows pause. Taps are ignored until
	    // the service exists and reports prepared.
	    playPauseButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				//IF MEDIAPLAYER DOES NOT EXIST RETURN
				if (musicService == null || !musicService.isPrepared())
					return;
				
				if (musicService.isPlaying())
				{
					playPauseButton.setImageResource(R.drawable.av_play);
				} else if (!musicService.isPlaying()) {
					playPauseButton.setImageResource(R.drawable.av_pause);
				}
				musicService.togglePlayPause();
			}
		});
	    // The view with id button_stop is used as the next-track button.
	    nextButton = (ImageButton)rootView.findViewById(R.id.button_stop);
	    nextButton.setOnClickListener(new View.OnClickListener()
	    {
	    	@Override
	    	public void onClick(View v)
	    	{
	    		//IF MEDIAPLAYER DOES NOT EXIST RETURN
				if (musicService == null || !musicService.isPrepared())
					return;
	    		
		        //SET PAUSE ICON
		        playPauseButton.setImageResource(R.drawable.av_pause);

		        //STOP PROGRESSBAR PROGRESSING IN ANOTHER THREAD
				uiHandler.removeCallbacks(progressUpdater);
	    		
				//SLIDE PROGRESSBAR AND SHOW ZERO
				progressSeekBar.setProgress(0);
				// The bar is reset to 0 of 100. The updater is not reposted here;
				// START_PROGRESSBAR_TIMER_SDCARD in playbackReceiver is where it restarts.
				progressSeekBar.setMax(100);				
	    		
	    		//PLAY NEXT FILE
	    		musicService.playNext();
	    	}
	    });
	    // Same steps as the next button, ending in playPrevious.
	    previousButton = (ImageButton)rootView.findViewById(R.id.button_previous);
	    previousButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				//IF MEDIAPLAYER DOES NOT EXIST RETURN
				if (musicService == null || !musicService.isPrepared())
					return;

		        //SET PAUSE ICON
		        playPauseButton.setImageResource(R.drawable.av_pause);

		        //STOP PROGRESSBAR PROGRESSING IN ANOTHER THREAD
				uiHandler.removeCallbacks(progressUpdater);
	    		
				//SLIDE PROGRESSBAR AND SHOW ZERO
				progressSeekBar.setProgress(0);
				progressSeekBar.setMax(100);				

	    		//PLAY PREVIOUS FILE
	    		musicService.playPrevious();
			}
		});
	    // Wired to the view with id button_repeat. A tap always turns repeat off and then flips
	    // shuffle, so these two buttons never leave shuffle and repeat both on.
	    shuffleButton = (ImageButton)rootView.findViewById(R.id.button_repeat);
	    shuffleButton.setImageResource(R.drawable.av_repeat);
	    shuffleButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				//IF MEDIAPLAYER DOES NOT EXIST RETURN
				if (musicService == null) return;
				musicService.repeat = false;
				repeatOneButton.setImageResource(R.drawable.av_repeat_one);
				if (!musicService.shuffle)
				{
					musicService.shuffle = true;
					shuffleButton.setImageResource(R.drawable.av_repeat_one_grey);
					showToast(getString(R.string.txt_shuffle_on));
				} else {
					musicService.shuffle = false;
					shuffleButton.setImageResource(R.drawable.av_repeat);
					showToast(getString(R.string.txt_shuffle_off));
				}
			}
		});
	    // Wired to the view with id button_shuffle. It mirrors the handler above, always clearing
	    // shuffle before flipping repeat.
	    repeatOneButton = (ImageButton)rootView.findViewById(R.id.button_shuffle);
	    repeatOneButton.setImageResource(R.drawable.av_repeat_one);
	    repeatOneButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				//IF MEDIAPLAYER DOES NOT EXIST RETURN
				if (musicService == null) return;
				musicService.shuffle = false;
				shuffleButton.setImageResource(R.drawable.av_repeat);
				if (!musicService.repeat)
				{
					musicService.repeat = true;
					repeatOneButton.setImageResource(R.drawable.av_repeat_grey);
					showToast(getString(R.string.txt_repeat_on));
				} else {
					musicService.repeat = false;
					repeatOneButton.setImageResource(R.drawable.av_repeat_one);
					showToast(getString(R.string.txt_repeat_off));
				}
			}
		});
	    // Skips ahead by 10000 only when the result stays below the duration. Example: position
	    // 50000 with duration 55000 gives 60000, which is not below, so nothing moves. The updater
	    // is stopped around the seek and reposted 100 ms later.
	    forwardButton = (ImageButton)rootView.findViewById(R.id.button_forward);
	    forwardButton.setImageResource(R.drawable.av_forward);
	    forwardButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				if (musicService != null)
				{
					uiHandler.removeCallbacks(progressUpdater);
					// get current position
					int currPosition = musicService.getPosition();
					// check if seekForward time is lesser than song duration
					if (currPosition + 10000 < musicService.getDuration())
					{
						// forward song
						musicService.seekTo(currPosition + 10000);
					}
					// update timer progress again
					uiHandler.postDelayed(progressUpdater, 100);
				}				
			}
		});
	    // Steps back by 10000 only when the result stays above 0. Example: at position 8000 the
	    // result would be -2000, so the track does not move at all rather than jumping to the
	    // start.
	    rewindButton = (ImageButton)rootView.findViewById(R.id.button_rewind);
	    rewindButton.setImageResource(R.drawable.av_rewind);
	    rewindButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				if (musicService != null)
				{
					uiHandler.removeCallbacks(progressUpdater);
					// get current position
					int currPosition = musicService.getPosition();
					// check if seekBackward time is greater than 0 sec
					if (currPosition - 10000 > 0)
					{
						// rewind song
						musicService.seekTo(currPosition - 10000);
					}
					// update timer progress again
					uiHandler.postDelayed(progressUpdater, 100);
				}				
			}
		});
	    
	    //GET THE SEEKBAR OBJECT ANS SET THE SEEKBAR CHANGE LISTENER CALLBACK
	    progressSeekBar = (SeekBar)rootView.findViewById(R.id.progress_bar_seek);
	    progressSeekBar.setPadding(0,0,0,0);
	    // Updates pause while the thumb is dragged. On release the bar value is converted with
	    // MediaUtils.scalePercent against the current duration, the player seeks there, and the
	    // updater restarts.
	    progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	    {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
			{
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
    			uiHandler.removeCallbacks(progressUpdater);			
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
    			uiHandler.removeCallbacks(progressUpdater);
    			if (musicService != null)
    			{
    	            // This local shadows the field of the same name; the field totalDuration is
    	            // not changed here.
    	            int totalDuration	= musicService.getDuration();
    				int newPosition = MediaUtils.scalePercent(seekBar.getProgress(), totalDuration);
    				musicService.seekTo(newPosition);
    				uiHandler.postDelayed(progressUpdater, 100);
    			}
			}
	    });
	    
	    //GET THE TEXTVIEW OBJECTS
	    fileNameText = (TextView)rootView.findViewById(R.id.file_name_text);
	    elapsedText = (TextView)rootView.findViewById(R.id.elapsed_time);
	    durationText = (TextView)rootView.findViewById(R.id.file_duration_text);

	    //SET THE ONKEY LISTENER FOR GOING BACK TO PARENT DIRECTORY
   	    rootView.setFocusableInTouchMode(true);
   	    // The root view must be focusable and focused for its key listener to receive the back
   	    // key.
   	    rootView.requestFocus();
   	    rootView.setOnKeyListener(new View.OnKeyListener()
   	    {
	    	@Override
	        public boolean onKey(View v, int keyCode, KeyEvent event)
	    	{
	            // Only key-down events act. Back is handled in this order: leave selection mode,
	            // else stop music, else go up one folder. Each of these consumes the key.
	            if (event.getAction() == KeyEvent.ACTION_DOWN)
	            {
	                switch (keyCode)
	            	{
	                    case KeyEvent.KEYCODE_BACK:
	                    	// Any back press releases the tap lock.
	                    	isItemClickLocked = false;
	                    	
	    	        	    if (isSelectionMode)
	    	        	    {
	    	    	    		isSelectionMode = false;
	    	        	    	return true;    	        	    
	                    	} else if (isMusicActive) {
	                    		stopMusicPlayback();
	                    		return true;
	                    	} else if (!currentDir.getAbsolutePath().equalsIgnoreCase(rootPath))
	                    	{
		                        //FREE MEMORY
		                        fileList.clear();
		                        allFiles.clear();
		                        
		            	        //SET THE CURRENT FILE OBJECT
		            			currentDir = new File(parentPath);
		            			
		            			//UPDATE THE PATH TEXT
		                        pathText.setText(currentDir.getPath() + File.separator);
		        				// The spinner is shown only for folders with more than 100
		        				// entries.
		        				if (currentDir.listFiles() != null && currentDir.listFiles().length > 100)
		        				{
				    				if (loadingProgress != null)
				    				    loadingProgress.setVisibility(View.VISIBLE);
		        				}
		            	        //SWITCH TO PARENT DIRECTORY
		        				restoreScrollPosition = true;
		            			// restoreScrollPosition was set just above, so this load pops the
		            			// row saved when the child folder was entered.
		            			loadFiles(currentDir);
		        				return true;
	                    	}
	                    	// Reached only at rootPath with nothing else to undo. The saved rows
	                    	// are dropped so a later descent starts from an empty stack, and
	                    	// returning false lets the activity handle back.
	                    	scrollPositions.clear(); //AVOID COMBINING CHILD AND PARENT SCROLL POSITION
	            	}
	            }
	            return false;
	        }
	    });

    	return rootView;
    }
    
    // Switches the running service to the tapped track: finds the first audioFiles entry with
    // selectedFile's name, resets the bar and calls playIndex. The caller has already checked that
    // musicService exists and is prepared.
    public void playSelectedTrack()
    {
	    //GET THE INDEX AND THE DATA TYPE NAMES
	    if (audioFiles != null && audioFiles.size() > 0)
	    {
	    	for (int i = 0; i < audioFiles.size(); i++)
	    	{
	    		if (selectedFile.getName().equals(((File)audioFiles.get(i)).getName()))
	    		{
	    			currentTrackIndex = i;
	    			break;
	    		}
	    	}
	    }
		
		//SET PAUSE ICON
		playPauseButton.setImageResource(R.drawable.av_pause);
	
	    //STOP PROGRESSBAR PROGRESSING IN ANOTHER THREAD
		uiHandler.removeCallbacks(progressUpdater);
			
		//SLIDE PROGRESSBAR AND SHOW ZERO
		progressSeekBar.setProgress(0);
		progressSeekBar.setMax(100);				
		    		
		//PLAY SELECTED FILE
		musicService.playIndex(currentTrackIndex);
    }

    // Cancels copyTask, multiCopyTask and deleteTask if set. When music is active it then stops
    // the updater, releases the player, and stops and unbinds the service. The receiver is
    // unregistered last, before the superclass call.
    @Override
    public void onDestroy()
    {
		//CANCEL TASKS AND SERVICE
		if (copyTask != null)
		{
			copyTask.cancel(true);
		}
		if (multiCopyTask != null)
		{
			multiCopyTask.cancel(true);
		}
		if (deleteTask != null)
		{
			deleteTask.cancel(true);
		}
		if (isMusicActive && musicService != null)
		{
			//STOP PROGRESSBAR UPDATER
			uiHandler.removeCallbacks(progressUpdater);
	        
			//CHANGE THE IMAGE SOURCE TO PLAY IMAGE
			playPauseButton.setImageResource(R.drawable.av_play);
			
			//RELEASE THE PLAYER AND STOP THE SERVICE
			musicService.releasePlayer();
			// A fresh intent naming the same service class and package is built for stopService.
			serviceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceSdCard.class);
	    	serviceIntent.setPackage(getActivity().getPackageName());
			getActivity().getApplicationContext().stopService(serviceIntent);
			
			//UNBIND THE SERVICE
			if (isServiceBound && serviceConnection != null)
			{
				getActivity().getApplicationContext().unbindService(serviceConnection);
				isServiceBound = false;
				serviceConnection = null;
			}
			serviceIntent = null;
		}
		// Cleared whether or not music was running.
		isMusicActive = false;

        //UNREGISTER BROADCAST RECEIVER
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(playbackReceiver);
    	super.onDestroy();
    }
    //FUNCTIONS FOR SETTING UP FILE LIST, FOLDER LOADING, FRAGMENT DIALOGS AND COPY TASKS
    public void setupFileList()
    {
    	//SET THE EMPTY VIEW AND GET THE LIST VIEW AND SET THE CLICK LISTENER FOR THE FILE LIST
        listView = (ListView)rootView.findViewById(R.id.fileListView);
        // Builds the list interactions: a tap on a folder opens it, a tap on a file is routed by
        // type and openAppPref, and a long press enters a multi-choice action mode for copy, move,
        // delete and rename of several entries.
        TextView emptyText = (TextView)rootView.findViewById(R.id.empty);
        listView.setEmptyView(emptyText);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView parent, View view, int position, long id)
    		{
    			// Taps are ignored while audio is starting; see isItemClickLocked.
    			if (isItemClickLocked) return;
				
				//GETTING THE FILE OBJECT AND LOAD FILES IF DIRECTORY
				selectedFile = (File)fileAdapter.getItem(position);
    			// Folders are opened in place; everything else takes the file path below.
    			if (selectedFile.isDirectory())
    			{
        			// While music plays, a folder tap only stops playback and shows a notice; the
        			// folder is not opened.
        			if (isMusicActive)
        			{
        				stopMusicPlayback();
        				showToast(getString(R.string.txt_music_proj));
        				return;
        			}

        			//SAVE THE POSITION OF THE LIST VIEW
        			scrollPositions.push(listView.getFirstVisiblePosition());
					// Taps are disabled during the load; loadFiles enables the list again.
					listView.setEnabled(false);
        			
                    //FREE MEMORY
                    fileList.clear();
                    allFiles.clear();
                    
        	        //SET THE CURRENT FILE OBJECT
        			currentDir = new File(selectedFile.getAbsolutePath());
        			
        			//UPDATE THE PATH TEXT
                    pathText.setText(currentDir.getPath() + File.separator);
    				if (currentDir.listFiles() != null && currentDir.listFiles().length > 100)
    				{
	    				if (loadingProgress != null)
	    				    loadingProgress.setVisibility(View.VISIBLE);
    				}
    				// A forward move always starts at the top of the new folder.
    				restoreScrollPosition = false;
        			loadFiles(currentDir);
        		} else if (!selectedFile.isDirectory())
        		{
        			// A plain tap starts a single-file flow, so the multi flags are cleared.
        			isCopySelection = false;
        			isMoveSelection = false;
        			
	        	    // With music playing, another audio file switches tracks inside the service
	        	    // and skips the dialog; anything else stops playback first, and images and
	        	    // remuxable files then get the Open row.
	        	    if (isMusicActive)
	        	    {
	        	    	if (MediaUtils.isAudioFile(selectedFile.getName()))
	        	    	{
		        	    	// A tap before the service is prepared is dropped.
		        	    	if (musicService == null || !musicService.isPrepared())
		        	    		return;
			        		playSelectedTrack();
			        		return;
	        	    	} else if (MediaUtils.isImageFile(selectedFile.getName()) || MediaUtils.isRemuxableFile(selectedFile.getName())) {
	                		stopMusicPlayback();
    		        	    isMediaFile = true;
	        	    	} else {
	        	    		stopMusicPlayback();
    		        	    isMediaFile = false;
	        	    	}
	        	    } else {
	    	        	// With openAppPref "1", audio, image and remuxable files get the Open row
	    	        	// and video does not; other files never do. Example: a video with
	    	        	// openAppPref "1" sets isMediaFile false, and the dialog shows without
	    	        	// Open.
	    	        	if ((MediaUtils.isAudioFile(selectedFile.getName())))
	    	        	{
    		        	    // openAppPref is set to "1" in onCreateView and onResume. With 1,
    		        	    // media is handled inside the app. With 0, the file opens at once:
    		        	    // message 32, or 16 for video. Any other value does nothing.
    		        	    if (Integer.parseInt(openAppPref) != 1) //NOT SHOW AUDIO 
    		        	    {
    		        	    	//OPEN THE FILE DIRECTLY WHEN SETTING IS EXTERNAL MEDIA PLAY
    		        	    	if (Integer.parseInt(openAppPref) == 0)
    		        	    	{
    			        	        if (messageHandler != null)
    			        	        {
    			            			Message message = messageHandler.obtainMessage(32);
    			            			messageHandler.sendMessage(message);
    			        	        }
    		        	    	}
    		        	    	return;
    		        	    } else { //INTERNAL MEDIA PLAY
	        	    	    	isMediaFile = true;
    		        	    }
	    	        	} else if ((MediaUtils.isImageFile(selectedFile.getName())) || (MediaUtils.isRemuxableFile(selectedFile.getName()))) {
    		        	    if (Integer.parseInt(openAppPref) != 1) //NOT SHOW PHOTO
    		        	    {
    		        	    	//OPEN THE FILE DIRECTLY WHEN SETTING IS EXTERNAL MEDIA PLAY
    		        	    	if (Integer.parseInt(openAppPref) == 0)
    		        	    	{
    			        	        if (messageHandler != null)
    			        	        {
    			            			Message message = messageHandler.obtainMessage(32);
    			            			messageHandler.sendMessage(message);
    			        	        }
    		        	    	}
    		        	    	return;
    		        	    } else { //INTERNAL MEDIA PLAY
    		        	    	isMediaFile = true;
    		        	    }
	    	        	} else if (MediaUtils.isVideoFile(selectedFile.getName())) {
    		        	    if (Integer.parseInt(openAppPref) != 1) //NOT SHOW VIDEO
    		        	    {
    		        	    	//OPEN WITH AN EXTERNAL APP WHEN SETTING IS EXTERNAL MEDIA PLAY
    		        	    	if (Integer.parseInt(openAppPref) == 0)
    		        	    	{
    			        	        if (messageHandler != null)
    			        	        {
    			            			Message message = messageHandler.obtainMessage(16);
    			            			messageHandler.sendMessage(message);
    			        	        }
    		        	    	}
    		        	    	return;
    		        	    } else { //INTERNAL MEDIA PLAY	        	    	
		        	    	    isMediaFile = false;
    		        	    }
				        } else isMediaFile = false;
	        	    }
	        	    
	        	    //OPEN SELECTION DIALOG
	        	    selectionDialog = SelectionDialog.newInstance();
	        	    // SelectionDialog reads selectedFile and isMediaFile when its view is created,
	        	    // so both are set above.
	        	    selectionDialog.show(getActivity().getSupportFragmentManager(), "SelectionDialogSdCard");
        		}
    		}
    	});
        isSelectionMode = false;
		// CHOICE_MODE_MULTIPLE_MODAL starts the action mode on a long press and keeps the checked
		// rows in the list view itself.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
	    listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
	    {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
			{
		        // The title shows the current checked count.
		        mode.setTitle(listView.getCheckedItemCount() + " " + getString(R.string.txt_selected));
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				if (MediaUtils.supportsDescriptionLookup())
					getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.color_app_primary_dark));
				MenuInflater inflator = mode.getMenuInflater();
		        inflator.inflate(R.menu.context_menu_for_selection, menu);
		        // When MediaUtils.supportsDescriptionLookup() is false, move, delete and rename
		        // are hidden and the remaining items of the selection menu stay.
		        if (!MediaUtils.supportsDescriptionLookup())
		        {
			        MenuItem moveItem = menu.findItem(R.id.ctx_menu_selection_move_action);
			        MenuItem deleteItem = menu.findItem(R.id.ctx_menu_selection_delete_action);
			        MenuItem renameItem = menu.findItem(R.id.ctx_menu_selection_rename_action);
			        moveItem.setVisible(false);
			        deleteItem.setVisible(false);
			        renameItem.setVisible(false);			        	
		        }
		        // Entering the mode clears the single-file copy and move flags and stops any
		        // music.
		        isSelectionMode = true;
		        isCopySelection = false;
		        isMoveSelection = false;	        
		        if (isMusicActive)
		        {
		        	stopMusicPlayback();
		        }
		        return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				// Returning false tells the framework the menu was not changed.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				switch (item.getItemId())
				{
					// Toggles the whole list: if any row is unchecked, every row becomes checked;
					// if all are checked, all become unchecked. Example: 3 rows with 2 checked get
					// the third checked.
					case R.id.ctx_menu_selection_all_action:
						//CHECK ALL UNLESS EVERY ITEM IS ALREADY CHECKED
						int all = 1;
				        for (int i = fileAdapter.getCount() - 1; i >= 0; i--)
				        {
				        	if (!listView.isItemChecked(i))
				        	{
				        		all = 0;
				        		break;
				        	}
				        }
				        if (all == 0)
				        {
				        	for (int i = fileAdapter.getCount() - 1; i >= 0; i--)
				        	{
				        		listView.setItemChecked(i, true);
				        	}
				        } else if (all == 1)
				        {
				        	for (int i = fileAdapter.getCount() - 1; i >= 0; i--)
				        	{
				        		listView.setItemChecked(i, false);
				        	}
				        }
						return true;
					// Rows are scanned from last to first, so copyFiles holds the checked entries
					// in reverse list order. The mode is finished before the destination chooser
					// opens.
					case R.id.ctx_menu_selection_copy_action:
				        if (copyFiles != null)
				        {
				        	copyFiles.clear();
				        	copyFiles = null;
				        }
				        copyFiles = new ArrayList();
				        for (int i = fileAdapter.getCount() - 1; i >= 0; i--)
				        {
				        	if (listView.isItemChecked(i))
				        	{
				        		copyFiles.add((File)fileAdapter.getItem(i));
				        	}
				        }
						mode.finish();
						isSelectionMode = false;
						chooseMultiCopyDestination();
						return true;
					// deleteFiles gets the checked entries in reverse list order. When
					// MediaUtils.isApi30OrLater() is false, permission for their folder is checked
					// first, and any result other than 1 leaves pendingAction 4 to be replayed
					// after the grant.
					case R.id.ctx_menu_selection_delete_action:
				        if (deleteFiles != null)
				        {
				        	deleteFiles.clear();
				        	deleteFiles = null;
				        }
				        deleteFiles = new ArrayList();
				        for (int i = fileAdapter.getCount() - 1; i >= 0; i--)
				        {
				        	if (listView.isItemChecked(i))
				        	{
				        		deleteFiles.add((File)fileAdapter.getItem(i));
				        	}
				        }
						mode.finish();
						isSelectionMode = false;		
						if (!MediaUtils.isApi30OrLater()) //REQUIRES WRITE PERMISSION TO USE SAF
						{
							//SET THE PENDING ACTION IN ORDER TO REUSE THIS CODE
							pendingAction = 4;
							
							//CHECK THE ACCESS PERMISSION
							if (checkWritePermission(((File)deleteFiles.get(0)).getParentFile(), MyApplication.getSavedUri(getActivity().getApplicationContext()), getActivity().getApplicationContext()) != 1)
							{
								return true;
							}
						}
						// Opens the confirm dialog; the deletion itself starts only from its OK
						// button.
						confirmDelete();
						return true;
					// Moves collect into clipboardFiles, which the move path copies into copyFiles
					// at the destination step.
					case R.id.ctx_menu_selection_move_action:
				        if (clipboardFiles != null)
				        {
				        	clipboardFiles.clear();
				        	clipboardFiles = null;
				        }
				        clipboardFiles = new ArrayList();
				        for (int i = fileAdapter.getCount() - 1; i >= 0; i--)
				        {
				        	if (listView.isItemChecked(i))
				        	{
				        		clipboardFiles.add((File)fileAdapter.getItem(i));
				        	}
				        }
						mode.finish();
						isSelectionMode = false;
						chooseMoveDestination();
						return true;
					// Rename takes exactly one entry. With more than one checked it shows an error
					// and with none it does nothing more; in both cases control falls through to
					// the finish below.
					case R.id.ctx_menu_selection_rename_action:
						if (listView.getCheckedItemCount() > 1)
						{
							showToast(getString(R.string.txt_rename_error_message));
						} else if (listView.getCheckedItemCount() == 1) {
					        for (int i = fileAdapter.getCount() - 1; i >= 0; i--)
					        {
					        	if (listView.isItemChecked(i))
					        	{
					        		selectedFile = (File)fileAdapter.getItem(i);
					        		break;
					        	}
					        }
							mode.finish();
							isSelectionMode = false;
							
							//CHECK PROPERTIES AND DEPENDING ON API VERSION
							if (!MediaUtils.isApi30OrLater()) //REQUIRES WRITE PERMISSION
							{
								//SET THE PENDING ACTION AND CHECK PERMISSION
								pendingAction = 8;
								// On 1 the rename dialog is requested at once; otherwise
								// pendingAction 8 waits for the grant.
								if (checkWritePermission(selectedFile.getParentFile(), MyApplication.getSavedUri(getActivity().getApplicationContext()), getActivity().getApplicationContext()) == 1)
								{
						    		if (messageHandler != null)
									{
										Message message = messageHandler.obtainMessage(8);
										messageHandler.sendMessage(message);
									}
								}
					    	} else {
					    		if (messageHandler != null)
								{
									Message message = messageHandler.obtainMessage(8);
									messageHandler.sendMessage(message);
								}
					    	}
							return true;
						}
						mode.finish();
						isSelectionMode = false;
						return true;
					default:
						return false;
				}
			}

			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
				if (MediaUtils.supportsDescriptionLookup())
					getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.color_app_primary_dark));
				isSelectionMode = false;
			}
	    });
    }
    // Lists the folder on the calling thread: clears the four lists, splits entries into folders
    // and files, drops hidden ones unless shown, sorts each list by lower-cased name, appends
    // files after folders, records the parent path and hands the result to the adapter. Example:
    // entries Zed (folder), alpha.txt and Beta (folder) become Beta, Zed, alpha.txt.
    public void loadFiles(File file)
    {
        //FREE MEMORY
        fileList.clear();
        allFiles.clear();
        audioFiles.clear();
        photoFiles.clear();

        //INSPECT DIRECTORY(DOES NOT ASK FOR PERMISSION)
        //hidden entries are added only when show all files -> on
        File [] files = file.listFiles();
		// Any exception during the scan ends it; whatever was gathered so far is still sorted and
		// shown.
		try {
			// listFiles returns null for a folder it cannot read, which leaves every list empty
			// and the empty view showing.
			if (files != null) //SKIP UNREADABLE DIRECTORY
			{
				for (File f : files)
				{
					if (f.isDirectory())
			        {
			            // Directories go straight to fileList; files go to allFiles and, by name,
			            // into audioFiles and photoFiles.
			            if (isShowHiddenFiles)
			            {
			            	fileList.add(f);
			            } else if (!isShowHiddenFiles && !f.isHidden()) {
			            	fileList.add(f);	            	
			            }
			        } else if (f.isFile()) {
			            if (isShowHiddenFiles)
			            {
			            	allFiles.add(f);
		            		if (MediaUtils.isAudioFile(f.getName()))
		            		{
		            			audioFiles.add(f);
		            		}
		            		if (MediaUtils.isImageFile(f.getName()))
		            		{
		            			photoFiles.add(f);
		            		}
			            } else if (!isShowHiddenFiles && !f.isHidden()) {
			            	allFiles.add(f);
		            		if (MediaUtils.isAudioFile(f.getName()))
		            		{
		            			audioFiles.add(f);
		            		}
		            		if (MediaUtils.isImageFile(f.getName()))
		            		{
		            			photoFiles.add(f);
		            		}
			            }
			        }
				}
			}
		} catch (Exception e) {
			//IGNORE
		}

		//SORT THE LIST
		if (fileList != null && fileList.size() >= 2)
			Collections.sort(fileList, new FileNameComparator());
		// Lists with fewer than two entries need no sort.
		if (allFiles != null && allFiles.size() >= 2)
			Collections.sort(allFiles, new FileNameComparator());
		if (audioFiles != null && audioFiles.size() >= 2)
			Collections.sort(audioFiles, new FileNameComparator());
		if (photoFiles != null && photoFiles.size() >= 2)
			Collections.sort(photoFiles, new FileNameComparator());
				
        //ADD EVERYTHING ALL FILE LIST
		fileList.addAll(allFiles);
		
        //SET THE PARENT DIRECTORY IF CURRENT DIRECTORY IS NOT ROOT
        if (!file.getAbsolutePath().equalsIgnoreCase(rootPath))
            parentPath = file.getParent();
        
	    //HIDE PROGRESS BAR AND SHOW THE LIST
        if (loadingProgress != null)
        	loadingProgress.setVisibility(View.INVISIBLE);
        listView.setEnabled(true);
        
        //REFRESH COMPLETE
    	fileAdapter.setFiles(fileList);
		// setFiles just above points getView at fileList; the notify redraws the rows.
		fileAdapter.notifyDataSetChanged();
        
        //RESTORE LAST SCROLL POSITION
        if (restoreScrollPosition)
        {
	        if (!scrollPositions.isEmpty())
	        {
	        	listView.setSelection((Integer)scrollPositions.pop());
	        } else {
	        	listView.setSelection(0);
	        }
	        restoreScrollPosition = false;
        } else {
        	// Forward loads, refreshes and reloads start at the top.
        	listView.setSelection(0);
        }
    }
    // Message 32768 and the copy and move choosers arrive here. It closes the drive chooser,
    // records storageType (1 for the internal choice, 2 otherwise), and opens FileBrowserDialog
    // targeted at this fragment with request code 0; the third argument is false only for a move.
    public void showFolderDialog(boolean isInternalMemory)
    {
    	//CLOSE DRIVE SELECTION DIALOG
    	if (driveDialog != null)
    	{
    		driveDialog.dismiss();
    		driveDialog = null;
    	}
    	
    	//SET THE STORAGE TYPE AND SHOW FRAGMENT DIALOG
    	if (isInternalMemory)
    	{
    		storageType = 1;
    	} else if (!isInternalMemory) {
    		storageType = 2;
    	}
    	if (isMoveSelection)
    	{
        	folderDialog = FileBrowserDialog.newInstance("", 0l, false, isInternalMemory);
        	folderDialog.setTargetFragment(this, 0);
        	folderDialog.show(getActivity().getSupportFragmentManager(), "Folder_Selection_Dialog");
    	} else if (!isMoveSelection) {
        	folderDialog = FileBrowserDialog.newInstance("", 0l, true, isInternalMemory);
        	folderDialog.setTargetFragment(this, 0);
        	folderDialog.show(getActivity().getSupportFragmentManager(), "Folder_Selection_Dialog");
    	}
    }
    // Opens the guide that leads to the tree picker; message 32770 and a non-root pick in
    // onActivityResult arrive here.
    public void showSafGuide()
    {
    	//OPEN GUIDE DIALOG FOR DOCUMENT TREE ACCESS
        guideDialog = new GuideDialog();
        guideDialog.show(getActivity().getSupportFragmentManager(), "GuideDialogOfSAFSdCard");
    }
    // Same listing as loadFiles for currentDir, but it returns at once while
    // MyApplication.isUsbReady() is true, leaves parentPath alone and always scrolls to the top.
    // onViewCreated uses it for the first listing.
    public void refreshFileList()
    {
    	if (MyApplication.isUsbReady()) return;

        //FREE MEMORY
        fileList.clear();
        allFiles.clear();
        audioFiles.clear();
        photoFiles.clear();

        //INSPECT DIRECTORY IF NULL(DOES NOT ASK FOR PERMISSION)
        if (currentDir != null && currentDir.listFiles() != null)
        {
			if (currentDir.listFiles() != null && currentDir.listFiles().length > 100)
			{
			    if (loadingProgress != null) 	
	    	    	loadingProgress.setVisibility(View.VISIBLE);
			}
			// Set to false, so the scroll restore below always ends at row 0.
			restoreScrollPosition = false;
			
	        //INSPECT DIRECTORY(DOES NOT ASK FOR PERMISSION)
	        //hidden entries are added only when show all files -> on
	        File [] files = currentDir.listFiles();
			try {
				if (files != null) //SKIP UNREADABLE DIRECTORY
				{
					for (File f : files)
			        {
			            if (f.isDirectory())
			            {
			            	if (isShowHiddenFiles)
				            {
				            	fileList.add(f);
				            	
				            } else if (!isShowHiddenFiles && !f.isHidden()) {
				            	fileList.add(f);
				            }
			            } else if (f.isFile()) {
			            	if (isShowHiddenFiles)
				            {
			            		allFiles.add(f);
			            		if (MediaUtils.isAudioFile(f.getName()))
			            		{
			            			audioFiles.add(f);
			            		}
			            		if (MediaUtils.isImageFile(f.getName()))
			            		{
			            			photoFiles.add(f);
			            		}
				            } else if (!isShowHiddenFiles && !f.isHidden()) {
				            	allFiles.add(f);
			            		if (MediaUtils.isAudioFile(f.getName()))
			            		{
			            			audioFiles.add(f);
			            		}
			            		if (MediaUtils.isImageFile(f.getName()))
			            		{
			            			photoFiles.add(f);
			            		}
				            }
			            }
			        }
				}
			} catch (Exception e) {
				//IGNORE
			}

			//SORT THE LIST
			if (fileList != null && fileList.size() >= 2)
				Collections.sort(fileList, new FileNameComparator());
			if (allFiles != null && allFiles.size() >= 2)
				Collections.sort(allFiles, new FileNameComparator());
			if (audioFiles != null && audioFiles.size() >= 2)
				Collections.sort(audioFiles, new FileNameComparator());
			if (photoFiles != null && photoFiles.size() >= 2)
				Collections.sort(photoFiles, new FileNameComparator());
		    
	        //ADD EVERYTHING ALL FILE LIST
			fileList.addAll(allFiles);
		}

	    //HIDE PROGRESS BAR AND SHOW THE LIST
        if (loadingProgress != null)
        	loadingProgress.setVisibility(View.INVISIBLE);
        listView.setEnabled(true);
        
        //REFRESH COMPLETE
    	fileAdapter.setFiles(fileList);
		fileAdapter.notifyDataSetChanged();
        
        //RESTORE LAST SCROLL POSITION
        if (restoreScrollPosition)
        {
	        if (!scrollPositions.isEmpty())
	        {
	        	listView.setSelection((Integer)scrollPositions.pop());
	        } else {
	        	listView.setSelection(0);
	        }
	        restoreScrollPosition = false;
        } else {
        	listView.setSelection(0);
        }
    }
    // Collects the absolute paths of photoFiles, finds selectedFile's index by name and starts the
    // viewer activity by its action. photoPosition keeps its previous value if no name matches.
    public void openPhotoViewer()
    {
    	if (photoFiles == null) return;
   
	    photoPaths.clear();
	    
	    //GET THE INDEX AND PATH
	    if (photoFiles != null && photoFiles.size() > 0)
	    {
	    	for (int i = 0; i < photoFiles.size(); i++)
	    	{
	    		if (selectedFile.getName().equals(((File)photoFiles.get(i)).getName()))
	    		{
	    			photoPosition = i;
	    		}
	    		photoPaths.add(((File)photoFiles.get(i)).getAbsolutePath());
	    	}
	    }
	    
	    //OPEN PHOTOVIEWER ACTIVITY AND PASS THE POSITION, REMOVABLE AND ARRAYLIST
	    Intent intent = new Intent("com.caldeto.showimage.PhotoViewerTrialActivity");
	    // setPackage keeps the implicit intent inside this app.
	    intent.setPackage(getActivity().getPackageName());
	    intent.putExtra("strIsUsbDevice", 0);
	    intent.putExtra("strIsMediaStore", 0);
	    intent.putExtra("strSelectedPhotoPosition", photoPosition);
	    intent.putStringArrayListExtra("strAllPhotoFileNamesArray", photoPaths);
	    startActivity(intent);
    }
	// Shows the free space reported by MediaUtils.getAppStorageAvailable() as the action-bar
	// subtitle, on the UI thread. The host must be an AppCompatActivity with a support action bar.
	public void updateTitle()
	{
        final Activity activity = getActivity();
        if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
		            ((AppCompatActivity)activity).getSupportActionBar().setSubtitle("(Free " + MediaUtils.getAppStorageAvailable() + ")");
				}
			});
		}
	}
    @Override
    public void onPause()
    {    	
    	super.onPause();
    }
    // Rereads the hidden-entries preference and resets openAppPref each time the fragment resumes;
    // the list itself is not reloaded here. The photo-viewer flag set by openSelectedFile is
    // cleared on return.
    @Override
	public void onResume()
    {  
    	if (prefs == null)
    	{
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    	}
		isListLoading = false;
		isShowHiddenFiles = prefs.getBoolean("thirdCheckBoxPref", false);
		openAppPref = "1";
    	if (MyApplication.isPhotoViewerOpen())
    	{
    		MyApplication.setPhotoViewerOpen(false);
    	}	
    	super.onResume();
    }
    @Override
	public void onStart()
    {
    	super.onStart();
    }
    @Override
	public void onStop()
    {
    	super.onStop();
    }
    // The first listing runs once the view exists, so listView and fileAdapter are ready.
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    	refreshFileList();
    }
	// Receives the folder chosen in FileBrowserDialog. Single copies go to startCopy, multi-copies
	// to the progress dialog, and moves to the progress dialog with isMoveMode set, each after a
	// permission check where the branch needs one. pendingAction is set before each check so that
	// a grant can replay the step.
	@Override
	public void onPathSelected(String path)
	{
		if (folderDialog != null)
		{
			folderDialog.dismiss();
			folderDialog = null;
		}

		targetFolderPath = path;
		
		// The comparison ignores case. Copying or moving into the folder on screen, or into a
		// folder being copied or moved, is refused.
		if (currentDir.getAbsolutePath().equalsIgnoreCase(targetFolderPath) || isInsideSelection(targetFolderPath)) {
			SameFolderErrorDialog errorDialog = new SameFolderErrorDialog();
			errorDialog.show(getActivity().getSupportFragmentManager(), "Same Folder Error");
		} else if (!isMoveSelection) {
			// There is no permission check on this branch; the copy starts at once.
			if (storageType == 1 || !MediaUtils.supportsDescriptionLookup()) //INTERNAL OR NO DOCUMENT TREE SUPPORT
			{
				if (!isCopySelection)
				{
					startCopy();
				} else if (isCopySelection) {
					isMoveMode = false;
					showMultiCopyProgress();
				}
			} else if (storageType == 2) { //EXTERNAL WITH DOCUMENT TREE SUPPORT
				//CHECK THE ACCESS PERMISSION
				pendingAction = 1;
				// Only 1 starts the copy; otherwise the step waits in pendingAction 1.
				if (checkWritePermission(new File(targetFolderPath), MyApplication.getSavedUri(getActivity().getApplicationContext()), getActivity().getApplicationContext()) == 1)
				{
					if (!isCopySelection)
					{
						startCopy();
					} else if (isCopySelection) {
						isMoveMode = false;
						showMultiCopyProgress();
					}
				}
			} else return;
		} else if (isMoveSelection) {
			File destinationFile = new File(targetFolderPath);
        	// Unlike the copy branch above, both move branches require checkWritePermission to
        	// return 1 before anything starts.
        	if (storageType == 1 || !MediaUtils.supportsDescriptionLookup()) //INTERNAL OR NO DOCUMENT TREE SUPPORT
			{
        		pendingAction = 2;
    			if (checkWritePermission(destinationFile, MyApplication.getSavedUri(getActivity().getApplicationContext()), getActivity().getApplicationContext()) == 1)
				{
	        		if (copyFiles != null)
	    	        {
	    	        	copyFiles.clear();
	    	        	copyFiles = null;
	    	        }
	    	        // MultiCopyTask reads copyFiles, so the move sources are copied into it while
	    	        // clipboardFiles is kept for the delete that follows.
	    	        copyFiles = new ArrayList(clipboardFiles);
	            	isMoveMode = true;
				    showMultiCopyProgress();
    			}
			} else if (storageType == 2) { //EXTERNAL WITH DOCUMENT TREE SUPPORT
				pendingAction = 2;
    			if (checkWritePermission(destinationFile, MyApplication.getSavedUri(getActivity().getApplicationContext()), getActivity().getApplicationContext()) == 1) //REQUIRES WRITE PERMISSION
				{
	        		if (copyFiles != null)
	    	        {
	    	        	copyFiles.clear();
	    	        	copyFiles = null;
	    	        }
	    	        copyFiles = new ArrayList(clipboardFiles);
	            	isMoveMode = true;
				    showMultiCopyProgress();
    			}
			} else return;
		}
	}
	// True when the destination is, or lies inside, a folder to copy or move.
	private boolean isInsideSelection(String path)
	{
		return MediaUtils.isInsideAny(isMoveSelection ? clipboardFiles : isCopySelection ? copyFiles : null, path);
	}
    public void showNewFolderDialog()
    {
    	//SHOW FILE NEWFOLDER DIALOG
        newFolderDialog = NewFolderDialog.newInstance();
        // Message 16384 from this dialog's confirm button closes it again through
        // reloadCurrentDir.
        newFolderDialog.show(getActivity().getSupportFragmentManager(), "NewFolderDialogSdCard");      
    }
    // Message 4096 and a finished move arrive here. It closes the confirm dialog by its tag, shows
    // the spinner and runs DeleteTask on deleteFiles with currentDir as the argument; currentDir
    // comes back as the result when every entry is gone.
    public void startDeleting()
    {
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("Confirm File Deletion SdCard");
        if (prev != null)
        {
            DialogFragment confirmDialog = (DialogFragment)prev;
            confirmDialog.dismiss();
        }
        
	    if (loadingProgress != null)
	    	loadingProgress.setVisibility(View.VISIBLE);    	
		deleteTask = new DeleteTask(messageHandler, getActivity());
		deleteTask.execute(currentDir);
    }
    // Cancels the single-file task that matches storageType and drops its reference.
    public void cancelFileCopy()
    {
		if (storageType == 1) //INTERNAL STORAGE
		{
			if (copyTask != null)
			{
				copyTask.cancel(true);
				copyTask = null;
			}
		} else if (storageType == 2) { //EXTERNAL STORAGE
			if (copyDocTask != null)
			{
				copyDocTask.cancel(true);
				copyDocTask = null;
			}
		}
    }
    // Cancels the running multi-copy and drops its reference.
    public void cancelMultiCopy()
    {
    	if (multiCopyTask != null)
		{
    		multiCopyTask.cancel(true);
			multiCopyTask = null;
		}
    }
    // Message 1 lands here for a single-file copy of selectedFile. Both multi flags are cleared;
    // the user then picks a drive when MyApplication.isOtgEnabled() and
    // MediaUtils.supportsDescriptionLookup() are both true, otherwise the internal folder dialog
    // opens at once.
    public void chooseCopyDestination()
    {
    	//DROP THE SELECTION DIALOG
    	if (selectionDialog != null)
    	{
	    	selectionDialog.dismiss();
	    	selectionDialog = null;
    	}
    	
        isCopySelection = false;
        isMoveSelection = false;

    	if (MyApplication.isOtgEnabled() && MediaUtils.supportsDescriptionLookup())
    	{
    		//OPEN SELECTION DIALOG
    		driveDialog = DriveSelectionDialog.newInstance();
    		driveDialog.show(getActivity().getSupportFragmentManager(), "DriveSelectionDialogSdCard");
    	} else {
    		showFolderDialog(true);
    	}
    }
	// Showing the dialog is what starts the copy: its onViewCreated creates and runs
	// MultiCopyTask, which reads copyFiles, targetFolderPath, storageType and isMoveMode as they
	// are at that moment.
	public void showMultiCopyProgress()
	{
		//DISPLAY PROGRESS DIALOG
        multiCopyProgressDialog = MultiCopyProgressDialog.newInstance();
        multiCopyProgressDialog.show(getActivity().getSupportFragmentManager(), "Progress MultiCopyTask");
	}
    // Refuses a file whose length is at least the free space and shows FileDownloadErrorDialog;
    // otherwise it prepares the destination, sets the progress maximum and shows the progress
    // dialog, which starts the task. Example: a 5,000,000-byte file with 5,000,000 bytes free is
    // refused, since equal counts as too large.
    public void startCopy()
    {
		if (storageType == 1 || !MediaUtils.supportsDescriptionLookup()) //INTERNAL OR NO DOCUMENT TREE SUPPORT
		{
			// On this branch the free space comes from the primary external storage directory, not
			// from the destination folder.
			freeSpaceBytes = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath()).getAvailableBytes();
			if (selectedFile.length() >= freeSpaceBytes)
			{
				FileDownloadErrorDialog downloadDialog = new FileDownloadErrorDialog();
				downloadDialog.show(getActivity().getSupportFragmentManager(), "File Download Error SdCard");
				return;
			}

			//CREATE THE DESTINATION DIRECTORY AND FILE IF THEY DON'T EXIST
	        File destDir = new File(targetFolderPath);
			if (!destDir.exists())
			{
				destDir.mkdirs();
			}
			copyDestFile = new File (targetFolderPath + File.separator + selectedFile.getName());
			try {
				// An existing file is left as it is. A failure here is ignored, and the task's
				// FileOutputStream creates or truncates the file itself.
				copyDestFile.createNewFile();
			} catch (IOException e) {}

	        //COMPUTE MAX STEPS TO DO
		    copyMax = (int)(selectedFile.length()/100);

	        //DISPLAY PROGRESS DIALOG
	        copyProgressDialog = CopyProgressDialog.newInstance();
	        copyProgressDialog.show(getActivity().getSupportFragmentManager(), "Progress CopyTask");
		} else if (storageType == 2) { //EXTERNAL WITH DOCUMENT TREE SUPPORT
			//COMPUTE FREE SPACE
			String rootDir = MyApplication.getCurrentPath();
			// On this branch the free space is measured on MyApplication.getCurrentPath().
			freeSpaceBytes = new StatFs(rootDir).getAvailableBytes();
			if (selectedFile.length() >= freeSpaceBytes)
			{
				FileDownloadErrorDialog downloadDialog = new FileDownloadErrorDialog();
				downloadDialog.show(getActivity().getSupportFragmentManager(), "File Download Error SdCard");
				return;
			}

			//CREATE THE DESTINATION DOCUMENT
			copyDestinationFile = new File (targetFolderPath + File.separator + selectedFile.getName());
			// The document is created under the saved tree URI; CopyDocTask opens it for writing.
			documentFile = DocumentPaths.createFileAt(copyDestinationFile, MyApplication.getSavedUri(getActivity().getApplicationContext()), getActivity().getApplicationContext());

	        //COMPUTE MAX STEPS TO DO
		    docCopyMax = (int)(selectedFile.length()/100);

	        //DISPLAY PROGRESS DIALOG
	        docCopyProgressDialog = DocCopyProgressDialog.newInstance();
	        docCopyProgressDialog.show(getActivity().getSupportFragmentManager(), "Progress CopyTaskDoc");
		}
    }
    // Message 4 and the action mode's delete item arrive here. isMoveMode is cleared so
    // onDeleteFinished reports a delete, not a move, and the dialog reads deleteFiles, which the
    // caller has filled.
    public void confirmDelete()
    {
    	//DROP THE SELECTION DIALOG
    	if (selectionDialog != null)
    	{
	    	selectionDialog.dismiss();
	    	selectionDialog = null;
    	}
    	isMoveMode = false;
    	
        //SHOW DELETE CONFIRMATION DIALOG
    	DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog();
        confirmDialog.show(getActivity().getSupportFragmentManager(), "Confirm File Deletion SdCard");
    }
    // Message 32 lands here. Audio locks list taps and starts in-app playback, images open the
    // photo viewer, and remuxable files open the video player activity with a file URI; other
    // types do nothing.
    public void openSelectedFile()
    {
    	//DROP THE SELECTION DIALOG
    	if (selectionDialog != null)
    	{
	    	selectionDialog.dismiss();
	    	selectionDialog = null;
    	}
    	
    	if (MediaUtils.isAudioFile(selectedFile.getName()))
    	{
    		isMusicActive = true;
			isItemClickLocked = true;
    		startMusicPlayback();
    	} else if (MediaUtils.isImageFile(selectedFile.getName())) {
    		MyApplication.setPhotoViewerOpen(true);
    		openPhotoViewer();
    	} else if (MediaUtils.isRemuxableFile(selectedFile.getName())) {
    		// Started by action and limited to this package, like the photo viewer.
    		Intent intent = new Intent("com.caldeto.usbotgtrial.VideoPlayerActivity");
    		intent.setPackage(getActivity().getPackageName());
    		intent.putExtra("contentUri", Uri.fromFile(selectedFile));
    		intent.putExtra("pure_filename", selectedFile.getName());
    		intent.putExtra("absolute_parent_dir_path", currentDir.getAbsolutePath());
    		startActivity(intent);
    	}
    }
    // Message 16384 lands here, sent by the new-folder and rename dialogs after they act. It
    // closes both dialogs and reloads currentDir from the top.
    public void reloadCurrentDir()
    {
    	//CLOSE NEW FOLDER AND RENAME DIALOGS
    	if (newFolderDialog != null)
    	{
    		newFolderDialog.dismiss();
    		newFolderDialog = null;
    	}
    	if (renameDialog != null)
    	{
    		renameDialog.dismiss();
    		renameDialog = null;
    	}
    	
    	//REFRESH CURRENT DIRECTORY
		if (currentDir.listFiles() != null && currentDir.listFiles().length > 100)
		{
		    if (loadingProgress != null) 	
    	    	loadingProgress.setVisibility(View.VISIBLE);
		}
		restoreScrollPosition = false;
	    loadFiles(currentDir);
    }
    // Replays the step recorded before the tree picker opened, using the static state as it was
    // left: 1 copy, 2 move, 4 and 8 as handler messages, 16 create folder. pendingAction is reset
    // to 0 afterwards in every case, so a later grant does not repeat the step.
    public void executePendingAction()
    {
	    switch (pendingAction)
	    {
			case 1:
				if (!isCopySelection)
				{
					startCopy();
				} else if (isCopySelection) {
					isMoveMode = false;
					showMultiCopyProgress();
				}
				break;
			case 2:
        		//PREPARE THE FILE LIST AND START TASK
        		if (copyFiles != null)
    	        {
    	        	copyFiles.clear();
    	        	copyFiles = null;
    	        }
    	        copyFiles = new ArrayList(clipboardFiles);
            	isMoveMode = true;
			    showMultiCopyProgress();
			    break;
			case 4:
	    		if (messageHandler != null)
				{
					Message message = messageHandler.obtainMessage(4);
					messageHandler.sendMessage(message);
				}
				break;
			case 8:
	    		if (messageHandler != null)
				{
					Message message = messageHandler.obtainMessage(8);
					messageHandler.sendMessage(message);
				}
				break;
			case 16:
				// Joins currentDir and newFolderName. An existing folder is left alone, and then
				// no reload happens.
				File folder = new File(currentDir.getAbsolutePath() + File.separator + newFolderName);
		        if (!folder.exists())
		        {
		        	DocumentPaths.createDirsAt(folder, MyApplication.getSavedUri(getActivity().getApplicationContext()), getActivity().getApplicationContext());
		            restoreScrollPosition = false;
		            loadFiles(currentDir);
				}
				break;
			default:
				break;
	    }
	    pendingAction = 0;
    }
    public void chooseMoveDestination()
    {
    	//DROP THE SELECTION DIALOG
    	if (selectionDialog != null)
    	{
	    	selectionDialog.dismiss();
	    	selectionDialog = null;
    	}
    	
    	// isMoveSelection stays true until onMultiCopyResult clears it.
    	isMoveSelection = true;

    	if (MyApplication.isOtgEnabled() && MediaUtils.supportsDescriptionLookup())
    	{
    		//OPEN SELECTION DIALOG
    		driveDialog = DriveSelectionDialog.newInstance();
    		driveDialog.show(getActivity().getSupportFragmentManager(), "DriveSelectionDialogSdCard");
    	} else {
    		showFolderDialog(true);
    	}
    }
    // Two results arrive here: request 0 carries a folder chosen in FileBrowserDialog and runs the
    // same branches as onPathSelected, and request 1 carries the tree picked in the system picker.
    // Any result other than RESULT_OK is ignored.
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
		if (resultCode != Activity.RESULT_OK) return;

	    if (requestCode == 0)
	    {
	    	//GET THE RETURNED FOLDER PATH
	    	targetFolderPath = (String)intent.getSerializableExtra("selectedfolderintent.FOLDER");
	    			    	
	    	if (currentDir.getAbsolutePath().equalsIgnoreCase(targetFolderPath) || isInsideSelection(targetFolderPath)) {
	    		SameFolderErrorDialog errorDialog = new SameFolderErrorDialog();
	    		errorDialog.show(getActivity().getSupportFragmentManager(), "Same Folder Error");
	    		return;
	    	} else if (!isMoveSelection) { //NORMAL CASE
	        	if (storageType == 1 || !MediaUtils.supportsDescriptionLookup()) //INTERNAL OR NO DOCUMENT TREE SUPPORT
				{
					if (!isCopySelection)
					{
						startCopy();
					} else if (isCopySelection) {
						isMoveMode = false;
						showMultiCopyProgress();
					}
	    		} else if (storageType == 2) { //EXTERNAL WITH DOCUMENT TREE SUPPORT
					pendingAction = 1;
	    			if (checkWritePermission(new File(targetFolderPath), MyApplication.getSavedUri(getActivity().getApplicationContext()), getActivity().getApplicationContext()) == 1) //REQUIRES WRITE PERMISSION
	    			{
	    				if (!isCopySelection)
	    				{
	    					startCopy();
	    				} else if (isCopySelection) {
	    					isMoveMode = false;
							showMultiCopyProgress();
	    				}
	        		}
				}
	    	} else if (isMoveSelection) { //MOVE CASE
	    		File destinationFile = new File(targetFolderPath);
	        	if (storageType == 1 || !MediaUtils.supportsDescriptionLookup()) //INTERNAL OR NO DOCUMENT TREE SUPPORT
				{
					pendingAction = 2;
	    			if (checkWritePermission(destinationFile, MyApplication.getSavedUri(getActivity().getApplicationContext()), getActivity().getApplicationContext()) == 1)
					{
			    		if (copyFiles != null)
				        {
			    			copyFiles.clear();
			    			copyFiles = null;
			    		}
			    	    copyFiles = new ArrayList(clipboardFiles);
			        	isMoveMode = true;
			        	showMultiCopyProgress();
	    			}
				} else if (storageType == 2) { //EXTERNAL WITH DOCUMENT TREE SUPPORT
					pendingAction = 2;
	    			if (checkWritePermission(destinationFile, MyApplication.getSavedUri(getActivity().getApplicationContext()), getActivity().getApplicationContext()) == 1) //REQUIRES WRITE PERMISSION
					{
			    		if (copyFiles != null)
			    		{
			    			copyFiles.clear();
			    			copyFiles = null;
			    		}
			    	    copyFiles = new ArrayList(clipboardFiles);
			        	isMoveMode = true;
			        	showMultiCopyProgress();
	    			}
				}
	    	}
	    } else if (requestCode == 1 && MediaUtils.supportsDescriptionLookup()) {
	    	Uri treeUri = intent.getData();
	    	String rawUriString = Uri.decode(treeUri.toString());
	    	String rawFolderPath = rawUriString.substring(rawUriString.indexOf(":") + 1);
	    	String rawParentFolderPath = rawFolderPath.substring(rawFolderPath.indexOf(":"));
	    	
	    	if (rawParentFolderPath.length() != 1) //NOT THE ROOT OF THE VOLUME
	    	{
	    		//SHOW SAF GUIDE DIALOG TO OPEN FOLDER FOR ACCESS PERMISSION
	    		showSafGuide();
	    	} else {
    			//SAVE THE URI AND ENABLE PERSISTENT PERMISSION OBJECT
    			prefs.edit().putString("URI", treeUri.toString()).apply();
                // The tree is stored under "URI" and persistable read and write access is taken so
                // the grant lasts across restarts; the waiting step is then replayed.
                getActivity().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    			
                //EXECUTE PENDING ACTION
                executePendingAction();
	    	}
	    }
		
 		super.onActivityResult(requestCode, resultCode, intent);
    }
    // Entered from the action mode's copy item after copyFiles is filled. It sets the multi-copy
    // flag and opens the same drive or folder chooser as a single-file copy.
    public void chooseMultiCopyDestination()
    {
        isCopySelection = true;
        isMoveSelection = false;

    	if (MyApplication.isOtgEnabled() && MediaUtils.supportsDescriptionLookup())
    	{
    		//OPEN SELECTION DIALOG
    		driveDialog = DriveSelectionDialog.newInstance();
    		driveDialog.show(getActivity().getSupportFragmentManager(), "DriveSelectionDialogSdCard");
    	} else {
    		showFolderDialog(true);
    	}
    }
    // Message 16 lands here. It picks a MIME type from the lower-cased extension, refuses apk
    // files with a notice and starts ACTION_VIEW; with no app to handle it, a notice is shown
    // instead. Example: Clip.MP4 gives video/mp4, while a name with no dot or an unlisted
    // extension keeps text/plain.
    @SuppressLint("DefaultLocale")
	public void openWithExternalApp()
    {
    	//DROP THE SELECTION DIALOG
    	if (selectionDialog != null)
    	{
	    	selectionDialog.dismiss();
	    	selectionDialog = null;
    	}

    	String mimeType = "text/plain";
		Intent openFileIntent = new Intent(android.content.Intent.ACTION_VIEW);

		//GET THE FILE EXTENSION
		int extensionDot = selectedFile.getName().lastIndexOf('.');
		String fileExtension = extensionDot != -1 ? selectedFile.getName().substring(extensionDot + 1).toLowerCase() : null;
		
		//GET THE MIME TYPE
		if (fileExtension != null)
		{
			switch (fileExtension)
			{
				case "3gp":		
					mimeType = "video/3gpp";
					break;
				case "m4v":
					mimeType = "video/x-m4v";
					break;
				case "mp4":
					mimeType = "video/mp4";
					break;
				case "webm":
					mimeType = "video/webm";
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
				case "ts":
				case "mts":
				case "m2ts":
					mimeType = "video/mp2t";
					break;
				case "iso":
					mimeType = "application/x-iso9660-image";
					break;
				case "mp3":
					mimeType = "audio/mpeg";
					break;
				case "flac":
					mimeType = "audio/flac";
					break;
				case "ogg":
					mimeType = "audio/ogg";
					break;
				case "wav":
					mimeType = "audio/x-wav";
					break;
				case "mid":
					mimeType = "audio/midi";
					break;
				case "m4a":
					mimeType = "audio/m4a";
					break;
				case "jpg":
				case "jpeg":
					mimeType = "image/jpeg";
					break;
				case "png":
					mimeType = "image/png";
					break;
				case "bmp":
					mimeType = "image/bmp";
					break;
				case "gif":
					mimeType = "image/gif";
					break;
				case "tiff":
					mimeType = "image/tiff";
					break;
				case "pdf":
					mimeType = "application/pdf";
					break;
				case "zip":
					mimeType = "application/zip";
					break;
				case "tar":
					mimeType = "application/x-tar";
					break;
				case "doc":
					mimeType = "application/msword";
					break;
				case "ppt":
					mimeType = "application/vnd.ms-powerpoint";
					break;
				case "xls":
					mimeType = "application/vnd.ms-excel";
					break;
				case "apk":
					mimeType = "application/vnd.android.package-archive";
					break;
				case "txt":
					mimeType = "text/plain";
					break;
			}
		}		

		//LAUNCH INTENT AND SHOW TOAST
		if (fileExtension != null && fileExtension.equalsIgnoreCase("apk"))
		{
			showToast(getString(R.string.txt_unsupported));
		} else {
			// When MediaUtils.isApi24OrLater() is true the file is shared through the app's
			// FileProvider authority with read access granted; otherwise a plain file URI is used.
			if (MediaUtils.isApi24OrLater())
			{
    			// The file is rebuilt from currentDir and the name, so it must sit in the folder
    			// on screen.
    			File modifiedFile = new File(currentDir.getAbsolutePath(), selectedFile.getName());
    			openFileIntent.setDataAndType(FileProvider.getUriForFile(getActivity().getApplicationContext(), "com.caldeto.usbotgtrial.fileprovider", modifiedFile), mimeType);
    			openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				openFileIntent.setDataAndType(Uri.fromFile(selectedFile), mimeType);
			}
			try
			{
				startActivity(openFileIntent);
			} catch (ActivityNotFoundException ex) {
				showToast(getString(R.string.txt_not_available));
			}
		}
    }
	// Message 64 lands here with DeleteTask's result. Each entry of deleteFiles is taken out of
	// the media lists, the adapter and fileList before the result is checked. A null result shows
	// the failure notice and returns before the title update and before deleteTask and deleteFiles
	// are cleared.
	public void onDeleteFinished(File result)
	{
        //REMOVE FROM THE LIST THE FILE
		String name;
		for (int i = deleteFiles.size() - 1; i >= 0; i--)
		{
    		// Images leave photoFiles and photoPaths; audio leaves audioFiles and audioFileNames.
    		if (MediaUtils.isImageFile(((File)deleteFiles.get(i)).getName()))
    		{
    			photoFiles.remove(deleteFiles.get(i));
	        	name = ((File)deleteFiles.get(i)).getAbsolutePath();
	        	photoPaths.remove(name);
    		} else if (MediaUtils.isAudioFile(((File)deleteFiles.get(i)).getName())) {
	    		audioFiles.remove(deleteFiles.get(i));
	        	name = ((File)deleteFiles.get(i)).getName();
	        	audioFileNames.remove(name);
    		}
    		fileAdapter.removeFile((File)deleteFiles.get(i));
    		fileList.remove(deleteFiles.get(i));
		}
        
	    //HIDE PROGRESS BAR
	    if (loadingProgress != null)
	    	loadingProgress.setVisibility(View.INVISIBLE);
	    
	    //SHOW MESSAGE RESULT
	    if (result == null)
	    {
	    	showToast(getString(R.string.txt_delete_fail));
	    	return;
	    } else {
	        // isMoveMode, set by a move, chooses the move-complete notice; a plain delete has
	        // cleared it in confirmDelete.
	        if (!isMoveMode)
	        {
	        	showToast(getString(R.string.txt_delete_complete));
	        } else if (isMoveMode) {
	        	showToast(getString(R.string.txt_move_complete));
	        }
	    }
    	
		//UPDATE DEVICE'S TOTAL VOLUME
		updateTitle();
		
    	//DROP THE DELETE TASK
    	deleteTask = null;
		if (deleteFiles != null)
		{
			deleteFiles.clear();
			deleteFiles = null;
		}
		// The redraw is posted to the UI thread.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
		    	fileAdapter.notifyDataSetChanged();
			}
		});
		isSelectionMode = false;
	}
    // Message 128 lands here; it shows the notice and reloads currentDir from the top.
    public void onMoveComplete()
    {
        //SHOW MOVE COMPLETE MESSAGE AND REFRESH LIST
        showToast(getString(R.string.txt_move_complete));
		restoreScrollPosition = false;
        loadFiles(currentDir);
    }
    // Message 2048 lands here. In branch order: code 170 shows FreeSpaceErrorDialog and deletes
    // nothing; a copy shows the done notice unless cancelled; a finished move turns clipboardFiles
    // into deleteFiles and starts deleting, and onDeleteFinished later shows the move or failure
    // notice. Every path then clears the flags, refreshes the subtitle and drops the task.
    public void onMultiCopyResult(int resultCode)
    {
    	//REMOVE COPY IN PROGRESS DIALOG
    	if (multiCopyProgressDialog != null)
    	{
    		multiCopyProgressDialog.dismiss();
    		multiCopyProgressDialog = null;
    	}
    	
    	//HANDLE THE RESULT
    	if (resultCode == 170) //NO SPACE LEFT
    	{
			FreeSpaceErrorDialog errorDialog = new FreeSpaceErrorDialog();
			errorDialog.show(getActivity().getSupportFragmentManager(), "Free Space Lack Error SdCard");
    	} else if (!isMoveMode) {
	    	//SHOW MESSAGE IF NO CANCEL HAPPENED
	        if (!isCopyCancelled)
			{
		    	showToast(getString(R.string.txt_copy_complete));
			} else {
				isCopyCancelled = false;
			} 
    	} else if (isCopyCancelled) {
    		isCopyCancelled = false; //A CANCELLED MOVE DELETES NO ORIGINALS
    	} else if (isMoveMode) {
    		if (deleteFiles != null)
    		{
    			deleteFiles.clear();
    			deleteFiles = null;
    		}
    		// isMoveMode stays true here, so onDeleteFinished reports a move.
    		deleteFiles = new ArrayList(clipboardFiles);
    		startDeleting();
    	}
    	isCopySelection = false;
    	isMoveSelection = false;
    	updateTitle();
    	multiCopyTask = null;
    	
    }
	// Notifies the adapter only when the rotation changed since the last check, then stores the
	// new rotation.
	@Override
	public void onConfigurationChanged(Configuration config)
	{
	    super.onConfigurationChanged(config);

		int newRotation = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	    DisplayMetrics dm = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);

		//NOTIFY ADAPTER OBJECT WHEN ROTATION IS CHANGED
        if (newRotation != lastRotation)
        {
	    	lastRotation = newRotation;
	        if (fileAdapter != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
				    	fileAdapter.notifyDataSetChanged();
					}
				});
			}
        }
        lastRotation = newRotation;
	}
	// Does nothing unless the service is set. Otherwise it stops the updater, releases the player,
	// stops and unbinds the service, resets the bar and the shuffle and repeat modes, hides the
	// controls, clears the time labels and releases the tap lock. isMusicActive is cleared only on
	// this path.
	public void stopMusicPlayback()
	{
		if (musicService != null)
		{
			//STOP PROGRESSBAR UPDATER
			uiHandler.removeCallbacks(progressUpdater);
	        
			//CHANGE THE IMAGE SOURCE TO PLAY IMAGE
			playPauseButton.setImageResource(R.drawable.av_play);
			
			//RELEASE THE PLAYER AND STOP THE SERVICE
			musicService.releasePlayer();
			serviceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceSdCard.class);
	    	serviceIntent.setPackage(getActivity().getPackageName());
			getActivity().getApplicationContext().stopService(serviceIntent);
			
			//UNBIND THE SERVICE
			if (isServiceBound && serviceConnection != null)
			{
				getActivity().getApplicationContext().unbindService(serviceConnection);
				isServiceBound = false;
				serviceConnection = null;
			}
			serviceIntent = null;
			isMusicActive = false;
			
			//SLIDE PROGRESSBAR AND SHOW ZERO
			progressSeekBar.setProgress(0);
			progressSeekBar.setMax(100);				
			
			//RESET SHUFFLE AND REPEAT MUSIC MODE
			musicService.shuffle = false;
			shuffleButton.setImageResource(R.drawable.av_repeat);
			musicService.repeat = false;
			repeatOneButton.setImageResource(R.drawable.av_repeat_one);
			
		    //HIDE MULTIMEDIA CONTROLS
		    LinearLayout controlPanel = (LinearLayout)rootView.findViewById(R.id.musicplay_controls);
			controlPanel.setVisibility(View.GONE);
			
			//UPDATE THE PATH AND TIME STAMPS IN THE TEXT VIEW
		    pathText.setText(currentDir.getPath() + File.separator);
		    elapsedText.setText("");
		    durationText.setText("");
		    
		    isItemClickLocked = false;
		}
	}	
	// Progress dialog for a single copy on the plain-file path. Creating its view starts
	// CopyFileTask, whose finish and cancel both post message 512 to the fragment, and
	// onCopyComplete closes the dialog.
	@SuppressLint({ "InflateParams", "ValidFragment" })
	public static class CopyProgressDialog extends DialogFragment
	{
		private TextView titleText = null;
		private TextView fileNameText = null;
		private TextView progressText = null;
		private ProgressBar progressBar = null;
		private Button cancelButton = null;
		private String progressString = "";

		public static CopyProgressDialog newInstance()
		{
			return new CopyProgressDialog();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
		{
	        View rootView = inflater.inflate(R.layout.copyprogresslayout, container, false);
	        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar_copyprogress);
	        progressBar.setProgress(0);
	        // copyMax must be set before the dialog is shown; startCopy does so.
	        progressBar.setMax(copyMax);
	        titleText = (TextView)rootView.findViewById(R.id.dialog_title);
	        fileNameText = (TextView)rootView.findViewById(R.id.file_name_copyprogress);
	        progressText = (TextView)rootView.findViewById(R.id.progress_text_copyprogress);
	        cancelButton = (Button)rootView.findViewById(R.id.button_copy_cancel);
	        
	        return rootView;
		}
		@Override
		public void onResume()
		{
			super.onResume();
			Dialog copyProgressDialog = getDialog();
			// Back and outside taps do not close it; the Cancel button is the way to stop.
			copyProgressDialog.setCancelable(false);
			copyProgressDialog.setCanceledOnTouchOutside(false);
		    copyProgressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			titleText.setText(getActivity().getResources().getString(R.string.txt_copying));
			fileNameText.setText(selectedFile.getName());
			// The task copies the static selectedFile to copyDestFile. The listener is attached
			// before execute so that onPreExecute can reach it.
			copyTask = new CopyFileTask(messageHandler, selectedFile, getActivity());
			copyTask.setListener(new CopyListener()
			{
				public void onStart()
				{
					
				}
				public void onFinished()
				{
			    	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(512);
						messageHandler.sendMessage(message);
					}
				}
				// Runs on the task's thread after the loop sees the cancel. AsyncTask skips
				// onPostExecute once cancel has been called, so this is the only way a cancelled
				// copy reports back.
				public void onCancelled()
				{
			    	isCopyCancelled = true;
			    	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(512);
						messageHandler.sendMessage(message);
					}
				}
				// Runs on the UI thread through onProgressUpdate. Example: with copyMax 10000 the
				// label reads 2048/10000 after the first full buffer.
				public void onProgress(int progress)
				{
					progressBar.setProgress(progress);
					progressString = progress + "/" + copyMax;
				    progressText.setText(progressString);			
				}
			});
			copyTask.execute();
			// Cancelling interrupts the task and drops the reference; the copy loop ends at its
			// next check.
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (copyTask != null)
					{
						copyTask.cancel(true);
						copyTask = null;
					}					
				}
			});
		}
		// The no-title feature has to be requested before the dialog's content is set, which is
		// why it is done here.
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
    		//REMOVE DIALOG TITLE
    		Dialog dialog = super.onCreateDialog(savedInstanceState);
    		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        return dialog;
	    }
	    // Callbacks from CopyFileTask: onStart and onProgress come on the UI thread, onCancelled
	    // on the task thread, onFinished from onPostExecute.
	    public interface CopyListener
	    {
	        public void onStart();
	        public void onProgress(int progress);
	        public void onFinished();
	        public void onCancelled();
	    }		
	}
	// Copies selectedFile to copyDestFile in 204800-byte chunks on a background thread and reports
	// progress in 100-byte steps. A cancel ends the loop and calls onCancelled; a normal end or an
	// IOException leads to onPostExecute and onFinished.
	private static class CopyFileTask extends AsyncTask<Void, Integer, Void>
	{
	    CopyProgressDialog.CopyListener listener;
	    private FileInputStream fis = null;
	    private FileOutputStream fos = null;
	    /**
	     * Weak references keep the task from holding the activity and handler reachable; the
	     * activity is used for the media scan.
	     */
	    private final WeakReference activityRef;
	    private final WeakReference handlerRef;
	    
	    public CopyFileTask(FragmentHandler handler, File file, Activity context)
	    {
	        super();
	        activityRef = new WeakReference(context);
	        handlerRef = new WeakReference(handler);
	    }
		@Override
        protected void onPreExecute()
        {
	        super.onPreExecute();
	        if (listener != null) {
	            listener.onStart();
	        }
		}
		@Override
		protected Void doInBackground(Void... params)
		{
		    int nread;
		    byte[] buffer = new byte[204800];
		    long total = 0;

			//COPY FILE
			try
			{
				fis = new FileInputStream(selectedFile);
				fos = new FileOutputStream(copyDestFile);
			    // Each buffer is read before the cancel check, so the loop ends at end of file or
			    // at the first read after a cancel.
			    while ((nread = fis.read(buffer)) > 0 && !isCancelled())
			    {
			        fos.write(buffer, 0, nread);
			        total += nread;
			        // Progress counts bytes / 100, matching copyMax. Example: after 3 full
			        // buffers, 614400 bytes give 6144.
			        publishProgress((int)(total/100));
			    }
			    fis.close();
			   	fos.close();
			    fis = null;
			    fos = null;
			    
				isSelectionMode = false;
				
				//UPDATE THE FILE IF NEEDED FOR THE MEDIA STORE
				if (!MediaUtils.isApi30OrLater())
				{
					// When MediaUtils.isApi30OrLater() is false the new file is handed to the
					// media scanner.
					MediaScannerConnection.scanFile(((Activity)activityRef.get()).getApplicationContext(), new String[]{ copyDestFile.getAbsolutePath() }, null, null);	
				}
				
			    if (listener != null && isCancelled())
			    {
			        listener.onCancelled();
			    }
			} catch (IOException e) {
				// A failed copy skips the completion toast, as a cancelled one does.
				isCopyCancelled = true;
				return null;
			}
			return null;
		}
		/**
		 * Closes any stream an IOException left open, then reports the end. After an IOException
		 * isCopyCancelled is already set, so onCopyComplete shows no success notice.
		 */
		@Override
        protected void onPostExecute(Void result)
        {
			if (fis != null)
			{
				try {
					fis.close();
				} catch (IOException e) {
					fis = null;
				}
				fis = null;
			}
			if (fos != null)
			{
				try {
					fos.close();
				} catch (IOException e) {
					fos = null;
				}
				fos = null;
			}
			isSelectionMode = false;
	        if (listener != null)
	        {
	            listener.onFinished();
	        }
		}
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
            super.onProgressUpdate(progress);
            if (listener != null)
            {
                listener.onProgress(progress[0]);
            }
		}
	    public void setListener(CopyProgressDialog.CopyListener listener)
	    {
	        this.listener = listener;
	    }
	}
	// Same dialog as CopyProgressDialog, but it drives CopyDocTask, which writes through the
	// document created in startCopy, and its maximum is docCopyMax.
	@SuppressLint({ "InflateParams", "ValidFragment" })
	public static class DocCopyProgressDialog extends DialogFragment
	{
		private TextView titleText = null;
		private TextView fileNameText = null;
		private TextView progressText = null;
		private ProgressBar progressBar = null;
		private Button cancelButton = null;
		private String progressString = "";

		public static DocCopyProgressDialog newInstance()
		{
			return new DocCopyProgressDialog();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
		{
	        View rootView = inflater.inflate(R.layout.copyprogresslayout, container, false);
	        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar_copyprogress);
	        progressBar.setProgress(0);
	        progressBar.setMax(docCopyMax);
	        titleText = (TextView)rootView.findViewById(R.id.dialog_title);
	        fileNameText = (TextView)rootView.findViewById(R.id.file_name_copyprogress);
	        progressText = (TextView)rootView.findViewById(R.id.progress_text_copyprogress);
	        cancelButton = (Button)rootView.findViewById(R.id.button_copy_cancel);
	        
	        return rootView;
		}
		@Override
		public void onResume()
		{
			super.onResume();
			Dialog copyProgressDialog = getDialog();
			copyProgressDialog.setCancelable(false);
			copyProgressDialog.setCanceledOnTouchOutside(false);
		    copyProgressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			titleText.setText(getActivity().getResources().getString(R.string.txt_copying));
			fileNameText.setText(selectedFile.getName());
			// The task reads selectedFile and the static documentFile.
			copyDocTask = new CopyDocTask(messageHandler, selectedFile, getActivity());
			copyDocTask.setListener(new DocCopyListener()
			{
				public void onStart()
				{
					
				}
				public void onFinished()
				{
			    	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(512);
						messageHandler.sendMessage(message);
					}
				}
				// Called on the task's thread; as with the plain copy, this is the only report
				// after a cancel.
				public void onCancelled()
				{
			    	isCopyCancelled = true;
			    	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(512);
						messageHandler.sendMessage(message);
					}
				}
				public void onProgress(int progress)
				{
					progressBar.setProgress(progress);
					progressString = progress + "/" + docCopyMax;
				    progressText.setText(progressString);			
				}
			});
			copyDocTask.execute();
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (copyDocTask != null)
					{
						copyDocTask.cancel(true);
						copyDocTask = null;
					}					
				}
			});
		}
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
    		//REMOVE DIALOG TITLE
    		Dialog dialog = super.onCreateDialog(savedInstanceState);
    		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        return dialog;
	    }
	    public interface DocCopyListener
	    {
	        public void onStart();
	        public void onProgress(int progress);
	        public void onFinished();
	        public void onCancelled();
	    }		
	}
	// Document-tree variant of CopyFileTask. The target is opened through the content resolver as
	// a file descriptor in write mode and wrapped in a FileOutputStream, and a write failure
	// breaks the loop and counts as a cancel for the notice.
	private static class CopyDocTask extends AsyncTask<Void, Integer, Void>
	{
	    DocCopyProgressDialog.DocCopyListener listener;
	    private FileInputStream fis = null;
	    private FileOutputStream fos = null;
	    private final WeakReference activityRef;
	    private final WeakReference handlerRef;
	    
	    public CopyDocTask(FragmentHandler handler, File file, Activity context)
	    {
	        super();
	        activityRef = new WeakReference(context);
	        handlerRef = new WeakReference(handler);
	    }
		@Override
        protected void onPreExecute()
        {
	        super.onPreExecute();
	        if (listener != null) {
	            listener.onStart();
	        }
		}
		@Override
		protected Void doInBackground(Void... params)
		{
		    int nread;
		    byte[] buffer = new byte[204800];
		    long total = 0;
		    // Declared outside the try so the IOException path can close it.
		    ParcelFileDescriptor pfd = null;
		    
			//COPY FILE
			try
			{
				//INITIALIZE STREAMS
				fis = new FileInputStream(selectedFile);
				// Mode "w" opens the document created in startCopy for writing.
				pfd = ((Activity)activityRef.get()).getContentResolver().openFileDescriptor(documentFile.getUri(), "w");
				fos = new FileOutputStream(pfd.getFileDescriptor());
				
				//START WRITING STREAM
			    while ((nread = fis.read(buffer)) > 0 && !isCancelled())
			    {
			    	try {
					    fos.write(buffer, 0, nread);
			    	} catch (IOException e) {
			    		e.printStackTrace();
			    		// A failed write ends the copy without the completion toast, as a cancel
			    		// does.
			    		isCopyCancelled = true;
			    		break;
			    	}
				    total += nread;
				    publishProgress((int)(total/100));
			    }
			    fis.close();
			   	fos.close();
			    fis = null;
			    fos = null;
			    // The descriptor is closed after the stream that wraps it.
			    pfd.close();
			    
				isSelectionMode = false;
				
			    if (listener != null && isCancelled())
			    {
			        listener.onCancelled();
			    }
			} catch (IOException e) {
				// A failed copy skips the completion toast, as a cancelled one does.
				isCopyCancelled = true;
				if (pfd != null) try { pfd.close(); } catch (IOException ignored) {}
				return null;
			}
			return null;
		}
		@Override
        protected void onPostExecute(Void result)
        {
			if (fis != null)
			{
				try {
					fis.close();
				} catch (IOException e) {
					fis = null;
				}
				fis = null;
			}
			if (fos != null)
			{
				try {
					fos.close();
				} catch (IOException e) {
					fos = null;
				}
				fos = null;
			}
			isSelectionMode = false;
	        if (listener != null)
	        {
	            listener.onFinished();
	        }
		}
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
            super.onProgressUpdate(progress);
            if (listener != null)
            {
                listener.onProgress(progress[0]);
            }
		}
	    public void setListener(DocCopyProgressDialog.DocCopyListener listener)
	    {
	        this.listener = listener;
	    }
	}	
	// Creates a folder in currentDir with the typed name, then posts 16384, which reloads the list
	// and closes this dialog. An empty name resolves to currentDir itself, which exists, so
	// nothing is made; an existing name is left alone.
	@SuppressLint({ "InflateParams", "DefaultLocale" })
	public static class NewFolderDialog extends DialogFragment
	{
		private EditText nameInput = null;
		private Button cancelButton = null;
		private Button confirmButton = null;
		public static NewFolderDialog newInstance()
		{
			return new NewFolderDialog();
		}
		@Override
		public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle bundle)
		{
			return inflater.inflate(R.layout.newfolderdialoglayout, container, false);
		}
		@Override
		public void onResume()
		{
			super.onResume();
			
		    Dialog dialog = getDialog();
		    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);

			//INITIALIZE VIEWS
			TextView title = (TextView)view.findViewById(R.id.folder_name_title);
			title.setText(getString(R.string.txt_folder_name));
			nameInput = (EditText)view.findViewById(R.id.folder_name_edittext);
			nameInput.setHint(R.string.txt_folder_name);
			cancelButton = (Button)view.findViewById(R.id.button_new_folder_cancel);
			confirmButton = (Button)view.findViewById(R.id.button_new_folder_ok);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//CANCEL ACTION
	                Dialog dialog = getDialog();
	                dialog.dismiss();
				}
			});
			confirmButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//CREATE THE FOLDER
					if (MediaUtils.isApi30OrLater())
					{
						// When MediaUtils.isApi30OrLater() is true the folder is made with plain
						// mkdirs.
						String folderName = nameInput.getText().toString();
						File folder = new File(currentDir.getAbsolutePath() + File.separator + folderName);
				        if (!folder.exists())
				        {
				        	folder.mkdirs();
						}
					} else { //REQUIRES WRITE PERMISSION	        	
						// Otherwise the name and pendingAction 16 are saved first, so a grant
						// through the guide can still create the folder. Without permission, 16384
						// is still sent and the dialog closes.
						newFolderName = nameInput.getText().toString();
						pendingAction = 16;
						if (checkWritePermission(currentDir, MyApplication.getSavedUri(getActivity().getApplication()), getActivity().getApplicationContext()) == 1)
						{
					        File folder = new File(currentDir.getAbsolutePath() + File.separator + newFolderName);
					        if (!folder.exists())
					        {
					        	DocumentPaths.createDirsAt(folder, MyApplication.getSavedUri(getActivity().getApplication()), getActivity().getApplicationContext());
							}
						}					
					}
				    if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(16384);
						messageHandler.sendMessage(message);
					}
				}
			});
		}
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
    		//REMOVE DIALOG TITLE
    		Dialog dialog = super.onCreateDialog(savedInstanceState);
    		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        return dialog;
	    }
	}
	// Reuses the new-folder layout with a rename title, prefilled with selectedFile's name. On
	// confirm it renames the entry in currentDir and posts 16384 to close the dialog and reload.
	@SuppressLint("InflateParams")
	public static class RenameDialog extends DialogFragment
	{
		public static RenameDialog newInstance()
		{
			return new RenameDialog();
		}
		@Override
		public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle bundle)
		{
			return inflater.inflate(R.layout.newfolderdialoglayout, container, false);
		}
		@Override
		public void onResume()
		{
			super.onResume();
			
		    Dialog dialog = getDialog();
		    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{	
			super.onViewCreated(view, savedInstanceState);
		    
			//INITALIZE VIEW OBJECTS
			TextView title = (TextView)view.findViewById(R.id.folder_name_title);
			title.setText(getString(R.string.txt_rename_title));
			final EditText nameInput = (EditText)view.findViewById(R.id.folder_name_edittext);
			nameInput.setText(selectedFile.getName());
			Button cancelButton = (Button)view.findViewById(R.id.button_new_folder_cancel);
			Button confirmButton = (Button)view.findViewById(R.id.button_new_folder_ok);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	                Dialog dialog = getDialog();
	                dialog.dismiss();
				}
			});
			confirmButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//RENAME THE FILE
					String renameString = nameInput.getText().toString();
					
					// When MediaUtils.isApi30OrLater() is true, plain File.renameTo renames within
					// currentDir; otherwise the rename goes through the document found for the
					// entry.
					if (MediaUtils.isApi30OrLater())
			    	{
						//CREATE FILE OBJECT
						File oldFile = new File(currentDir, selectedFile.getName());
						File newFile = new File(currentDir, renameString);
			    	    
			    	    //RENAME FILE
			    	    if (oldFile.exists())
			    	    {
							oldFile.renameTo(newFile);
						}
					} else {
						//RENAME THROUGH THE DOCUMENT TREE
						// Only an entry still there: for one that is gone, findDeepestDocument gives
						// its nearest existing folder.
						if (new File(currentDir, selectedFile.getName()).exists())
			    	    {
							File oldFile = new File(currentDir, selectedFile.getName());
							DocumentPaths.findDeepestDocument(oldFile, MyApplication.getSavedUri(getActivity().getApplicationContext()), getActivity().getApplicationContext()).renameTo(renameString);
						}
					}
					
					if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(16384);
						messageHandler.sendMessage(message);
					}
				}
			});
		}
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
    		//REMOVE DIALOG TITLE
    		Dialog dialog = super.onCreateDialog(savedInstanceState);
    		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        return dialog;
	    }
	}
	// Copies every entry of copyFiles into targetFolderPath and descends into folders. hasError
	// becomes true only when a file does not fit in the free space or an entry fails to copy, and
	// onFinished turns that into arg1 170. A move runs this same copy, and onMultiCopyResult deletes the
	// sources afterwards.
	private static class MultiCopyTask extends AsyncTask<Void, Integer, Void>
	{
	    /**
	     * Set by MultiCopyProgressDialog before execute.
	     */
	    MultiCopyProgressDialog.MultiCopyListener listener;
	    private String fileName = "";
	    /**
	     * StatFs for mountPoint, created in onPreExecute and refreshed before every file so that
	     * each space check sees the current free bytes.
	     */
	    private StatFs statFs = null;
	    private String mountPoint = "";
	    private boolean hasError = false;
	    /**
	     * Streams of the file being copied, kept in fields so that the error and end paths can
	     * close them.
	     */
	    private FileInputStream fis = null;
	    private FileOutputStream fos = null;
	    private final WeakReference activityRef;
	    private final WeakReference handlerRef;
	    
	    public MultiCopyTask(FragmentHandler handler, Activity context)
	    {
	        super();
	        activityRef = new WeakReference(context);
	        handlerRef = new WeakReference(handler);
	    }
	    /**
	     * Returns false only when a file does not fit the free space, and that false travels up
	     * through every parent call, closing streams on the way. A cancel returns true and leaves
	     * the top loop to see isCancelled, while IOExceptions propagate to doInBackground.
	     * Example: copying folder A, holding x and an empty folder E, into T on storageType 1
	     * makes T/A, copies T/A/x, makes T/A/E and puts .tmp in it.
	     */
	    private boolean copyRecursive(File sourceFile, File destParentFile) throws IOException
	    {
	    	if (isCancelled()) return true;
	    	
			//IF THE PATH ITSELF IS A DIRECTORY THEN CREATE IT
			if (sourceFile.isDirectory())
			{
				// Folders are made with plain mkdirs only for storageType 1 or when
				// MediaUtils.isApi30OrLater() is true; on the other path only an empty folder is
				// created here, through DocumentPaths.
				if (storageType == 1 || MediaUtils.isApi30OrLater())
				{
					if (!destParentFile.exists())
					{
						destParentFile.mkdirs();
					}
				}
				File destDir = new File(destParentFile, sourceFile.getName());
				if (storageType == 1 || MediaUtils.isApi30OrLater())
				{
					if (!destDir.exists())
					{
						destDir.mkdirs();
					}
				}
				
				//GET INNER FILES
				File[] firstChildren = sourceFile.listFiles();
				
				//IF ITS EMPTY THEN CREATE A DUMMY FILE OR THE EMPTY FOLDER
				if (firstChildren != null && firstChildren.length == 0)
				{
					// An empty folder gets an empty .tmp file on storageType 1, scanned when
					// MediaUtils.isApi30OrLater() is false; on storageType 2, when
					// isApi30OrLater() is false, the folder itself is created through the document
					// tree.
					if (storageType == 1)
					{
						File tempFile = new File(destDir.getAbsolutePath() + File.separator + ".tmp");
						try
						{
							tempFile.createNewFile();
							String destTempFilePathForMediaStore = tempFile.getAbsolutePath();
							if (!MediaUtils.isApi30OrLater())
							{
								MediaScannerConnection.scanFile(((Activity)activityRef.get()).getApplicationContext(), new String[]{ destTempFilePathForMediaStore }, null, null);	
							}
						} catch (IOException e) {
							//DO NOTHING
						}
					} else if (storageType == 2) {
						if (!MediaUtils.isApi30OrLater())
						{
							DocumentPaths.createDirsAt(destDir, MyApplication.getSavedUri(((Activity)activityRef.get()).getApplicationContext()), ((Activity)activityRef.get()).getApplicationContext());
						}
					}
				} else if (firstChildren != null) {
					// A folder that listFiles cannot read gives null and is left empty without an
					// error.
					for (File child : firstChildren)
					{
						if (!copyRecursive(child, destDir))
						{
							if (fis != null)
							{
								fis.close();
								fis = null;
							}
							if (fos != null)
							{
								fos.close();
								fos = null;
							}	    	
							return false;
						}
					}
				}
			} else if (!sourceFile.isDirectory()){ //THE PATH ITSELF IS A FILE, THEN COPY
				long total = 0;
				freeSpaceBytes = 0;
			    // restat refreshes the free-space figure for the volume before each file.
			    statFs.restat(mountPoint);
			    freeSpaceBytes = statFs.getAvailableBytes();
			    // Equal counts as too large, as in startCopy. Example: a 2,000,000-byte file with
			    // 1,500,000 bytes free returns false and ends the run with code 170.
			    if (sourceFile.length() >= freeSpaceBytes)
			    {
					if (fis != null)
					{
						fis.close();
						fis = null;
					}
					if (fos != null)
					{
						fos.close();
						fos = null;
					}	    	
					return false;
			    } else {
			    	fileName = sourceFile.getName();
			    	currentCopyTarget = new File (destParentFile, sourceFile.getName());
				    // Per-file maximum in 100-byte steps; onFileStarted resets the bar for each
				    // file.
				    long maxStep = sourceFile.length()/100;
				    if (listener != null)
					{
				    	listener.onFileStarted((int)maxStep, fileName);
					}
				    fis = new FileInputStream(sourceFile);
				    ParcelFileDescriptor pfd = null;
				    // Plain file output for storageType 1 or when
				    // MediaUtils.supportsDescriptionLookup() is false; storageType 2 writes
				    // through a newly created document unless isApi30OrLater() is true.
				    if (storageType == 1 || !MediaUtils.supportsDescriptionLookup())
				    {
				    	fos = new FileOutputStream(currentCopyTarget);
				    } else if (storageType == 2) {
    					if (!MediaUtils.isApi30OrLater())
    					{
					    	DocumentFile targetDocument = DocumentPaths.createFileAt(currentCopyTarget, MyApplication.getSavedUri(((Activity)activityRef.get()).getApplicationContext()), ((Activity)activityRef.get()).getApplicationContext());
				    		pfd = ((Activity)activityRef.get()).getContentResolver().openFileDescriptor(targetDocument.getUri(), "w");
				    		fos = new FileOutputStream(pfd.getFileDescriptor());    					
    					} else {
    						fos = new FileOutputStream(currentCopyTarget);
    					}
				    }
				    int nread;
				    byte[] buffer = new byte[204800];
				    // Progress restarts at 0 for each file, since total is counted per file.
				    while ((nread = fis.read(buffer)) > 0 && !isCancelled())
				    {
						fos.write(buffer, 0, nread);
						total += nread;
						publishProgress((int)(total/100));
				    }				    
				    if (fis != null)
					{
				    	fis.close();
				    	fis = null;
					}
					if (fos != null)
					{
						fos.close();
						fos = null;
					}
					if (pfd != null)
					{
						pfd.close();
					}
					//UPDATE THE FILE IF NEEDED FOR THE MEDIA STORE
					if (!MediaUtils.isApi30OrLater())
					{
						MediaScannerConnection.scanFile(((Activity)activityRef.get()).getApplicationContext(), new String[]{ currentCopyTarget.getAbsolutePath() }, null, null);	
					}
				    // Returns true even when a cancel cut the file short; the caller checks
				    // isCancelled.
				    return true;
			    }
			}
			return true;
	    }
		@Override
        protected void onPreExecute()
        {
	        super.onPreExecute();
	        // mountPoint is the volume whose free space is checked for every file. It is primary
	        // external storage for internal copies and MyApplication.getCurrentPath() otherwise.
	        if (storageType == 1)
	        {
	        	mountPoint = Environment.getExternalStorageDirectory().getAbsolutePath();
	        } else if (storageType == 2) {
	        	mountPoint = MyApplication.getCurrentPath();
	        }
			statFs = new StatFs(mountPoint);
			// hasError is reset for each run. The listener must be attached before execute because
			// the title is set here.
			hasError = false;
	        if (listener != null) {
				listener.setTitleForMode(isMoveMode);
	        }
		}
		/**
		 * Makes the destination when plain paths are used, copies each entry of copyFiles in
		 * order, and stops at the first cancel, refused file or IOException. Streams are then
		 * closed, and on a cancel the listener is told here, since onPostExecute will not run.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			//CHECK DESTINATION
			File destinationFile = new File(targetFolderPath);
			if (storageType == 1 || MediaUtils.isApi30OrLater())
			{
				if (!destinationFile.exists())
				{
					destinationFile.mkdirs();
				}	
			}
			
			//COPY THEM RECURSIVELY
		    for (int i = 0; i < copyFiles.size(); i++)
		    {
			    if (isCancelled())
			    {
					isSelectionMode = false;
			    	break;
			    } else {
			    	try {
				    	if (!copyRecursive((File)copyFiles.get(i), destinationFile))
						{
							hasError = true;
					    	break;
						}
					} catch (IOException e) {
						// An IOException on one top-level entry ends the run like a refused file:
						// hasError is set, so a move deletes no originals.
						hasError = true;
						break;
					}
			    }
		    }
			isSelectionMode = false;
			if (fis != null)
			{
				try {
					fis.close();
				} catch (IOException e) {
					fis = null;
				}
				fis = null;
			}
			if (fos != null)
			{
				try {
					fos.close();
				} catch (IOException e) {
					fos = null;
				}
				fos = null;
			}	    	
		    if (listener != null && isCancelled())
		    {
		        listener.onCancelled();
		    }
			return null;
		}
		/**
		 * Runs only when the task was not cancelled and passes hasError to the dialog, which turns
		 * it into code 170 or 0.
		 */
		@Override
        protected void onPostExecute(Void result)
        {
			isSelectionMode = false;
			if (fis != null)
			{
				try {
					fis.close();
				} catch (IOException e) {
					fis = null;
				}
				fis = null;
			}
			if (fos != null)
			{
				try {
					fos.close();
				} catch (IOException e) {
					fos = null;
				}
				fos = null;
			}	    	
	        if (listener != null)
	        {
	        	listener.onFinished(hasError);
	        }
		}
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
            super.onProgressUpdate(progress);
            if (listener != null)
            {
                listener.onProgress(progress[0]);
            }
		}
	    public void setListener(MultiCopyProgressDialog.MultiCopyListener listener)
	    {
	        this.listener = listener;
	    }
	}
	// Progress dialog for copies and moves of several entries. Creating its view creates and
	// starts MultiCopyTask with a listener that sets the title, resets the bar for each file,
	// shows progress and posts message 2048 when the run ends.
	@SuppressLint({ "InflateParams", "ValidFragment" })
	public static class MultiCopyProgressDialog extends DialogFragment
	{
		private TextView titleText = null;
		private TextView fileNameText = null;
		private TextView progressText = null;
		private ProgressBar progressBar = null;
		private Button cancelButton = null;
		private String progressString = "";

		// Set on the task's thread in onFileStarted and read by the runnable it posts and by
		// onProgress on the UI thread.
		public static int maxProgress;
		public static String currentFileName;
		
		public static MultiCopyProgressDialog newInstance()
		{
			return new MultiCopyProgressDialog();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
		{
	        View rootView = inflater.inflate(R.layout.copyprogresslayout, container, false);
	        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar_copyprogress);
	        progressBar.setProgress(0);
	        titleText = (TextView)rootView.findViewById(R.id.dialog_title);
	        fileNameText = (TextView)rootView.findViewById(R.id.file_name_copyprogress);
	        progressText = (TextView)rootView.findViewById(R.id.progress_text_copyprogress);
	        cancelButton = (Button)rootView.findViewById(R.id.button_copy_cancel);
	        return rootView;
		}
		@Override
		public void onResume()
		{
			super.onResume();
			Dialog copyProgressDialog = getDialog();
			copyProgressDialog.setCancelable(false);
			copyProgressDialog.setCanceledOnTouchOutside(false);
		    copyProgressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			multiCopyTask = new MultiCopyTask(messageHandler, getActivity());
			multiCopyTask.setListener(new MultiCopyListener()
			{
				// Picks the copying or moving title from the isMoveMode value that onPreExecute
				// passes in.
				public void setTitleForMode(boolean isMoveMode)
				{
					if (!isMoveMode)
					{
						titleText.setText(getActivity().getResources().getString(R.string.txt_copying));
					} else if (isMoveMode) {
						titleText.setText(getActivity().getResources().getString(R.string.txt_moving));
					}
				}
				// Called on the task's thread from copyRecursive, so the view changes are posted
				// to the UI thread.
				public void onFileStarted(int maxStep, String fileName)
				{
					maxProgress = maxStep;
					currentFileName = fileName;
                    getActivity().runOnUiThread(new Runnable()
					{
						public void run()
						{
					    	progressBar.setProgress(0);
							progressBar.setMax(maxProgress);
							fileNameText.setText(currentFileName);
						}
					});
				}
				// Example: a 1,048,576-byte file gives a maximum of 10485, and after the first
				// full buffer the label reads 2048/10485.
				public void onProgress(int progress)
				{
					progressBar.setProgress(progress);
					progressString = progress + "/" + maxProgress;
				    progressText.setText(progressString);			
				}
				public void onCancelled()
				{
			    	// Sends 2048 with arg1 0, the same as a normal finish. isCopyCancelled makes
			    	// onMultiCopyResult skip the completion toast, or in move mode the deletion.
			    	isCopyCancelled = true;
			    	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(2048);
						message.arg1 = 0;
						messageHandler.sendMessage(message);
					}
				}
				public void onFinished(boolean hasError)
				{
			    	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(2048);
						// 170 is the out-of-space (or failed copy) code that onMultiCopyResult checks for.
						message.arg1 = (hasError ? 170 : 0);
						messageHandler.sendMessage(message);
					}
				}
			});
			multiCopyTask.execute();
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (multiCopyTask != null)
					{
						multiCopyTask.cancel(true);
						multiCopyTask = null;
					}
				}
			});
		}
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
    		//REMOVE DIALOG TITLE
    		Dialog dialog = super.onCreateDialog(savedInstanceState);
    		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        return dialog;
	    }
	    public interface MultiCopyListener
	    {
	    	public void setTitleForMode(boolean isMoveMode);
	        public void onFileStarted(int maxStep, String fileName);
	    	public void onProgress(int progress);
	        public void onFinished(boolean hasError);
	        public void onCancelled();
	    }		
	}
	// Per-file menu for the tapped entry. The rows post Open 32, Move 2, Copy 1, Delete 4, Rename
	// 8 and Open with 16; Move and Delete first fill clipboardFiles or deleteFiles with
	// selectedFile. Delete and Rename check permission first when MediaUtils.isApi30OrLater() is
	// false, and the fragment dismisses this dialog when it handles any of these messages.
	@SuppressLint({ "DefaultLocale", "InflateParams" })
	public static class SelectionDialog extends DialogFragment
	{	
		public static SelectionDialog newInstance()
		{
			return new SelectionDialog();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
		{
			return inflater.inflate(R.layout.selectiondialoglayout, container, false);
		}
		@Override
		public void onResume()
		{
			super.onResume();
			
			Dialog dialog = getDialog();
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{	
			super.onViewCreated(view, savedInstanceState);
		    
			TextView title = (TextView)view.findViewById(R.id.selection_title);
			title.setText(selectedFile.getName());
			
			//SHOW OPEN OPTION ONLY FOR MEDIA FILES
			LinearLayout layout = null;
			View divider = null;
			divider = view.findViewById(R.id.seperator3);
			layout = (LinearLayout)view.findViewById(R.id.open_option);
			layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
			    	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(32);
						messageHandler.sendMessage(message);
					}
				}
			});
			if (!isMediaFile)
			{
				divider.setVisibility(View.GONE);
				layout.setVisibility(View.GONE);
			} else if (isMediaFile) {
				divider.setVisibility(View.VISIBLE);
				layout.setVisibility(View.VISIBLE);
			}

			layout = (LinearLayout)view.findViewById(R.id.move_option);
			layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (clipboardFiles != null)
			        {
						clipboardFiles.clear();
						clipboardFiles = null;
					}    	
				    clipboardFiles = new ArrayList();
				    clipboardFiles.add(selectedFile);
		        	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(2);
						messageHandler.sendMessage(message);
					}
				}
			});
			layout = (LinearLayout)view.findViewById(R.id.copy_option);
			layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
		        	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(1);
						messageHandler.sendMessage(message);
					}
				}
			});
			layout = (LinearLayout)view.findViewById(R.id.delete_option);
			layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (deleteFiles != null)
			        {
						deleteFiles.clear();
						deleteFiles = null;
					}
				    deleteFiles = new ArrayList();
				    deleteFiles.add(selectedFile);
				    
			        if (MediaUtils.isApi30OrLater())
					{
			    		if (messageHandler != null)
						{
							Message message = messageHandler.obtainMessage(4);
							messageHandler.sendMessage(message);
						}
					} else {
						//SET THE PENDING ACTION
				    	pendingAction = 4;
				    	if (checkWritePermission(selectedFile.getParentFile(), MyApplication.getSavedUri(getActivity().getApplicationContext()), getActivity().getApplicationContext()) == 1) //REQUIRES WRITE PERMISSION
						{
				    		if (messageHandler != null)
							{
								Message message = messageHandler.obtainMessage(4);
								messageHandler.sendMessage(message);
							}
				    	}
					}
				}
			});
			layout = (LinearLayout)view.findViewById(R.id.rename_option);
			layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{					
					if (MediaUtils.isApi30OrLater())
					{
			    		if (messageHandler != null)
						{
							Message message = messageHandler.obtainMessage(8);
							messageHandler.sendMessage(message);
						}
					} else {				
						//SET THE PENDING ACTION AND CHECK PERMISSION CONDITION
						pendingAction = 8;
						if (checkWritePermission(selectedFile.getParentFile(), MyApplication.getSavedUri(getActivity().getApplicationContext()), getActivity().getApplicationContext()) == 1) //REQUIRES WRITE PERMISSION
						{
				    		if (messageHandler != null)
							{
								Message message = messageHandler.obtainMessage(8);
								messageHandler.sendMessage(message);
							}
						}
					}
				}
			});
			layout = (LinearLayout)view.findViewById(R.id.open_with_option);
			layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
		        	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(16);
						messageHandler.sendMessage(message);
					}
				}
			});
		}
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
    		//REMOVE DIALOG TITLE
    		Dialog dialog = super.onCreateDialog(savedInstanceState);
    		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        return dialog;
	    }
	}
	// Asks before deleting. Up to two entry names are listed, with an ellipsis line when there are
	// more, and OK posts 4096, which starts the delete and closes this dialog by its tag. Example:
	// five entries show the first two names and "...". An empty deleteFiles leaves the message
	// unset.
	@SuppressLint({ "DefaultLocale", "InflateParams" })
	public static class DeleteConfirmDialog extends DialogFragment
	{
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
		{
        	FragmentActivity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.title_delete));
            if (deleteFiles.size() > 2)
            {
                builder.setMessage("\r\n" + getString(R.string.txt_delete_msg) + "\r\n\r\n" + "\"" + ((File)deleteFiles.get(0)).getName() + "\"" + "\r\n" +
    	       			"\"" + ((File)deleteFiles.get(1)).getName() + "\"" + "\r\n" + "." + "." + "." + "\r\n");
            } else if (deleteFiles.size() == 2) {
                builder.setMessage("\r\n" + getString(R.string.txt_delete_msg) + "\r\n\r\n" + "\"" + ((File)deleteFiles.get(0)).getName() + "\"" + "\r\n" +
			       			"\"" + ((File)deleteFiles.get(1)).getName() + "\"" + "\r\n");
            } else if (deleteFiles.size() == 1) {
                builder.setMessage("\r\n" + getString(R.string.txt_delete_msg) + "\r\n\r\n" + "\"" + ((File)deleteFiles.get(0)).getName() + "\"" + "\r\n");
            }
            builder.setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(4096);
						messageHandler.sendMessage(message);
					}
                }
            });
            builder.setNegativeButton(getString(R.string.msg_no), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
    		    	// No clears the selection flag, and nothing is deleted.
    		    	isSelectionMode = false;
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            return builder.create();
        }
    }	
	// Deletes every entry of deleteFiles off the main thread and posts message 64 with the
	// outcome. When MediaUtils.isApi30OrLater() is true it deletes through java.io; otherwise each
	// entry is deleted through its document in the saved tree and its path is handed to the media
	// scanner.
	private static class DeleteTask extends AsyncTask<File, Integer, File>
	{
	    private final WeakReference activityRef;
	    private final WeakReference handlerRef;

		public DeleteTask(FragmentHandler handler, Activity context)
		{
	        activityRef = new WeakReference(context);
	        handlerRef = new WeakReference(handler);
		}
		
		/**
		 * Deletes children before their folder, since File.delete removes only empty directories.
		 * Return values are ignored; the caller checks existence afterwards.
		 */
		private void deleteRecursive(File fileOrDirectory)
		{
		    if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null)
		    {
		        for (File child : fileOrDirectory.listFiles())
		        {
		            deleteRecursive(child);
		        }
		    }
		    fileOrDirectory.delete();
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		@Override
		protected File doInBackground(File... target)
		{
			//DELETE FILE(S) AND UPDATE THE MEDIA STORE IF NEEDED
			File result = target[0];
			if (MediaUtils.isApi30OrLater())
			{
				for (int i = deleteFiles.size() - 1; i >= 0; i--)
				{
					deleteRecursive((File)deleteFiles.get(i));
					// Any entry still on disk turns the result into null.
					if (((File)deleteFiles.get(i)).exists()) result = null;
				}
			} else {
				Uri rootTreeUri = MyApplication.getSavedUri(((Activity)activityRef.get()).getApplicationContext());
				for (int i = deleteFiles.size() - 1; i >= 0; i--)
				{
					DocumentFile document = DocumentPaths.findDeepestDocument((File)deleteFiles.get(i), rootTreeUri, ((Activity)activityRef.get()).getApplicationContext());
					// For an entry that is gone, findDeepestDocument gives its nearest existing folder,
					// which is left alone.
					if (((File)deleteFiles.get(i)).exists() && !document.delete()) result = null;
					MediaScannerConnection.scanFile(((Activity)activityRef.get()).getApplicationContext(), new String[]{((File)deleteFiles.get(i)).getAbsolutePath()}, null, null);					
				}
			}
		    // The result is the first argument, the current directory from startDeleting, or null
		    // when an entry could not be deleted.
		    return result;
		}
		/**
		 * Runs on the main thread; the message carries the result in obj for onDeleteFinished.
		 */
		@Override
		protected void onPostExecute(File result)
		{
			if (handlerRef != null)
			{
				Message message = ((FragmentHandler)handlerRef.get()).obtainMessage(64);
				message.obj = result;
				((FragmentHandler)handlerRef.get()).sendMessage(message);
			}
		}
	}
    // Shows why a single copy was refused: the selected file's size and the free space measured by
    // startCopy.
    public static class FileDownloadErrorDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            FragmentActivity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.txt_information));
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setMessage(getString(R.string.txt_cannot_download) + "\r\n\r\n" + getString(R.string.txt_file_size) + " " + MediaUtils.formatFileSize(selectedFile.length()) + "\r\n" + getString(R.string.txt_space_left) + " " + MediaUtils.formatFileSize(freeSpaceBytes));
            builder.setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            return builder.create();
        }
    }
    // Explains the tree grant. OK posts 32769, which closes this dialog and opens the system
    // picker; Cancel only closes it, and pendingAction stays set.
    @SuppressLint("InflateParams")
	public static class GuideDialog extends DialogFragment
    {
		@Override
		public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle bundle)
		{
			return inflater.inflate(R.layout.guidedialoglayout, container, false);
		}
		@Override
		public void onResume()
		{
			super.onResume();
			
		    Dialog dialog = getDialog();
		    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{	
			super.onViewCreated(view, savedInstanceState);
		    
			//INITALIZE VIEW OBJECTS
			TextView title = (TextView)view.findViewById(R.id.guide_title);
			title.setText(getString(R.string.txt_saf_guide));
			Button cancelButton = (Button)view.findViewById(R.id.button_guide_cancel);
			Button confirmButton = (Button)view.findViewById(R.id.button_guide_ok);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	                Dialog dialog = getDialog();
	                dialog.dismiss();
				}
			});
			confirmButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
			    	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(32769);
						messageHandler.sendMessage(message);
					}
				}
			});
		}
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
    		//REMOVE DIALOG TITLE
    		Dialog dialog = super.onCreateDialog(savedInstanceState);
    		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        return dialog;
	    }
    }
    // Lets the user choose the destination volume. Each row posts 32768, with TRUE for internal
    // and FALSE for the other, and showFolderDialog closes this dialog and sets storageType to 1
    // or 2.
    @SuppressLint({ "InflateParams", "DefaultLocale" })
	public static class DriveSelectionDialog extends DialogFragment
	{	
		public static DriveSelectionDialog newInstance()
		{
			return new DriveSelectionDialog();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
		{
			return inflater.inflate(R.layout.driveselectiondialoglayout, container, false);
		}
		@Override
		public void onResume()
		{
			super.onResume();
		    Dialog dialog = getDialog();
		    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{	
			super.onViewCreated(view, savedInstanceState);

			TextView title = (TextView)view.findViewById(R.id.drive_title);
			title.setText(getString(R.string.txt_storage));

			LinearLayout layout = null;
			layout = (LinearLayout)view.findViewById(R.id.internal_option);
			layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
			    	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(32768);
						message.obj = Boolean.TRUE;
						messageHandler.sendMessage(message);
					}
				}
			});
			layout = (LinearLayout)view.findViewById(R.id.external_option);
			layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
		        	if (messageHandler != null)
					{
						Message message = messageHandler.obtainMessage(32768);
						message.obj = Boolean.FALSE;
						messageHandler.sendMessage(message);
					}	
				}
			});
		}
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
    		//REMOVE DIALOG TITLE
    		Dialog dialog = super.onCreateDialog(savedInstanceState);
    		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        return dialog;
	    }
	}
	// Shown when a multi-copy or move ends with code 170.
	public static class FreeSpaceErrorDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            FragmentActivity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.txt_information));
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setMessage("\r\n" + getString(R.string.txt_cannot_download) + "\r\n\r\n");
            builder.setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            return builder.create();
        }
    }
	// Shown when the destination is the current folder or lies inside a folder being copied or
	// moved.
	public static class SameFolderErrorDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            FragmentActivity activity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.txt_error_title));
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setMessage("\r\n" + getString(R.string.txt_samefolder_msg) + "\r\n\r\n");
            builder.setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            return builder.create();
        }
    }
	// Adapter over the fileList instance with two row layouts: folders without a size, and files
	// with a size and a type icon. getView reads the list set by setFiles.
	private static class FileListAdapter extends ArrayAdapter
	{
		private final Context context;
		/**
		 * Row being bound in the latest getView call.
		 */
		private File currentFile;
		private List files;
		private final LayoutInflater inflater;
		private FileListAdapter(Context context, int textViewResourceId, ArrayList objects)
    	{
			super(context, textViewResourceId, objects);
			this.context = context;
			inflater = LayoutInflater.from(context);
			files = objects;
    	}
    	/**
    	 * Calls ArrayAdapter.remove directly, so it does not loop back through the remove override
    	 * below.
    	 */
    	public void removeFile(File file)
    	{
    		super.remove(file);
    	}
		public void setFiles(ArrayList files)
    	{
    		this.files = files;
    	}
    	/**
    	 * Type 1 for folders and 0 for files; the values must stay within 0 to getViewTypeCount()
    	 * - 1.
    	 */
    	@Override
		public int getItemViewType(int position)
		{
			return ((File)files.get(position)).isDirectory() ? 1 : 0; 
		}
		@Override    	
		public View getView(int position, View convertView, ViewGroup parent)
		{
			currentFile = (File)files.get(position);
			View view = null;
			ViewHolder holder = null;
			int type = getItemViewType(position);
			String fileName = "";
			
			//BIND THE VIEW AND DISPLAY ITS COMPONENTS OF THE CURRENT ROW
			if (convertView == null)
			{
				// Folder rows have no size view, so their holder's sizeText stays null. The list
				// recycles a view only into a row of the same type, so file rows always get a
				// holder with sizeText.
				if (type == 1) //DIRECTORIES
				{
					holder = new ViewHolder();
					view = inflater.inflate(R.layout.microsdcardrowdirectorylayout, parent, false);
				} else { //FILES
					holder = new ViewHolder();
					view = inflater.inflate(R.layout.microsdcardrowlayout, parent, false);
					holder.sizeText = (TextView)view.findViewById(R.id.item_size);
				}
				holder.thumbnail = (SquareImageView)view.findViewById(R.id.file_thumbnail);
				holder.nameText = (TextView)view.findViewById(R.id.item_name);
				holder.container = (LinearLayout)view.findViewById(R.id.file_name_info_container);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
				view = convertView;				
			}
			
			//SET THUMBNAIL AND TEXT BASED ON THE FILE CONDITIONS
			fileName = currentFile.getName();
			holder.nameText.setText(fileName);
			// Folders get the folder icon; files get their size and the first matching icon among
			// video, audio and image, or else the document icon.
			if (currentFile.isDirectory())
			{
				holder.thumbnail.setImageResource(R.drawable.file_folder_white_48);
			} else if (!currentFile.isDirectory()) { //NOT DIRECTORY
				holder.sizeText.setText(MediaUtils.formatFileSize(currentFile.length()));
				if (MediaUtils.isVideoFile(currentFile.getName()))
				{
					holder.thumbnail.setImageResource(R.drawable.file_movie_white_48);
				} else if (MediaUtils.isAudioFile(currentFile.getName())) {
					holder.thumbnail.setImageResource(R.drawable.file_music_white_48);
				} else if (MediaUtils.isImageFile(currentFile.getName())) {
					holder.thumbnail.setImageResource(R.drawable.file_photo_white_48);
				} else { //NOT DIRECTORY OR VIDEO OR AUDIO OR IMAGE
					holder.thumbnail.setImageResource(R.drawable.file_document_white_48);
				} 
			} //END OF FILE
			return view;
		}
		@Override
        public void remove(Object item)
        {
            // Routes any remove through removeFile.
            removeFile((File)item);
        }
        @Override
		public int getViewTypeCount()
		{
			return 2;
		}
		private static class ViewHolder
		{
			public SquareImageView thumbnail;
			public TextView nameText;
			public TextView sizeText;
			private LinearLayout container;
		}
	}
	// Orders entries by lower-cased name. Example: apple.txt, Banana.txt and cherry.txt sort in
	// that order, although an exact comparison would put Banana.txt first. Names that differ only
	// in case compare as 0 and keep their listing order, since Collections.sort is stable.
	private static class FileNameComparator implements Comparator
	{
		public int compare(Object a1, Object a2)
		{
		    return compareNames((File)a1, (File)a2);
		}
		public int compareNames(File file1, File file2)
		{
            String fileName1 = file1.getName().toLowerCase();
            String fileName2 = file2.getName().toLowerCase();
			return fileName1.compareTo(fileName2);
		}  
	}
}
