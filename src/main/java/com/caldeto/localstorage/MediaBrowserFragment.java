/*
 * Lets the user browse the device's MediaStore in three levels: four category folders, the bucket
 * folders of one category, and the files of one bucket. Downloads skip the bucket level and list
 * their files directly. MediaListAdapter shows the shared items list, and category and bucket
 * loads fill a fresh list on a per-load single-thread executor before handing it to the adapter on
 * the UI thread. Tapping a file sets the static selectedItem, then either opens
 * OptionsDialogFragment or posts OPEN_SELECTED; the dialog's rows post messages to the static
 * ActionHandler, which calls deleteSelected, openWithOtherApp or openSelected on the fragment it
 * holds. Audio plays through a bound MusicPlayServiceMediaStore, whose local broadcasts drive the
 * title, timer and play button of the bottom bar. The static viewMode decides what Back does and
 * which icon folder rows show.
 */
package com.caldeto.localstorage;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.storage.FileEntry;
import app.storage.MediaUtils;

import com.caldeto.usbotgtrial.MyApplication;
import com.caldeto.usbotgtrial.R;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Much of the state is static so that the static nested dialog and adapter can read it:
 * selectedItem, the selection lists, audioList, photoUris, viewMode and the message handler. It is
 * shared by every instance, and each onCreateView resets part of it.
 */
public class MediaBrowserFragment extends Fragment {
    //-----------------------------------------------------------------------------------------
    static final int LOCAL_STORAGE_ROOT_FOLDERS = 1;
    /**
     * The view modes are the values stored in the static viewMode. onItemClick and the load
     * callbacks set them, and the Back key listener switches on them.
     */
    static final int LOCAL_STORAGE_SUB_FOLDERS = 2;
    static final int LOCAL_STORAGE_BUCKET_FILES = 4;

    // Media category being browsed
    private static final int MEDIA_VIDEO = 1;
    /**
     * mediaKind holds one of these values. loadCategory's switch has cases only for video, audio
     * and images, so Downloads are listed by loadDownloads and never go through loadCategory.
     */
    private static final int MEDIA_AUDIO = 2;
    private static final int MEDIA_IMAGES = 4;
    private static final int MEDIA_DOWNLOADS = 8;

    // Messages handled by the fragment's handler
    private static final int DELETE_SELECTED = 1;
    /**
     * These are the msg.what codes that ActionHandler.handleMessage dispatches. The options dialog
     * sends them, and onItemClick sends OPEN_SELECTED when the default media action applies.
     */
    private static final int OPEN_WITH_OTHER_APP = 2;
    private static final int OPEN_SELECTED = 4;

    // Values of the menu choice setting
    private static final int DEFAULT_MEDIA_ACTION = 0;
    /**
     * menuChoice is parsed with Integer.parseInt and compared with these values. onCreateView sets
     * it to "1", which equals DEFAULT_PROMPT_FOR_ACTION, so a tap on a media file opens the dialog
     * with its Open row shown.
     */
    private static final int DEFAULT_PROMPT_FOR_ACTION = 1;

    /**
     * Used as the bucket's display name when a MediaStore row has no BUCKET_DISPLAY_NAME.
     */
    private static final String MEDIASTORE_ROOT_DIR = "Root Directory";
    /**
     * These four names label the category entries that showRootFolders builds. onItemClick
     * switches on the display name, so each one must match its case label there exactly.
     */
    private static final String MEDIASTORE_VIDEOS = "Videos";
    private static final String MEDIASTORE_AUDIOS = "Audios";
    private static final String MEDIASTORE_IMAGES = "Images";
    private static final String MEDIASTORE_DOWNLOADS = "Downloads";

    /**
     * These are the local broadcast actions that onCreate registers mediaReceiver for.
     * AUDIO_FILE_NAME_RECEIVER_MEDIASTORE is also the extra key from which the receiver reads the
     * track title.
     */
    private static final String AUDIO_FILE_NAME_RECEIVER_MEDIASTORE = "UPDATE AUDIO FILE NAME_MEDIASTORE";
    private static final String PROGRESS_START_RECEIVER_MEDIASTORE = "START_PROGRESSBAR_TIMER_MEDIASTORE";
    private static final String PROGRESS_STOP_RECEIVER_MEDIASTORE = "STOP_PROGRESSBAR_TIMER_MEDIASTORE";
    private static final String MEDIASTORE_EXIT_NOTIFICATION = "EXIT_FROM_NOTIFICATION_MEDIASTORE";
    private static final String PLAY_AUDIOFILE_STATE_RECEIVER_MEDIASTORE = "UPDATE_PLAYNPAUSE_IMAGE_MEDIASTORE";
    private static final String STOP_MUSIC_PLAYER_MEDIASTORE = "STOP_MUSIC_PLAYER_MEDIASTORE";
    //-----------------------------------------------------------------------------------------
    public Handler uiHandler = new Handler();
    public View rootView = null;
    public ListView listView = null;
    public TextView titleView = null;
    public MediaListAdapter adapter = null;
    /**
     * Holds FileEntry objects. Each background load and each bucket tap assigns a new list here,
     * while showRootFolders(true) and the query methods clear it in place.
     */
    public ArrayList items = null;
    /**
     * Set by onItemClick before a category is loaded. loadCategory and the bucket-tap task read it
     * to choose which query to run.
     */
    private int mediaKind = 22;
    private OptionsDialogFragment optionsDialog = null;
    public ProgressBar progressBar;
    /**
     * When a bucket is opened, the list's first visible position is pushed here. loadCategory pops
     * it when Back from that bucket sets restoreScroll. Entering a category or going back to the
     * root clears the stack.
     */
    private final Stack scrollPositions = new Stack<>();
    private boolean restoreScroll = false;
    /**
     * Set true by Back from a bucket's files and false when a category is chosen. If the reloaded
     * category then comes back empty, loadCategory goes on up to the root folders.
     */
    public boolean returningFromBucket;
    /**
     * Written by loadCategory's background task from the query's return value, which is true when
     * the list is empty, and read in that load's UI-thread callback.
     */
    public boolean categoryEmpty;
    //-----------------------------------------------------------------------------------------
    public ImageButton playPauseButton = null;
    public ImageButton previousButton = null;
    public ImageButton nextButton = null;
    public ImageButton shuffleButton = null;
    public ImageButton repeatOneButton = null;
    //-----------------------------------------------------------------------------------------
    public SeekBar seekBar = null;
    public TextView elapsedText = null;
    public TextView totalText = null;
    /**
     * Set true when openSelected starts audio and false on Back, on the progress-start broadcast
     * and in stopPlayback. The receiver writes it inside a synchronized block.
     */
    public boolean playbackActive = false;
    public TextView titleText = null;
    //-----------------------------------------------------------------------------------------
    public MusicPlayServiceMediaStore player = null;
    public ServiceConnection serviceConnection = null;
    public Intent serviceIntent = null;
    /**
     * Guards bindPlaybackService against binding twice. stopPlayback and onDestroy unbind only
     * while it is true, and then reset it.
     */
    public boolean isBound = false;
    //-----------------------------------------------------------------------------------------
    // Removes the selected entry from the list once the request returns RESULT_OK
    ActivityResultLauncher deleteRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                // selectedItems holds the one entry that the dialog's delete row stored.
                // List.remove(Object) takes out the first equal element of items.
                // removeSelectedFromList still reads selectedItems.get(0), so it must run before
                // the selection lists are cleared below.
                items.remove(selectedItems.get(0));
                removeSelectedFromList();
                if (selectedUris != null) {
                    selectedUris.clear();
                    selectedUris = null;
                }
                if (selectedItems != null) {
                    selectedItems.clear();
                    selectedItems = null;
                }
                // items may be the same list the adapter already holds. Handing it over again and
                // notifying redraws the rows without the deleted entry.
                adapter.replaceItems(items);
                adapter.notifyDataSetChanged();
            } else {
                result.getResultCode();
            }
        }
    });
    //-----------------------------------------------------------------------------------------
    private static class ActionHandler extends Handler {
        /**
         * Weak, so the static handler does not keep a destroyed fragment alive. setFragment is
         * called from onCreateView, so a new view instance takes over the messages.
         */
        private WeakReference fragmentRef;

        /**
         * onCreateView passes the main looper, so handleMessage runs on the UI thread. The
         * fragment methods it calls dismiss dialogs and start activities there.
         */
        public ActionHandler(Looper looper) {
            super(looper);
        }

        /**
         * Clears the old reference before replacing it, so only the fragment registered most
         * recently can receive the messages.
         */
        public void setFragment(MediaBrowserFragment frag) {
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
            fragmentRef = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            // The fragment is read when the message is handled, not when it is sent, so a message
            // posted before the view was recreated reaches the new instance.
            MediaBrowserFragment frag = (MediaBrowserFragment) fragmentRef.get();
            // Codes other than the three handled ones fall through to the base handler with no
            // action.
            switch (msg.what) {
                case DELETE_SELECTED: frag.deleteSelected();
                        break;
                case OPEN_WITH_OTHER_APP: frag.openWithOtherApp();
                        break;
                case OPEN_SELECTED: frag.openSelected();
                        break;
            }
            super.handleMessage(msg);
        }
    }
    //-----------------------------------------------------------------------------------------
    public static ActionHandler messageHandler = null;
    /**
     * Static so the static MediaListAdapter can read it in getView to choose between the folder
     * icon and the back icon.
     */
    public static int viewMode = LOCAL_STORAGE_ROOT_FOLDERS;
    /**
     * Static flag for audio in progress. openSelected sets it, and stopPlayback and onDestroy
     * clear it. While it is set, taps on audio rows switch tracks, other taps stop playback, and
     * Back stops playback instead of navigating.
     */
    public static boolean isPlayingAudio = false;
    /**
     * Read by OptionsDialogFragment.onViewCreated to show or hide the Open row. onItemClick sets
     * it before the dialog is shown.
     */
    public static boolean showOpenOption = false;

    /**
     * Filled from player.getDuration() when the progress-start broadcast arrives. progressTicker
     * divides by it through MediaUtils.percentOf.
     */
    public int durationMs = 0;
    /**
     * Read once in onCreate from the default display's rotation.
     */
    public int displayRotation = 0;
    public String menuChoice = "1";
    public static SharedPreferences preferences = null;

    /**
     * Static so that the static OptionsDialogFragment and the methods run by ActionHandler all act
     * on the row the user last tapped. onItemClick overwrites it on every tap.
     */
    public static FileEntry selectedItem = null;
    //-----Selection--------------------------------------------------------------------------------
    // Uri of the entry chosen for deletion
    public static ArrayList selectedUris = null;
    // Entry chosen for deletion
    public static ArrayList selectedItems = null;
    //-----MUSICPLAYERUI----------------------------------------------------------------------------
    // An ArrayList that stores all of the audio tracks.
    public static ArrayList audioList = null;
    // An ArrayList that stores the uris of all of the photos.
    public static ArrayList photoUris = null;
    // Index of the selected audio track.
    public static int audioIndex = 0;
    // Index of the selected photo.
    public static int photoIndex = 0;
    // Elapsed time text shown by the progress ticker.
    public String timeLabel = "";
    // Seek bar progress shown by the progress ticker.
    public int progressValue = 0;
    //---------------------------------------------------------------------------------------------
    private static class NameComparator implements Comparator<FileEntry> {
        /**
         * Compares lowercased display names, so case does not affect order. For example,
         * "beta.mp3" and "Alpha.mp3" sort as Alpha, then beta. The lowercasing uses the default
         * locale.
         */
        @Override
        public int compare(FileEntry a, FileEntry b) {
            String aName = a.getDisplayName().toLowerCase();
            String bName = b.getDisplayName().toLowerCase();
            return aName.compareTo(bName);
        }
    }
    //---------------------------------------------------------------------------------------------
    private void removeDuplicateNames(List list) {
        // Keeps the first entry with each display name and removes the later ones in place,
        // comparing every pair. After a removal, size shrinks and j steps back, so the element
        // shifted into slot j is also checked. Worked case: names [a, b, a, a] give, at i=0, j=2
        // removed (size 3, j back to 1), then j=2 now holds the old last "a", which is also
        // removed, leaving [a, b].
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String a = ((FileEntry) list.get(i)).getDisplayName();
            for (int j = i + 1; j < size; j++) {
                String b = ((FileEntry) list.get(j)).getDisplayName();
                if (a.equals(b)) {
                    list.remove(j);
                    size = size - 1;
                    j = j - 1;
                }
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    private void removeDuplicateIds(List list) {
        // Same removal scheme as removeDuplicateNames, keyed on getId(). In bucket listings that
        // value is the one later passed as BUCKET_ID, so each bucket is kept once, as its first
        // row.
        int size = list.size();
        // As a worked case, a bucket with 30 audio rows gives 30 bucket entries with one getId()
        // value, and this loop collapses them to the first of them.
        for (int i = 0; i < size; i++) {
            long a = ((FileEntry) list.get(i)).getId();
            for (int j = i + 1; j < size; j++) {
                long b = ((FileEntry) list.get(j)).getId();
                if (a == b) {
                    list.remove(j);
                    size = size - 1;
                    j = j - 1;
                }
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    private void loadCategory() {
        // The bar is shown on the UI thread before the background work starts. The callback hides
        // it once the new list is in the adapter.
        progressBar.setVisibility(View.VISIBLE);
        // A new single-thread executor is made per load and shut down from the UI-thread callback
        // once the results are applied. The query fills a new items list off the UI thread; the
        // adapter keeps showing its own list until it is handed the new one on the UI thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh list is assigned before the query. The query methods clear it and add to
                // it, so the adapter's current list stays as it is until replaceItems runs below.
                items = new ArrayList<>();
                categoryEmpty = false;
                // Any value without a case here, MEDIA_DOWNLOADS included, leaves items empty and
                // categoryEmpty false.
                switch (mediaKind) {
                    case MEDIA_AUDIO: {
                        categoryEmpty = queryAudio(true, 0L);
                        break;
                    }
                    case MEDIA_IMAGES: {
                        categoryEmpty = queryImages(true, 0L);
                        break;
                    }
                    case MEDIA_VIDEO: {
                        categoryEmpty = queryVideos(true, 0L);
                        break;
                    }
                }
                // getActivity() is read on the worker thread. All list and view updates happen
                // inside the posted Runnable, because views may be touched only on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The only task has reached its last step, so shutting down lets the
                        // executor's thread end instead of staying idle.
                        executor.shutdown();
                        adapter.replaceItems(items);
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        // Back from a bucket pops the position pushed when that bucket was opened.
                        // For example, a bucket opened while row 12 was first on screen brings the
                        // category list back to row 12. Any other load scrolls to the top.
                        if (restoreScroll) {
                            if (!scrollPositions.isEmpty()) {
                                int position = (int)scrollPositions.pop();
                                listView.setSelection(position);
                            }
                            else
                                listView.setSelection(0);
                            restoreScroll = false;
                        }
                        else
                            listView.setSelection(0);
                        // Set after every category load, so the next Back returns to the root
                        // folders and folder rows are drawn with the back icon.
                        viewMode = LOCAL_STORAGE_SUB_FOLDERS;
                        // This handles the case where returning from a bucket finds the category
                        // now empty, for example after its last file was deleted: the root folders
                        // are shown at once instead of an empty list.
                        if (returningFromBucket) {
                            if (categoryEmpty) {
                                restoreScroll = false;
                                showRootFolders(true);
                                viewMode = LOCAL_STORAGE_ROOT_FOLDERS;
                            }
                        }
                    }
                });
            }
        });
    }
    //---------------------------------------------------------------------------------------------
    // Display Toast Message
    private void showToast(final String message) {
        // Posts to the UI thread, so it can be called from worker threads. When the fragment is no
        // longer attached, getActivity() returns null and no toast is shown.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    //---------------------------------------------------------------------------------------------
    private boolean queryAudio(boolean listBuckets, long folderIdToLoad) {
        // With listBuckets true, every audio row whose DATA file exists becomes one bucket entry,
        // made from BUCKET_ID and its name. With false, it lists the files of the single bucket
        // folderIdToLoad. Both modes then de-duplicate, sort and rebuild audioList, and the result
        // is true when items ends up empty.
        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        Cursor cursor = null;
        if (listBuckets == true) {
            // BUCKET_ID fetches duplicates
            String[] projection = {
                    MediaStore.Audio.Media.BUCKET_ID,
                    MediaStore.Audio.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Audio.Media.DATA};
            // No selection is given, so the cursor returns one row per audio file. Each row adds a
            // bucket entry, and the de-duplication after the loop reduces these to one per bucket.
            cursor = contentResolver.query(contentUri, projection, null, null, null);
            // Runs on the list the caller just assigned, so whatever it held before is dropped
            // before rows are added.
            items.clear();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.BUCKET_ID);
                    int bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME);
                    int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    do {
                        long folderId = cursor.getLong(bucketIdColumn);
                        String folderName = cursor.getString(bucketNameColumn);
                        String file = cursor.getString(dataColumn);
                        if (folderName == null)
                            folderName = MEDIASTORE_ROOT_DIR;
                        // Rows whose DATA path is null, or whose file no longer exists on disk
                        // according to File.exists, are skipped. A bucket appears only if at least
                        // one of its files is present.
                        if (file != null) {
                            if (fileExists(file)) {
                                FileEntry folder = FileEntry.of(folderId, null, folderName, null,false, true, null, null);
                                items.add(folder);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        } else {
            if (listBuckets == false) {
                String[] projection = {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.RELATIVE_PATH,
                        MediaStore.Audio.Media.MIME_TYPE,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DATA};
                // The bucket id is concatenated into the selection as a number, and no selection
                // arguments are passed.
                String selection = MediaStore.Audio.Media.BUCKET_ID + "=" + folderIdToLoad;
                cursor = contentResolver.query(contentUri, projection, selection, null, null);
                items.clear();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                        int displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                        int relativePathColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH);
                        int mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
                        int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                        do {
                            long id = cursor.getLong(idColumn);
                            String name = cursor.getString(displayNameColumn);
                            String relative_path = cursor.getString(relativePathColumn);
                            // Drops the last character of RELATIVE_PATH. For a value such as
                            // "Music/Album/", this gives "Music/Album", which is kept as the
                            // entry's path.
                            String relPath = relative_path.substring(0, relative_path.length() - 1);
                            String mimeType = cursor.getString(mimeColumn);
                            long size = cursor.getLong(sizeColumn);
                            String file = cursor.getString(dataColumn);
                            // .../content/media/external/audio/media/ID
                            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), id);
                            if (file != null) {
                                if (fileExists(file)) {
                                    FileEntry item = FileEntry.of(id, uri, name, relPath, false, false, MediaUtils.formatFileSize(size), mimeType);
                                    items.add(item);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                }
            }
        }
        // Post-processing runs only when a cursor was returned. With a null cursor, items stays
        // empty and the method returns true.
        if (cursor != null) {
            cursor.close();
            if (items != null) {
                // Lists of 0 or 1 entries need neither de-duplication nor sorting. Buckets are
                // de-duplicated by getId(), files by display name.
                if (items.size() >= 2) {
                    if (listBuckets == true)
                        removeDuplicateIds(items);
                    else
                        removeDuplicateNames(items);
                    Collections.sort(items, new NameComparator());
                }
                // The old list is replaced by a new one built from this listing. In bucket mode
                // its entries are bucket folders filtered by isAudioFile on their display names.
                if (audioList != null) {
                    audioList.clear();
                    audioList = null;
                }
                audioList = new ArrayList<>();
                for (int i = 0; i < items.size(); i++)
                    if (MediaUtils.isAudioFile(((FileEntry)items.get(i)).getDisplayName()))
                        audioList.add(items.get(i));
            }
        }
        // Returns true when the list ended up empty, not when entries were found. loadCategory
        // stores this in categoryEmpty and goes back to the category folders when a reload after Back
        // comes out empty.
        if (items.isEmpty()) {
            return true;
        }else{
            return false;
        }
    }
    //---------------------------------------------------------------------------------------------
    private void listAudioFolder() {
        // selectedItem is the bucket entry just tapped, and its getId() is the BUCKET_ID recorded
        // when the buckets were listed.
        queryAudio(false, selectedItem.getId());
    }
    //---------------------------------------------------------------------------------------------
    // List MediaStore.Downloads entries
    private void loadDownloads() {
        // Called from onItemClick on the UI thread, so unlike the category loads this query and
        // the adapter update run on the calling thread. There is no bucket level: every download
        // whose file exists is listed directly.
        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri contentUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        String[] projection = {
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.RELATIVE_PATH,
                MediaStore.Downloads.MIME_TYPE,
                MediaStore.Downloads.SIZE,
                MediaStore.Downloads.DATA};
        // Lists every row of the Downloads collection, with no selection.
        Cursor cursor = contentResolver.query(contentUri, projection, null, null, null);
        items.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                int displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                int relativePathColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH);
                int mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.MIME_TYPE);
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE);
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATA);
                do {
                    long id = cursor.getLong(idColumn);
                    String name = cursor.getString(displayNameColumn);
                    String relative_path = cursor.getString(relativePathColumn);
                    // Drops the last character of RELATIVE_PATH, as the file queries do.
                    String relPath = relative_path.substring(0, relative_path.length() - 1);
                    String mimeType = cursor.getString(mimeColumn);
                    long size = cursor.getLong(sizeColumn);
                    String file = cursor.getString(dataColumn);
                    Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), id);
                    if (file != null) {
                        if (fileExists(file)) {
                            FileEntry item = FileEntry.of(id, uri, name, relPath, false, false, MediaUtils.formatFileSize(size), mimeType);
                            items.add(item);
                        }
                    }
                } while (cursor.moveToNext());
                // De-duplication by display name and sorting run only when the cursor had a first
                // row, and only when two or more entries were kept.
                if (items != null) {
                    if (items.size() >= 2) {
                        removeDuplicateNames(items);
                        Collections.sort(items, new NameComparator());
                    }
                }
            }
            cursor.close();
        }
        // Rebuilt like the bucket listings do, so audio and images opened here play from this list.
        audioList = new ArrayList<>();
        photoUris = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (MediaUtils.isAudioFile(((FileEntry)items.get(i)).getDisplayName()))
                audioList.add(items.get(i));
            else if (MediaUtils.isImageFile(((FileEntry)items.get(i)).getDisplayName()))
                photoUris.add(((FileEntry)items.get(i)).getUri().toString());
        // The adapter takes the list now and redraws. viewMode is then set to SUB_FOLDERS by
        // onItemClick after this returns.
        adapter.replaceItems(items);
        adapter.notifyDataSetChanged();
    }
    //---------------------------------------------------------------------------------------------
    private boolean queryImages(boolean listBuckets, long folderIdToLoad) {
        // Follows the same two modes as queryAudio, using the Images collection. Afterwards it
        // rebuilds photoUris instead of audioList.
        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        Cursor cursor = null;
        if (listBuckets == true) {
            // BUCKET_ID fetches duplicates
            String[] projection = {
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA};
            // No selection is given, so there is one bucket entry per image row until
            // removeDuplicateIds collapses them.
            cursor = contentResolver.query(contentUri, projection, null, null, null);
            items.clear();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
                    int bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    do {
                        long folderId = cursor.getLong(bucketIdColumn);
                        String folderName = cursor.getString(bucketNameColumn);
                        String file = cursor.getString(dataColumn);
                        if (folderName == null)
                            folderName = MEDIASTORE_ROOT_DIR;
                        if (file != null) {
                            if (fileExists(file)) {
                                FileEntry folder = FileEntry.of(folderId, null, folderName, null,false, true, null, null);
                                items.add(folder);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        } else {
            if (listBuckets == false) {
                String[] projection = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.RELATIVE_PATH,
                        MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DATA};
                // The bucket id is concatenated into the selection as a number, and no selection
                // arguments are passed.
                String selection = MediaStore.Images.Media.BUCKET_ID + "=" + folderIdToLoad;
                cursor = contentResolver.query(contentUri, projection, selection, null, null);
                items.clear();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                        int displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                        int relativePathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH);
                        int mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
                        int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        do {
                            long id = cursor.getLong(idColumn);
                            String name = cursor.getString(displayNameColumn);
                            String relative_path = cursor.getString(relativePathColumn);
                            // Drops the trailing character of RELATIVE_PATH, as in queryAudio.
                            String relPath = relative_path.substring(0, relative_path.length() - 1);
                            String mimeType = cursor.getString(mimeColumn);
                            long size = cursor.getLong(sizeColumn);
                            String file = cursor.getString(dataColumn);
                            // .../content/media/external/images/media/ID
                            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), id);
                            if (file != null) {
                                if (fileExists(file)) {
                                    FileEntry item = FileEntry.of(id, uri, name, relPath, false, false, MediaUtils.formatFileSize(size), mimeType);
                                    items.add(item);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                }
            }
        }
        if (cursor != null) {
            cursor.close();
            if (items != null) {
                if (items.size() >= 2) {
                    if (listBuckets == true)
                        removeDuplicateIds(items);
                    else
                        removeDuplicateNames(items);
                    Collections.sort(items, new NameComparator());
                }
                // photoUris holds the content URI strings of the image entries last listed. The
                // photo viewer receives it and an index into it.
                if (photoUris != null) {
                    photoUris.clear();
                    photoUris = null;
                }
                photoUris = new ArrayList<>();
                for (int i = 0; i < items.size(); i++)
                    if (MediaUtils.isImageFile(((FileEntry)items.get(i)).getDisplayName()))
                        photoUris.add(((FileEntry)items.get(i)).getUri().toString());
            }
        }
        // Returns true when nothing was listed. loadCategory uses this value to leave an emptied
        // category after Back.
        if (items.isEmpty()) {
            return true;
        }else{
            return false;
        }
    }
    //---------------------------------------------------------------------------------------------
    private void listImageFolder() {
        // selectedItem is the tapped bucket entry, and its getId() is used as the BUCKET_ID
        // filter.
        queryImages(false, selectedItem.getId());
    }
    //---------------------------------------------------------------------------------------------
    private boolean queryVideos(boolean listBuckets, long folderIdToLoad) {
        // Follows the same two modes as queryAudio, using the Video collection. It rebuilds
        // neither audioList nor photoUris.
        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        Cursor cursor = null;
        if (listBuckets == true) {
            // BUCKET_ID fetches duplicates
            String[] projection = {
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATA};
            // No selection is given, so there is one bucket entry per video row until
            // removeDuplicateIds collapses them.
            cursor = contentResolver.query(contentUri, projection, null, null, null);
            items.clear();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID);
                    int bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                    int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    do {
                        long folderId = cursor.getLong(bucketIdColumn);
                        String folderName = cursor.getString(bucketNameColumn);
                        String file = cursor.getString(dataColumn);
                        if (folderName == null)
                            folderName = MEDIASTORE_ROOT_DIR;
                        if (file != null) {
                            if (fileExists(file)) {
                                FileEntry folder = FileEntry.of(folderId, null, folderName, null,false, true, null, null);
                                items.add(folder);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        } else {
            if (listBuckets == false) {
                String[] projection = {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.RELATIVE_PATH,
                        MediaStore.Video.Media.MIME_TYPE,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DATA};
                // The bucket id is concatenated into the selection as a number, and no selection
                // arguments are passed.
                String selection = MediaStore.Video.Media.BUCKET_ID + "=" + folderIdToLoad;
                cursor = contentResolver.query(contentUri, projection, selection, null, null);
                items.clear();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                        int displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                        int relativePathColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RELATIVE_PATH);
                        int mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
                        int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                        do {
                            long id = cursor.getLong(idColumn);
                            String name = cursor.getString(displayNameColumn);
                            String relative_path = cursor.getString(relativePathColumn);
                            // Drops the trailing character of RELATIVE_PATH, as the other file
                            // queries do.
                            String relPath = relative_path.substring(0, relative_path.length() - 1);
                            String mimeType = cursor.getString(mimeColumn);
                            long size = cursor.getLong(sizeColumn);
                            String file = cursor.getString(dataColumn);
                            // .../content/media/external/video/media/ID
                            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), id);
                            if (file != null) {
                                if (fileExists(file)) {
                                    FileEntry item = FileEntry.of(id, uri, name, relPath, false, false, MediaUtils.formatFileSize(size), mimeType);
                                    items.add(item);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                }
            }
        }
        if (cursor != null) {
            cursor.close();
            if (items != null) {
                if (items.size() >= 2) {
                    if (listBuckets == true)
                        removeDuplicateIds(items);
                    else
                        removeDuplicateNames(items);
                    Collections.sort(items, new NameComparator());
                }
            }
        }
        // Returns true when nothing was listed. loadCategory stores this in categoryEmpty.
        if (items.isEmpty()) {
            return true;
        }else{
            return false;
        }
    }
    //---------------------------------------------------------------------------------------------
    private void listVideoFolder() {
        // selectedItem is the tapped bucket entry, and its getId() is used as the BUCKET_ID
        // filter.
        queryVideos(false, selectedItem.getId());
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for the options menu.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //MUSICPLAYERUI
        IntentFilter filter = new IntentFilter(AUDIO_FILE_NAME_RECEIVER_MEDIASTORE);
        // One filter carries all six actions. The receiver is registered with the application
        // context's LocalBroadcastManager, and onDestroy unregisters it from the same instance, so
        // the two calls must stay paired.
        filter.addAction(PROGRESS_START_RECEIVER_MEDIASTORE);
        filter.addAction(PROGRESS_STOP_RECEIVER_MEDIASTORE);
        filter.addAction(MEDIASTORE_EXIT_NOTIFICATION);
        filter.addAction(PLAY_AUDIOFILE_STATE_RECEIVER_MEDIASTORE);
        filter.addAction(STOP_MUSIC_PLAYER_MEDIASTORE);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mediaReceiver, filter);

        // Reads the rotation through the WindowManager of the hosting activity.
        displayRotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }
    //---------------------------------------------------------------------------------------------
    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the broadcast action. The title update is the first case, and it
            // applies only when the title view exists and the extra is present.
            if (AUDIO_FILE_NAME_RECEIVER_MEDIASTORE.equals(intent.getAction())) {
                String name = intent.getStringExtra(AUDIO_FILE_NAME_RECEIVER_MEDIASTORE);
                if (titleText != null) {
                    if (name != null)
                        titleText.setText(name);
                }
            }else{
                if (PROGRESS_START_RECEIVER_MEDIASTORE.equals(intent.getAction())) {
                    // Needs player to be connected, because getDuration() is called on it. The
                    // duration stored here is the divisor progressTicker uses on every update.
                    durationMs = player.getDuration();
                    String duration = MediaUtils.formatDuration(durationMs);
                    if (totalText != null) {
                        if (duration != null)
                            totalText.setText(duration);
                    }
                    synchronized (this) {
                        playbackActive = false;
                    }
                    // Starts the ticker 100 ms later, and it then reschedules itself.
                    uiHandler.postDelayed(progressTicker, 100);
                }else{
                    if (PROGRESS_STOP_RECEIVER_MEDIASTORE.equals(intent.getAction())) {
                        // Cancels the pending ticker, so the seek bar and elapsed time stop
                        // changing.
                        uiHandler.removeCallbacks(progressTicker);
                    }else{
                        if (MEDIASTORE_EXIT_NOTIFICATION.equals(intent.getAction())) {
                            // Marks the session inactive, tears playback down, and then finishes
                            // the hosting activity.
                            MyApplication.setSessionActive(false);
                            stopPlayback();
                            getActivity().finish();
                        }else{
                            if (PLAY_AUDIOFILE_STATE_RECEIVER_MEDIASTORE.equals(intent.getAction())) {
                                // Sets the play/pause icon from the player's current state.
                                if (player.isPlaying())
                                    playPauseButton.setImageResource(R.drawable.ic_music_player_pause);
                                else
                                    if (!player.isPlaying())
                                        playPauseButton.setImageResource(R.drawable.ic_music_player_play);
                            }else{
                                if (STOP_MUSIC_PLAYER_MEDIASTORE.equals(intent.getAction())) {
                                    // Shows a toast, then clears the player, the service and the
                                    // bottom bar through stopPlayback.
                                    showToast(getString(R.string.msg_finished));
                                    stopPlayback();
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    //---------------------------------------------------------------------------------------------
    public void playAudioTrack() {
        // Picks the first entry of audioList whose URI string equals the selected item's. If none
        // matches, audioIndex keeps its previous value and that track is played.
        if (audioList == null)
            return;

        if (audioList != null && !audioList.isEmpty()) {
            for (int i = 0; i < audioList.size(); i++)
                if (selectedItem.getUri().toString().equals(((FileEntry)audioList.get(i)).getUri().toString())) {
                    audioIndex = i;
                    break;
                }
        }

        // Update play/pause button icon
        playPauseButton.setImageResource(R.drawable.ic_music_player_pause);
        // The ticker is cancelled and the seek bar reset to 0 of 100 before the track changes. The
        // ticker is posted again when the next progress-start broadcast arrives.
        uiHandler.removeCallbacks(progressTicker);
        seekBar.setProgress(0);
        seekBar.setMax(100);
        player.playFromIndex(audioIndex);
    }
    //---------------------------------------------------------------------------------------------
    // This method is used to set the values for the ListView.
    public void setupList() {
        // The empty-state text is shown by the ListView whenever the adapter reports no rows.
        listView = rootView.findViewById(R.id.listView);
        TextView emptyView = rootView.findViewById(R.id.list_empty_state);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored statically before any branch, so the dialog and the handler methods act
                // on this row.
                selectedItem = (FileEntry)adapter.getItem(position);

                // An entry reporting both isFolder() and isCategory() is handled as one of the
                // four category folders. isFolder() alone is handled as a bucket folder. Neither
                // is handled as a file.
                if (selectedItem.isFolder()) {
                    if (selectedItem.isCategory()) {
                        // Entering a category starts a new navigation, so scroll positions saved
                        // in another category are dropped.
                        scrollPositions.clear();
                        restoreScroll = false;
                        // Dispatches on the display name, so these cases must match the names that
                        // showRootFolders builds. A bucket whose own name equals one of them is
                        // still routed by the isCategory() test above.
                        switch (selectedItem.getDisplayName()) {
                            case MEDIASTORE_AUDIOS: mediaKind = MEDIA_AUDIO;
                                                    returningFromBucket = false;
                                                    loadCategory();
                                                    break;
                            case MEDIASTORE_IMAGES: mediaKind = MEDIA_IMAGES;
                                                    returningFromBucket = false;
                                                    loadCategory();
                                                    break;
                            case MEDIASTORE_VIDEOS: mediaKind = MEDIA_VIDEO;
                                                    returningFromBucket = false;
                                                    loadCategory();
                                                    break;
                            case MEDIASTORE_DOWNLOADS: mediaKind = MEDIA_DOWNLOADS;
                                                    loadDownloads();
                                                    break;
                            default: break;
                        }
                        // Set at once for every category. For the three categories loaded in the
                        // background, loadCategory's callback sets the same value again when the
                        // load ends.
                        viewMode = LOCAL_STORAGE_SUB_FOLDERS;
                    } else {
                        // BUCKET_ID uses the actual folder_id
                        scrollPositions.push(listView.getFirstVisiblePosition());
                        progressBar.setVisibility(View.VISIBLE);
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // A fresh list is filled off the UI thread while the adapter keeps
                                // showing the bucket list until the callback below.
                                items = new ArrayList<>();
                                // getId() of the tapped bucket entry is what the list*Folder
                                // helpers pass on as the BUCKET_ID filter.
                                switch (mediaKind) {
                                    case MEDIA_AUDIO: listAudioFolder();
                                                    break;
                                    case MEDIA_IMAGES: listImageFolder();
                                                    break;
                                    case MEDIA_VIDEO: listVideoFolder();
                                                    break;
                                }
                                // Applies the file list on the UI thread, shuts down this load's
                                // executor, and switches to BUCKET_FILES, so the next Back reloads
                                // the category.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        executor.shutdown();
                                        adapter.replaceItems(items);
                                        adapter.notifyDataSetChanged();
                                        progressBar.setVisibility(View.GONE);
                                        viewMode = LOCAL_STORAGE_BUCKET_FILES;
                                    }
                                });
                            }
                        });
                    }
                }
                else{
                    // -----------------------------------------------------------------------------------------
                    // MusicPlayerUI Playback
                    // -----------------------------------------------------------------------------------------
                    if (isPlayingAudio) {
                        // While audio is playing, a tap on another audio row switches tracks and
                        // returns without the dialog. A tap on any other file stops playback and
                        // goes on to the dialog with the Open row hidden.
                        if (MediaUtils.isAudioFile(selectedItem.getDisplayName())) {
                            // Switch to the selected track while the player is running
                            if (player != null) {
                                // Taps are ignored until the service reports the player prepared.
                                // If player is still null, the tap also ends here.
                                if (!player.isPrepared())
                                    return;
                                else
                                    playAudioTrack();
                            }
                            return;
                        }else{
                            stopPlayback();
                            showOpenOption = false;
                        }
                    }
                    // -----------------------------------------------------------------------------------------
                    // File Options
                    // -----------------------------------------------------------------------------------------
                    else if (MediaUtils.isAudioFile(selectedItem.getDisplayName()) ||
                        MediaUtils.isImageFile(selectedItem.getDisplayName()) ||
                        MediaUtils.isRemuxableFile(selectedItem.getDisplayName())
                    ){
                        // With the prompt setting, the dialog is shown with its Open row.
                        if (Integer.parseInt(menuChoice) == DEFAULT_PROMPT_FOR_ACTION) {
                            showOpenOption = true;
                        }else{
                            // With the default action, the file opens through the handler without
                            // a dialog. Any other setting value returns with no action.
                            if (Integer.parseInt(menuChoice) == DEFAULT_MEDIA_ACTION) {
                                if (messageHandler != null) {
                                    Message msg = messageHandler.obtainMessage(OPEN_SELECTED);
                                    messageHandler.sendMessage(msg);
                                }
                                return;
                            }
                            return;
                        }
                    }else{
                        // Files that are not audio, image or remuxable get a dialog with only
                        // Delete and Open With.
                        showOpenOption = false;
                    }
                    // -----------------------------------------------------------------------------------------
                    // Show Options Dialog
                    // 1. DELETE
                    // 2. OPEN WITH ANOTHER APP
                    // 3. OPEN (only for media files)
                    // -----------------------------------------------------------------------------------------
                    optionsDialog = OptionsDialogFragment.create();
                    optionsDialog.show(getActivity().getSupportFragmentManager(), "SelectionDialogMediaStore");
                }
            }
        });
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new handler bound to the main looper is made on each view creation, and it points at
        // this fragment.
        messageHandler = new ActionHandler(Looper.getMainLooper());
        messageHandler.setFragment(this);

        rootView = inflater.inflate(R.layout.fragment_mediastore_browser, container, false);
        titleView = rootView.findViewById(R.id.titleView);
        titleView.setText(R.string.mediastore_browser);

        // The default shared preferences are read through the application context and stored in
        // the static field.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Reset on each view creation, so media taps start in prompt mode.
        menuChoice = "1";
        viewMode = LOCAL_STORAGE_ROOT_FOLDERS;
        // setupList assigns listView, and showRootFolders(false) calls listView.setAdapter, so
        // this call must come first.
        setupList();
        // Path Adapter
        items = new ArrayList<>();
        // false makes the adapter over the fresh items list and sets it on the ListView.
        showRootFolders(false);

        // MUSICPLAYER UI
        LinearLayout musicPlayerBottomBar = rootView.findViewById(R.id.musicPlayerBottomBar);
        // The bottom bar stays hidden until bindPlaybackService shows it.
        musicPlayerBottomBar.setVisibility(View.GONE);

        progressBar = rootView.findViewById(R.id.miscProgress);
        // INVISIBLE keeps the bar's space in the layout. The load callbacks later set it to GONE.
        progressBar.setVisibility(View.INVISIBLE);

        // The root view must hold focus to receive the Back key through its key listener.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so each press acts once and its ACTION_UP falls
                // through to return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    if (keyCode == KeyEvent.KEYCODE_BACK){
                        playbackActive = false;
                        // While audio plays, Back only stops playback and consumes the key,
                        // leaving the list where it is.
                        if (isPlayingAudio) {
                            stopPlayback();
                            return true;
                        }else{
                            // At the root, the key is not consumed so the activity handles it. In
                            // a category, Back returns to the root folders. In a bucket's files,
                            // Back reloads the category with scroll restore.
                            switch (viewMode) {
                                // Let the activity handle back on the top level
                                case LOCAL_STORAGE_ROOT_FOLDERS : return false;
                                case LOCAL_STORAGE_SUB_FOLDERS  : scrollPositions.clear();
                                                                  restoreScroll = false;
                                                                  showRootFolders(true);
                                                                  viewMode = LOCAL_STORAGE_ROOT_FOLDERS;
                                                                  break;
                                case LOCAL_STORAGE_BUCKET_FILES : restoreScroll = true;
                                                                  returningFromBucket = true;
                                                                  loadCategory();
                                                                  break;
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // MUSIC PLAYER
        playPauseButton = rootView.findViewById(R.id.id_play_pause);
        // The button starts with the pause icon.
        playPauseButton.setImageResource(R.drawable.ic_music_player_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The icon is set from the state before togglePlayPause: a playing track shows the
                // play icon, because the toggle is about to pause it.
                if (player != null) {
                    if (!player.isPrepared())
                        return;
                    else{
                        if (player.isPlaying())
                            playPauseButton.setImageResource(R.drawable.ic_music_player_play);
                        else
                            if (!player.isPlaying())
                                playPauseButton.setImageResource(R.drawable.ic_music_player_pause);
                        player.togglePlayPause();
                    }
                }
            }
        });
        // Previous and next reset the icon and seek bar and cancel the ticker, like
        // playAudioTrack, before asking the service for the track.
        previousButton = rootView.findViewById(R.id.id_music_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (player != null) {
                    if (!player.isPrepared())
                        return;
                    else{
                        playPauseButton.setImageResource(R.drawable.ic_music_player_pause);
                        uiHandler.removeCallbacks(progressTicker);
                        seekBar.setProgress(0);
                        seekBar.setMax(100);
                        player.playPrevious();
                    }
                }
            }
        });
        nextButton = rootView.findViewById(R.id.id_music_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (player != null) {
                    if (!player.isPrepared())
                        return;
                    else{
                        playPauseButton.setImageResource(R.drawable.ic_music_player_pause);
                        uiHandler.removeCallbacks(progressTicker);
                        seekBar.setProgress(0);
                        seekBar.setMax(100);
                        player.playNext();
                    }
                }
            }
        });
        // The two mode buttons exclude each other: each click clears the other player flag and
        // resets the other button's icon before toggling its own flag and icon.
        shuffleButton = rootView.findViewById(R.id.id_repeat);
        shuffleButton.setImageResource(R.drawable.ic_repeat_off);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (player != null) {
                    player.isRepeatOne = false;
                    repeatOneButton.setImageResource(R.drawable.ic_shuffle_off);
                    if (!player.isShuffle) {
                        player.isShuffle = true;
                        shuffleButton.setImageResource(R.drawable.ic_repeat_one);
                        showToast(getString(R.string.msg_random_on));
                    }else{
                        player.isShuffle = false;
                        shuffleButton.setImageResource(R.drawable.ic_repeat_off);
                        showToast(getString(R.string.msg_random_off));
                    }
                }
            }
        });
        // This click clears isShuffle and resets shuffleButton before toggling isRepeatOne,
        // mirroring the button above.
        repeatOneButton = rootView.findViewById(R.id.id_shuffle);
        repeatOneButton.setImageResource(R.drawable.ic_shuffle_off);
        repeatOneButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (player != null) {
                    player.isShuffle = false;
                    shuffleButton.setImageResource(R.drawable.ic_repeat_off);
                    if (!player.isRepeatOne) {
                        player.isRepeatOne = true;
                        repeatOneButton.setImageResource(R.drawable.ic_shuffle_one);
                        showToast(getString(R.string.msg_repeat_one));
                    }else{
                        player.isRepeatOne = false;
                        repeatOneButton.setImageResource(R.drawable.ic_shuffle_off);
                        showToast(getString(R.string.msg_repeat_none));
                    }
                }
            }
        });
        // SeekBar
        seekBar = rootView.findViewById(R.id.id_play_seek);
        // Zero padding lets the seek bar reach the edges of its container.
        seekBar.setPadding(0, 0, 0, 0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            }
            // The ticker is paused while the user drags, so timed updates do not move the thumb
            // away from the finger.
            @Override public void onStartTrackingTouch(SeekBar sb) {
                uiHandler.removeCallbacks(progressTicker);
            }
            // The target position comes from MediaUtils.scalePercent applied to the thumb's
            // progress and the track's duration. The ticker resumes 100 ms after the seek.
            @Override public void onStopTrackingTouch(SeekBar sb) {
                uiHandler.removeCallbacks(progressTicker);
                if (player != null) {
                    int total = player.getDuration();
                    int target = MediaUtils.scalePercent(sb.getProgress(), total);
                    player.seekTo(target);
                    uiHandler.postDelayed(progressTicker, 100);
                }
            }
        });
        // Song Name & Current/Total Elapsed Time Texts
        titleText = rootView.findViewById(R.id.id_current_title);
        // These views hold the elapsed and total time. The receiver and the ticker write them, and
        // stopPlayback blanks them.
        elapsedText = rootView.findViewById(R.id.id_time_elapsed_total);
        totalText = rootView.findViewById(R.id.id_time_remaining_total);

        // The views are wired and the root folder list is shown before the view is returned.
        return rootView;
    }
    //---------------------------------------------------------------------------------------------
    // A Runnable that updates the progress of the media player.
    public Runnable progressTicker = new Runnable() {
        // Runs every 100 ms, about ten updates a second, for as long as player is non-null. Once
        // player is null it stops rescheduling, and it returns without rescheduling when the
        // fragment is detached.
        public void run() {
            if (player != null) {
                long currentPosition = player.getCurrentPosition();
                timeLabel = MediaUtils.formatDuration(currentPosition);
                // The seek bar value is computed with MediaUtils.percentOf from the current
                // position and the duration stored at the last progress-start broadcast.
                progressValue = MediaUtils.percentOf(currentPosition, durationMs);
                if (getActivity() == null)
                    return;
                // Both values are computed before posting, and the views are then written inside
                // runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        seekBar.setProgress(progressValue);
                        elapsedText.setText(timeLabel);
                    }
                });
                uiHandler.postDelayed(this, 100);
            }
        }
    };
    //---------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // With a player present, playback is torn down like stopPlayback, without the view resets:
        // the ticker is cancelled, the player released, the service stopped, and the binding
        // undone through the same application context that bound it.
        if (player != null) {
            // Stop progress ticker
            uiHandler.removeCallbacks(progressTicker);

            // Reset play/pause button
            playPauseButton.setImageResource(R.drawable.ic_music_player_play);
            player.releasePlayer();

            serviceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceMediaStore.class);
            serviceIntent.setPackage(getActivity().getPackageName());
            getActivity().getApplicationContext().stopService(serviceIntent);

            if (isBound && serviceConnection != null) {
               getActivity().getApplicationContext().unbindService(serviceConnection);
               isBound = false;
               serviceConnection = null;
            }
            serviceIntent = null;
        }
        // Cleared even when no player was bound, so the static flag does not outlive this
        // fragment.
        isPlayingAudio = false;
        // Unregister broadcast receiver
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mediaReceiver);
        // Called after the receiver is unregistered and playback is released.
        super.onDestroy();
    }
    //---------------------------------------------------------------------------------------------
    // Shows the four MediaStore category folders
    public void showRootFolders(boolean reuseAdapter) {
        // Both branches build the same four category entries in the order Videos, Audios, Images,
        // Downloads, each with id 0 and the flag arguments true, true. With true, the existing
        // adapter is pointed at the refilled list. With false, a new adapter is created.
        if (reuseAdapter) {
            // no changes happen to the items Arraylist Object, just clear
            // therefore, the adapter will still be correctly linked
            items.clear();
            FileEntry videosFolder = FileEntry.of(0, null, MEDIASTORE_VIDEOS, null, true, true, null, null);
            items.add(videosFolder);
            FileEntry audiosFolder = FileEntry.of(0, null, MEDIASTORE_AUDIOS, null, true, true, null, null);
            items.add(audiosFolder);
            FileEntry imagesFolder = FileEntry.of(0, null, MEDIASTORE_IMAGES, null, true, true, null, null);
            items.add(imagesFolder);
            FileEntry downloadsFolder = FileEntry.of(0, null, MEDIASTORE_DOWNLOADS, null, true, true, null, null);
            items.add(downloadsFolder);
            adapter.replaceItems(items);
        }else{
            FileEntry videosFolder = FileEntry.of(0, null, MEDIASTORE_VIDEOS, null, true, true, null, null);
            items.add(videosFolder);
            FileEntry audiosFolder = FileEntry.of(0, null, MEDIASTORE_AUDIOS, null, true, true, null, null);
            items.add(audiosFolder);
            FileEntry imagesFolder = FileEntry.of(0, null, MEDIASTORE_IMAGES, null, true, true, null, null);
            items.add(imagesFolder);
            FileEntry downloadsFolder = FileEntry.of(0, null, MEDIASTORE_DOWNLOADS, null, true, true, null, null);
            items.add(downloadsFolder);
            // Create the adapter on first display
            adapter =  new MediaListAdapter(getActivity(), R.layout.list_item_icon, items);
            // The ListView is given the adapter here, so showRootFolders(false) must run after
            // setupList has found listView.
            listView.setAdapter(adapter);
        }
        // Both branches end with a redraw.
        adapter.notifyDataSetChanged();
    }
    //---------------------------------------------------------------------------------------------
    public void openPhotoViewer() {
        // Returns when no image listing has been made yet. An empty list passes, and the viewer is
        // then started with that list.
        if (photoUris == null) {
            return;
        }else{
            if (photoUris != null && !photoUris.isEmpty()) {
                // Picks the position of the selected image in photoUris; with duplicates the last
                // match wins. If there is no match, photoIndex keeps its previous value.
                for (int i = 0; i < photoUris.size(); i++)
                    if (selectedItem.getUri().toString().equals(photoUris.get(i)))
                        photoIndex = i;
            }
        }
        // The action string is resolved only inside this app's own package because of setPackage.
        // The extras give the viewer the source flags, the start index and the list of content URI
        // strings.
        Intent intent = new Intent("com.caldeto.showimage.PhotoViewerTrialActivity");
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("strIsUsbDevice", 0);
        intent.putExtra("strIsMediaStore", 1);
        intent.putExtra("strSelectedPhotoPosition", photoIndex);
        intent.putStringArrayListExtra("strAllPhotoFileNamesArray", photoUris);
        startActivity(intent);
    }
    //---------------------------------------------------------------------------------------------
    public void stopPlayback() {
        // Does nothing when no player is connected. The ticker is cancelled before the player is
        // released, so no update reaches a released player.
        if (player != null) {
            // Stop UI progress updates
            uiHandler.removeCallbacks(progressTicker);

            // Reset play/pause button
            playPauseButton.setImageResource(R.drawable.ic_music_player_play);

            // Release MediaPlayer
            player.releasePlayer();

            // Stop service
            serviceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceMediaStore.class);
            serviceIntent.setPackage(getActivity().getPackageName());
            getActivity().getApplicationContext().stopService(serviceIntent);

            if (isBound && serviceConnection != null) {
                getActivity().getApplicationContext().unbindService(serviceConnection);
                isBound = false;
                serviceConnection = null;
            }

            serviceIntent = null;

            // Cleared only inside the player branch, so the flag stays as it is when no player has
            // connected yet.
            isPlayingAudio = false;

            // Reset UI
            seekBar.setProgress(0);
            seekBar.setMax(100);

            // Both playback modes are turned off and their icons reset, so the next track starts
            // in normal order.
            player.isShuffle = false;
            shuffleButton.setImageResource(R.drawable.ic_repeat_off);

            player.isRepeatOne = false;
            repeatOneButton.setImageResource(R.drawable.ic_shuffle_off);

            LinearLayout musicPlayerBottomBar = rootView.findViewById(R.id.musicPlayerBottomBar);
            // The bar is hidden and the time texts blanked, returning the bottom area to its state
            // before playback.
            musicPlayerBottomBar.setVisibility(View.GONE);

            elapsedText.setText("");
            totalText.setText("");

            playbackActive = false;
        }
    }
    //---------------------------------------------------------------------------------------------
    public boolean fileExists(String path) {
        // Checks the MediaStore DATA path directly with File.exists. The queries use it to skip
        // rows whose file is gone.
        File file = new File(path);
        return file.exists();
    }
    //---------------------------------------------------------------------------------------------
    public void deleteSelected() {
        // The dialog is dismissed first, and any playing audio is stopped before the deletion
        // request.
        if (optionsDialog != null) {
            optionsDialog.dismiss();
            optionsDialog = null;
        }
        if (isPlayingAudio) {
            stopPlayback();
        }
        // Ask the system to delete the selected entry from the MediaStore; deleteRequestLauncher
        // removes it from the list once the request returns RESULT_OK.
        deleteRequestLauncher.launch(new IntentSenderRequest.Builder(MediaStore.createDeleteRequest(getActivity().getContentResolver(), selectedUris).getIntentSender()).build());
    }
    //---------------------------------------------------------------------------------------------
    public void openSelected() {
        // Images open in the photo viewer, audio starts the playback service, and remuxable files
        // go to the video player. Any other type only dismisses the dialog and stops audio.
        if (optionsDialog != null) {
            optionsDialog.dismiss();
            optionsDialog = null;
        }
        if (isPlayingAudio) {
            stopPlayback();
        }
        if (MediaUtils.isImageFile(selectedItem.getDisplayName())) {
            // The application is marked as having the photo viewer open before the viewer is
            // started.
            MyApplication.setPhotoViewerOpen(true);
            openPhotoViewer();
        }else{
            if (MediaUtils.isAudioFile(selectedItem.getDisplayName())) {
                // Both flags are set before binding, so later row taps switch tracks instead of
                // opening the dialog.
                isPlayingAudio = true;
                playbackActive = true;
                bindPlaybackService();
            }else{
                if (MediaUtils.isRemuxableFile(selectedItem.getDisplayName())) {
                    // The video player receives the content URI, the display name, and the
                    // relative path stored on the entry.
                    Intent intent = new Intent("com.caldeto.usbotgtrial.VideoPlayerActivity");
                    intent.setPackage(getActivity().getPackageName());
                    intent.putExtra("contentUri", selectedItem.getUri());
                    intent.putExtra("pure_filename", selectedItem.getDisplayName());
                    intent.putExtra("relative_path", selectedItem.getPath());
                    startActivity(intent);
                }
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    public void openWithOtherApp() {
        // The MIME type comes from the text after the last dot, lowercased. For example,
        // "Clip.MKV" gives "mkv" and so "video/x-matroska". A name with no dot, or an extension
        // not listed, falls back to "text/plain".
        if (optionsDialog != null) {
            optionsDialog.dismiss();
            optionsDialog = null;
        }
        if (isPlayingAudio) {
            stopPlayback();
        }
        String ext = null;
        int dot = selectedItem.getDisplayName().lastIndexOf('.');
        if (dot != -1)
            ext = selectedItem.getDisplayName().substring(dot + 1).toLowerCase();
        String typesMIME = "text/plain";
        if (ext != null) {
            switch(ext) {
                case "mp4" : typesMIME = "video/mp4"; break;
                case "avi" : typesMIME = "video/x-msvideo"; break;
                case "wmv" : typesMIME = "video/x-ms-wmv"; break;
                case "mkv" : typesMIME = "video/x-matroska"; break;
                case "flv" : typesMIME = "video/x-flv"; break;
                case "mov" : typesMIME = "video/quicktime"; break;
                case "mpg" :
                case "mpeg" : typesMIME = "video/mpeg"; break;
                case "m4v" : typesMIME = "video/x-m4v"; break;
                case "webm" : typesMIME = "video/webm"; break;
                case "3gp" : typesMIME = "video/3gpp"; break;
                case "ts" :
                case "mts" :
                case "m2ts" : typesMIME = "video/mp2t"; break;
                case "iso" : typesMIME = "application/x-iso9660-image"; break;
                case "mp3" : typesMIME = "audio/mpeg"; break;
                case "flac" : typesMIME = "audio/flac"; break;
                case "ogg" : typesMIME = "audio/ogg"; break;
                case "wav" : typesMIME = "audio/x-wav"; break;
                case "mid" : typesMIME = "audio/midi"; break;
                case "m4a" : typesMIME = "audio/m4a"; break;
                case "jpg" :
                case "jpeg" : typesMIME = "image/jpeg"; break;
                case "png" : typesMIME = "image/png"; break;
                case "bmp" : typesMIME = "image/bmp"; break;
                case "gif" : typesMIME = "image/gif"; break;
                case "tiff" : typesMIME = "image/tiff"; break;
                case "pdf" : typesMIME = "application/pdf"; break;
                case "zip" : typesMIME = "application/zip"; break;
                case "tar" : typesMIME = "application/x-tar"; break;
                case "doc" : typesMIME = "application/msword"; break;
                case "ppt" : typesMIME = "application/vnd.ms-powerpoint"; break;
                case "xls" : typesMIME = "application/vnd.ms-excel"; break;
                case "apk" : typesMIME = "application/vnd.android.package-archive"; break;
            }
        }
        // APK files are refused with a toast instead of being handed to a viewer.
        if (ext != null && ext.equalsIgnoreCase("apk")) {
            showToast(getString(R.string.msg_cannot_install_apks));
        }else{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(selectedItem.getUri(), typesMIME);
            // The read grant lets the receiving app open the content URI of this app's entry.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // When no installed app handles the URI and type, the exception is caught and shown as
            // a toast.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showToast(getString(R.string.msg_activity_not_found));
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    // Options dialog for the selected file
    public static class OptionsDialogFragment extends DialogFragment {

        /**
         * Takes no arguments. The dialog reads the static selectedItem and showOpenOption when its
         * view is created.
         */
        public static OptionsDialogFragment create() {
            return new OptionsDialogFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The dialog's rows come from this layout and are wired in onViewCreated.
            return inflater.inflate(R.layout.dialog_mediastore_browser_options, container, false);
        }

        @Override
        public void onResume() {
            // Resizing is done in onResume, because the dialog's window exists by then.
            super.onResume();
            // Stretch the width and wrap the content by height.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setLayout(width, height);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Show the selected file name
            TextView title = view.findViewById(R.id.file_name_text);
            // Shows the display name of the row tapped last.
            title.setText(selectedItem.getDisplayName());

            // Delete the selected file
            LinearLayout deleteRow = view.findViewById(R.id.row_delete);
            deleteRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each delete rebuilds the two selection lists, each holding only the tapped
                    // entry, before posting DELETE_SELECTED. The launcher callback reads both
                    // lists when the system returns.
                    if (selectedUris != null) {
                        selectedUris.clear();
                        selectedUris = null;
                    }
                    selectedUris = new ArrayList();
                    selectedUris.add(selectedItem.getUri());
                    if (selectedItems != null) {
                        selectedItems.clear();
                        selectedItems = null;
                    }
                    selectedItems = new ArrayList();
                    selectedItems.add(selectedItem);
                    // Posting through the handler, rather than calling the fragment, lets the
                    // fragment that currently holds the handler carry out the action.
                    if (messageHandler != null) {
                        Message msg = messageHandler.obtainMessage(DELETE_SELECTED);
                        messageHandler.sendMessage(msg);
                    }
                }
            });
            // Open the selected file with another app
            LinearLayout openAnotherRow = view.findViewById(R.id.row_open_another);
            openAnotherRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (messageHandler != null) {
                        Message msg = messageHandler.obtainMessage(OPEN_WITH_OTHER_APP);
                        messageHandler.sendMessage(msg);
                    }
                }
            });
            // Open the selected file inside the app
            LinearLayout openRow = view.findViewById(R.id.row_open);
            openRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (messageHandler != null) {
                        Message msg = messageHandler.obtainMessage(OPEN_SELECTED);
                        messageHandler.sendMessage(msg);
                    }
                }
            });
            // The Open row is shown only when onItemClick set showOpenOption for an openable media
            // file.
            openRow.setVisibility(showOpenOption ? View.VISIBLE : View.GONE);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // The title feature must be requested before the dialog's content is set, so it is
            // done here where the dialog is created.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }
    //---------------------------------------------------------------------------------------------
    public void removeSelectedFromList(){
        // Images are removed from photoUris by URI string. Audio entries are removed from
        // audioList by List.remove, which matches with equals.
        if (MediaUtils.isImageFile(((FileEntry)selectedItems.get(0)).getDisplayName())) {
            // Files that are neither images nor audio are left out of both lists.
            if (photoUris != null)
                photoUris.remove(((FileEntry)selectedItems.get(0)).getUri().toString());
        }
        else
            if (MediaUtils.isAudioFile(((FileEntry)selectedItems.get(0)).getDisplayName())) {
                if (audioList != null)
                    audioList.remove(selectedItems.get(0));
            }
    }
    //---------------------------------------------------------------------------------------------
    public void bindPlaybackService() {
        // Picks the index of the selected track in audioList. Unlike playAudioTrack, the loop does
        // not break, so with duplicate URIs the last match wins, and with no match audioIndex
        // keeps its previous value.
        if (audioList == null)
            return;

        if (audioList != null && audioList.size() > 0) {
            for (int i = 0; i < audioList.size(); i++)
                if (selectedItem.getUri().toString().equals(((FileEntry)audioList.get(i)).getUri().toString()))
                    audioIndex = i;
        }

        // A new connection object is made on each call. It is the one later passed to
        // unbindService.
        serviceConnection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast to LocalBinder works only because the service runs in this process and
                // returns that binder.
                MusicPlayServiceMediaStore.LocalBinder binder = (MusicPlayServiceMediaStore.LocalBinder) service;
                player = binder.getService();
                // The index is given before the playlist. The service is then also started, so it
                // keeps running until stopPlayback or onDestroy stops it, not only while bound.
                player.setCurrentIndex(audioIndex);
                player.setPlaylist(audioList);

                // Update buttons in fragment
                playPauseButton.setImageResource(R.drawable.ic_music_player_pause);
                // serviceIntent is assigned before bindService, so it is set when this callback
                // runs later on the main thread.
                getActivity().getApplicationContext().startService(serviceIntent);
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                // Clearing player makes every control ignore taps and lets progressTicker stop
                // rescheduling.
                player = null;
            }
        };
        serviceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceMediaStore.class);
        serviceIntent.setPackage(getActivity().getPackageName());

        // Binds at most once. stopPlayback and onDestroy unbind and clear isBound, which allows a
        // later rebind.
        if (!isBound) {
            // The binding uses the application context, so stopPlayback and onDestroy unbind
            // through that same context.
            getActivity().getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            isBound = true;
        }

        LinearLayout musicPlayerBottomBar = rootView.findViewById(R.id.musicPlayerBottomBar);
        // The bar is shown and the mode icons reset at once, before the service has connected.
        musicPlayerBottomBar.setVisibility(View.VISIBLE);

        shuffleButton.setImageResource(R.drawable.ic_repeat_off);
        repeatOneButton.setImageResource(R.drawable.ic_shuffle_off);
        // The title comes from audioList at the chosen index. It is set without waiting for the
        // service's title broadcast.
        titleText.setText(((FileEntry)audioList.get(audioIndex)).getDisplayName());
    }
    //---------------------------------------------------------------------------------------------
    // Lists category folders, bucket folders and files
    private static class MediaListAdapter extends ArrayAdapter {
        private final LayoutInflater inflater;
        private FileEntry currentItem;
        /**
         * The initial empty list is replaced in the constructor, and replaceItems replaces it on
         * each load.
         */
        private List items = new ArrayList();
        private final Context context;

        private static class ViewHolder {
            private LinearLayout container;
            public TextView nameText;
            public TextView subtitleText;
            public ImageView icon;
        }

        private MediaListAdapter(Context context, int resource, ArrayList items) {
            // ArrayAdapter's own list is the one passed here, but getCount and getItem are
            // overridden to read this.items. After replaceItems, only this.items decides what is
            // shown.
            super(context, resource, items);
            this.context = context;
            inflater = LayoutInflater.from(context);
            // Constructor actually stores the ArrayList (->like setter)
            this.items = items;
        }

        /**
         * Swaps the list that the count, the rows and their view types are read from. The
         * fragment's queries fill a new list off the UI thread, so the one shown stays unchanged
         * until this is called on the UI thread.
         */
        public void replaceItems(ArrayList newItems) {
            // Replace actual reference ONLY
            this.items = newItems;
        }

        @Override public int getCount() {
            // The row count follows the list last given through the constructor or replaceItems.
            return items.size();
        }

        @Override public Object getItem(int position) {
            return items.get(position);
        }

        //---------------------------------------------------------------------------------------------
        @Override public int getViewTypeCount() {
            // Two view types, 0 for file rows and 1 for folder rows, so recycled views are reused
            // only for rows of the same layout.
            return 2;
        }
        //---------------------------------------------------------------------------------------------
        @Override public int getItemViewType(int position) {
            // Folders use the layout without subtitle
            if (items.isEmpty())
                return 0;
            else
                if (((FileEntry)items.get(position)).isFolder())
                    return 1;
                else
                    return 0;
        }
        //---------------------------------------------------------------------------------------------
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row is read from the list the adapter currently holds, the same one getCount
            // reports.
            currentItem = (FileEntry)items.get(position);
            ViewHolder holder;
            int type = getItemViewType(position);
            // A new row view is inflated only when there is none to recycle. Its looked-up child
            // views are cached in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                // Type 1 rows (isFolder() entries) use list_item_no_icon, and only type 0 rows
                // look up subtitleText. A recycled view always comes back with its own type, so
                // subtitleText is present whenever a file row sets it.
                if (type == 1) {
                    convertView = inflater.inflate(R.layout.list_item_no_icon, parent, false);
                }else{
                    convertView = inflater.inflate(R.layout.list_item_icon, parent, false);
                    holder.subtitleText = convertView.findViewById(R.id.subtitle_text);
                }
                // The icon, name and container are looked up for both row types.
                holder.icon = convertView.findViewById(R.id.icon);
                holder.nameText = convertView.findViewById(R.id.name_text);
                holder.container = convertView.findViewById(R.id.item_container);
                convertView.setTag(holder);
            }else{
                // A recycled row gets back the holder cached when it was inflated, so no lookups
                // are repeated.
                holder = (ViewHolder) convertView.getTag();
            }
            // Set each view (REUSE)
            String name = currentItem.getDisplayName();
            // The name is set on every bind, because a recycled view still shows the text of the
            // row it last displayed.
            holder.nameText.setText(name);

            // File rows show the size text and an icon chosen from the name, checking video, then
            // audio, then image, with the default icon for anything else. Folder rows get no
            // subtitle.
            if (!currentItem.isFolder()) {
                if (currentItem.isFolder())
                    holder.icon.setImageResource(R.drawable.ic_default_file);
                else{
                    holder.subtitleText.setText(currentItem.getSizeText());
                    if (MediaUtils.isVideoFile(currentItem.getDisplayName()))
                        holder.icon.setImageResource(R.drawable.ic_video);
                    else{
                        if (MediaUtils.isAudioFile(currentItem.getDisplayName()))
                            holder.icon.setImageResource(R.drawable.ic_audio);
                        else{
                            if (MediaUtils.isImageFile(currentItem.getDisplayName()))
                                holder.icon.setImageResource(R.drawable.ic_image);
                            else
                                holder.icon.setImageResource(R.drawable.ic_default_file);
                        }
                    }
                }
            }else{
                // Folder icon at the top level, back icon inside a category
                if (viewMode == LOCAL_STORAGE_ROOT_FOLDERS)
                    holder.icon.setImageResource(R.drawable.folder);
                else
                    holder.icon.setImageResource(R.drawable.ic_back_previous);
            }

            // The same view object is returned whether it was inflated or recycled.
            return convertView;
        }
    }
    //---------------------------------------------------------------------------------------------
}
