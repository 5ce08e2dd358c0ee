/*
 * Full-screen video playback built on ExoPlayer for a URI passed in the launching intent, either a
 * local file or a network source. On start it reads playback preferences and looks for a subtitle
 * file with the same base name as the video, through a MediaStore Downloads query or a directory
 * listing. It then builds a MediaItem with that subtitle attached, creates the player, and
 * registers listeners, prepares and seeks to any saved position. initPlayer must run before
 * preparePlayer, because preparePlayer uses the player and media item that initPlayer creates.
 * Resume positions are kept in a small insertion-ordered map, stored as JSON in private shared
 * preferences and written back when the activity is destroyed.
 */
package com.caldeto.usbotgtrial;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.storage.MediaUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends AppCompatActivity {
    private ExoPlayer player;
    private DefaultRenderersFactory renderersFactory;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private StyledPlayerView playerView;
    private ImageButton resizeButton;
    private  SubtitleView subtitleView;
    /**
     * Video URI read from the intent's contentUri extra in onCreate; initPlayer passes it to the
     * local or the network prepare method.
     */
    private Uri contentUri;
    private String subtitleMimeType = null;
    private boolean fromNetwork;
    /**
     * For local playback, searchSubtitlesInDownloads replaces this with its URL-encoded form
     * before the player is prepared, and that form is the key used to look up and save resume
     * positions.
     */
    private String fileName = null;
    private String relativePath = null;
    /**
     * Set only by findSubtitleFile, which uses a directory listing; prepareLocalSource and
     * prepareNetworkSource turn it into a file URI.
     */
    private File subtitleFile = null;
    private String absoluteParentDirPath = null;
    /**
     * Set only by the MediaStore Downloads queries, which run for network playback on API 30 and
     * later.
     */
    private Uri subtitleContentUri = null;
    private Uri subtitleUri;

    /**
     * Result of the subtitle search in initPlayer; it decides whether a subtitle configuration is
     * attached and whether the text track is forced once the player is ready.
     */
    private boolean hasSubtitles = false;
    private  static SharedPreferences preferences;
    /**
     * Raw map from file name to playback position in milliseconds, stored as Long; it is filled by
     * loadResumePosition in onCreate and updated by saveResumePosition.
     */
    private LinkedHashMap resumePositions;
    private MediaItem mediaItem = null;
    /**
     * Set when audio track initialisation fails, and cleared as soon as playback actually runs;
     * while it is set, an idle state makes the listener prepare the player again.
     */
    public boolean needsRestart = false;
    public View decorView;
    /**
     * Double-tap seek step, in seconds, read from preferences by loadPreferences.
     */
    private int seekIntervalSec;
    /**
     * Controller auto-hide delay in seconds; a negative value leaves the StyledPlayerView default
     * in place.
     */
    private int controllerTimeoutSec;
    /**
     * Keeps the flags in systemUiFlags so a confirmed single tap can reapply them after the system
     * bars have been revealed.
     */
    public void hideSystemUi() {
        decorView = getWindow().getDecorView();
        // Hide the status bar.
        systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

        decorView.setSystemUiVisibility(systemUiFlags);
    }
    public int systemUiFlags;
    public int screenWidth;
    /**
     * Real metrics include the area under the system bars, so the result is the full physical
     * width; onCreate reads it once and double taps use it as the split point.
     */
    public int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);
        return outMetrics.widthPixels;
    }
    public GestureDetector gestureDetector;
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // onSingleTapConfirmed normally receives the down event of the tap, so the ACTION_DOWN
            // branch is the one that toggles the controller.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // restore immersive mode
                    decorView.setSystemUiVisibility(systemUiFlags);

                    // Tapping while the controller is partly animated counts as not fully visible,
                    // so the controller is shown.
                    if (!playerView.isControllerFullyVisible()) {
                        playerView.showController();
                    }else{
                        playerView.hideController();
                    }

                    break ;}
                case MotionEvent.ACTION_UP:{
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                default:
                    break;
            }

            return false;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The controller is hidden first, so the visibility checks below normally let the seek
            // through after a double tap.
            playerView.hideController();
            // left half seeks back, right half seeks forward
            if (e.getX()<(double)screenWidth/2) {
                if (!playerView.isControllerFullyVisible()) {
                    if (player != null) {
                        // Example: with the default interval of 10 and a width of 1080, a double
                        // tap at x = 400 is below 540 and seeks to the current position minus
                        // 10000 ms. A tap exactly on the midline matches neither branch.
                        player.seekTo(player.getCurrentPosition() -  seekIntervalSec*1000L);
                    }
                }
            }else if(e.getX()>(double)screenWidth/2 ){
                if (!playerView.isControllerFullyVisible()) {

                    if (player != null) {
                        player.seekTo(player.getCurrentPosition() + seekIntervalSec*1000L);
                    }
                }
            }
            return true;
        }
    };


    /**
     * Called from onStart on API 24 and later, and from onResume on older versions, each time only
     * when no player exists. The subtitle search must finish before the source is prepared,
     * because the prepare methods read hasSubtitles, subtitleFile, subtitleContentUri and
     * subtitleMimeType.
     */
    private void initPlayer() {
        loadPreferences();
        playerView = (StyledPlayerView) findViewById(R.id.player_view);
        if(controllerTimeoutSec>=0) {
            // Example: the default preference "3" gives a timeout of 3000 ms.
            playerView.setControllerShowTimeoutMs(controllerTimeoutSec * 1000);
        }
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // gestureDetector is created in onCreate, before any lifecycle path reaches
                // initPlayer, so touches normally go to the detector and are consumed here.
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
                v.performClick();
                return false;
            }
        });
        playerView.setShowSubtitleButton(true);
        subtitleView = playerView.getSubtitleView();
        applySubtitleStyle();
        // With auto show off, the controller appears only on a tap and not whenever playback
        // starts, ends or buffers.
        playerView.setControllerAutoShow(false);
        resizeButton = (ImageButton) findViewById(R.id.primary_player_resize_button);
        resizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle between zoom (4) and fit (0)
                if (playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

                } else if (playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                }
            }
        });
        // For local playback this call also URL-encodes fileName, which changes the key used for
        // resume positions.
        hasSubtitles = searchSubtitlesInDownloads();
        if (!fromNetwork) {
            prepareLocalSource(contentUri);
        }
        else{
            prepareNetworkSource(contentUri);
        }
    }
    /**
     * Overriding removeEldestEntry evicts the oldest insertion once the map reaches its cap, so
     * only the most recently added positions survive.
     */
    private LinkedHashMap loadResumePositions(){
        LinkedHashMap  resumePositions = new LinkedHashMap() {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                // The check runs after each put, so as soon as a tenth entry arrives the eldest is
                // dropped: for example, adding key ten to nine stored keys leaves nine, with key
                // one gone.
                return size() == 10;
            }
        };
        SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("MyVariables", Context.MODE_PRIVATE);
        if (mPrefs != null){
            try {
                // When nothing has been saved yet, the default "{}" parses to an empty object and
                // the map stays empty.
                String positionsJson = mPrefs.getString("My_map", new JSONObject().toString());
                if (positionsJson != null) {
                    JSONObject jsonObject = new JSONObject(positionsJson);
                    Iterator<String> keysItr = jsonObject.keys();
                    while (keysItr.hasNext()) {
                        String key = keysItr.next();
                        Long value = jsonObject.getLong(key);

                        resumePositions.put(key, value);
                    }
                }
            }catch(JSONException e){
                // Entries parsed before a malformed value stay in the map; the rest are skipped.
                e.printStackTrace();
            }
        }
        return resumePositions;
    }
    private  void loadPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both list preferences store numbers as strings, so they are parsed here; a non-numeric
        // value would throw NumberFormatException.
        controllerTimeoutSec = Integer.parseInt(preferences.getString("controller_timeout_list_pref", "3"));
        seekIntervalSec = Integer.parseInt(preferences.getString("ff_fr_skip_interval_list_pref", "10"));
    }
    private void saveResumePositions(LinkedHashMap resumePositions) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyVariables", Context.MODE_PRIVATE);
        if (prefs!=null) {
            // JSONObject copies the map into name and number pairs, which loadResumePositions
            // reads back with getLong.
            String jsonText = new JSONObject(resumePositions).toString();
            prefs.edit().remove("My_map").putString("My_map", jsonText).apply();
        }
    }
    private void applySubtitleStyle() {
        // White bold text with a black outline and transparent background and window colours, so
        // captions stay readable over any video.
        CaptionStyleCompat updatedStyle =  new CaptionStyleCompat(Color.WHITE,
                Color.TRANSPARENT,
                Color.TRANSPARENT,  CaptionStyleCompat.EDGE_TYPE_OUTLINE,
               Color.BLACK,Typeface.DEFAULT_BOLD);
        subtitleView.setStyle(updatedStyle);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Keeps the display on for the whole life of the activity, not only while playing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        contentUri = intent.getParcelableExtra("contentUri");
        fromNetwork = intent.getExtras().getBoolean("fromNetwork");
        if(fromNetwork) {
            // For network sources the name is the text after the last separator of the URI string,
            // for example "clip.mp4" from ".../videos/clip.mp4".
            int iLast = contentUri.toString().lastIndexOf(File.separator);
            fileName = contentUri.toString().substring(iLast + 1);
        }else{
            fileName = intent.getExtras().getString("pure_filename");
            relativePath = intent.getExtras().getString("relative_path");
            absoluteParentDirPath = intent.getExtras().getString("absolute_parent_dir_path");
        }
        // Positions are loaded here, before initPlayer runs, so preparePlayer can seek as soon as
        // the player is prepared.
        loadResumePosition();
        hideSystemUi();
        screenWidth = getScreenWidth();
        gestureDetector = new GestureDetector(this, gestureListener);

    }
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }
    /**
     * Finds one subtitle that belongs to the video and records its location and MIME type. Network
     * playback on API 30 and later queries MediaStore Downloads for .srt, then .ass, then .ssa
     * names and stops at the first match. Every other case goes through findSubtitleFile, which
     * lists a folder. It returns false on an encoding failure or when fileName has no extension.
     */
    public boolean searchSubtitlesInDownloads() {
        this.subtitleFile = null;
        if (!fromNetwork) {
            try {
                // Candidate names are URL-encoded before they are compared, so the video name is
                // encoded too, and both sides compare in the same form.
                this.fileName = URLEncoder.encode(this.fileName, "UTF-8");
            } catch (UnsupportedEncodingException uEE) {
                return false;
            }
        }
        int endIndex = fileName.lastIndexOf(".");// for video filename not subs
        if (endIndex < 0){
            return false;
        }
        // Example: "movie.part1.mp4" gives the base name "movie.part1", because only the last dot
        // is cut.
        String startName = fileName.substring(0, fileName.lastIndexOf("."));
        boolean found = false;
        if (MediaUtils.isApi30OrLater()) {
            if (fromNetwork) {
                // query Downloads for .srt, then .ass, then .ssa files starting with the video name
                Uri downloadsUri = MediaStore.Downloads.getContentUri("external_primary");
                srtSearch:
                {
                    // The LIKE pattern matches any display name that contains ".srt" anywhere. The
                    // name check below then keeps only names that begin with the video's base
                    // name.
                    try (Cursor cursor = getContentResolver().query(
                            downloadsUri,
                            new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME},
                            "_display_name like ? ",
                            new String[]{"%.srt%"},
                            null)) {

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                                int filenameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                                do {
                                    String encodedName = "";
                                    long downloadId = cursor.getLong(idColumn);
                                    String currentFileName = cursor.getString(filenameColumn);
                                    try {
                                        encodedName = URLEncoder.encode(currentFileName, "UTF-8");
                                    } catch (UnsupportedEncodingException uEE) {
                                        return false;
                                    }
                                    // This is a prefix match, so "clip.en.srt" is accepted for
                                    // "clip.mp4"; findSubtitleFile instead needs the whole base
                                    // name to match.
                                    if (encodedName.startsWith(startName)) {
                                        this.subtitleContentUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, downloadId);
                                        this.subtitleMimeType = "application/x-subrip";
                                        found = true;
                                        // Leaving the labeled block through the try-with-resources
                                        // closes the cursor before the found check below.
                                        break srtSearch;// no need for further searching
                                    }
                                } while (cursor.moveToNext());
                            }
                        }
                    }// end cursor auto close try block
                }//end srtSearch block
                // A .srt match returns at once, so the .ass and .ssa queries run only when the
                // previous one found nothing.
                if (found) {
                    return true;
                }
                else{
                    try (Cursor cursor = getContentResolver().query(
                            downloadsUri,
                            new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME},
                            "_display_name like ? ",
                            new String[]{"%.ass%"},
                            null)) {

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                                int filenameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                                assSearch:
                                do {
                                    String encodedName = "";
                                    long downloadId = cursor.getLong(idColumn);
                                    String currentFileName = cursor.getString(filenameColumn);
                                    try {
                                        encodedName = URLEncoder.encode(currentFileName, "UTF-8");
                                    } catch (UnsupportedEncodingException uEE) {
                                        return false;
                                    }
                                    if (encodedName.startsWith(startName)) {
                                        this.subtitleContentUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, downloadId);
                                        this.subtitleMimeType = "text/x-ssa";
                                        found = true;
                                        break assSearch;// no need for further searching
                                    }
                                } while (cursor.moveToNext());
                            }
                        }
                    }// end cursor auto close try block
                }//end .ass search
                if (found) {
                    return true;
                }
                else{
                    try (Cursor cursor = getContentResolver().query(
                            downloadsUri,
                            new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME},
                            "_display_name like ? ",
                            new String[]{"%.ssa%"},
                            null)) {

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                                int filenameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                                ssaSearch:
                                do {
                                    String encodedName = "";
                                    long downloadId = cursor.getLong(idColumn);
                                    String currentFileName = cursor.getString(filenameColumn);
                                    try {
                                        encodedName = URLEncoder.encode(currentFileName, "UTF-8");
                                    } catch (UnsupportedEncodingException uEE) {
                                        return false;
                                    }
                                    if (encodedName.startsWith(startName)) {
                                        this.subtitleContentUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, downloadId);
                                        this.subtitleMimeType = "text/x-ssa";
                                        found = true;
                                        break ssaSearch;// no need for further searching
                                    }
                                } while (cursor.moveToNext());
                            }
                        }
                    }// end cursor auto close try block
                }//end .ssa search
                // False here means that none of the three Downloads queries matched.
                return found;
            }//if fromNetwork
            else{
                if(!Environment.getExternalStorageDirectory().exists()){
                    return false;
                }
                // On API 30 and later, the local folder is rebuilt from the primary external
                // storage root and the relative_path extra, replacing the value passed in the
                // intent.
                absoluteParentDirPath = Environment.getExternalStorageDirectory().getAbsolutePath().concat(File.separator).concat(relativePath);

            }
        }
        // Reached for local playback on any version and for network playback below API 30.
        found = findSubtitleFile();
        return found;
    }
    /**
     * Lists the subtitle folder and keeps files whose URL-encoded name, without its extension,
     * equals the video's base name ignoring case. It notes which of srt, ass and ssa occurred and
     * then picks one in that order of preference. The picked file and its MIME type are stored in
     * subtitleFile and subtitleMimeType.
     */
    public boolean findSubtitleFile(){
        List<File> matchingSubFiles = new ArrayList<>();
        int endIndex = fileName.lastIndexOf(".");
        if (endIndex < 0){
            return false;
        }
        String startName = fileName.substring(0, fileName.lastIndexOf("."));
        boolean found = false;
        // Network playback searches the public Downloads folder; local playback searches the
        // video's own parent folder, and returns false if that path is unknown.
        File subFolder = fromNetwork?
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                        :absoluteParentDirPath!=null? new File(absoluteParentDirPath):null;
        int  bitCodedVal = 0;
        // Each extension sets its own bit, so bitCodedVal records which types occurred; for
        // example, srt and ssa together give 1 | 4 = 5.
        int[] subBitCodeVals = { 1, 2, 4};// bits for srt, ass, ssa
        String subExtension = null;
        if(subFolder == null){
            return false;
        }
        if(!subFolder.exists()){
            return false;
        }
        File[] subFiles =  subFolder.listFiles();
        if(subFiles == null || subFiles.length==0){
            return false;
        }
        for (File f : subFiles) {
            String subtitleName = f.getName();
            try {
                subtitleName = URLEncoder.encode(subtitleName, "UTF-8");
            } catch (UnsupportedEncodingException uEE) {
                return false;
            }
            if (subtitleName.lastIndexOf(".") >= 0) {
                // Exact comparison of base names, so for "movie.mp4" the file "movie.srt" matches
                // but "movie.en.srt" does not.
                if (subtitleName.substring(0, subtitleName.lastIndexOf(".")).equalsIgnoreCase(startName)) {
                    int endIndex2 = subtitleName.lastIndexOf(".");
                    if (endIndex2 > 0) {
                        subExtension = subtitleName.substring(endIndex2 + 1).toLowerCase();
                    }
                    if (subExtension.equalsIgnoreCase("srt")) {
                        matchingSubFiles.add(f);
                        bitCodedVal |= subBitCodeVals[0];
                        continue;
                    }
                    if (subExtension.equalsIgnoreCase("ass")) {
                        matchingSubFiles.add(f);
                        bitCodedVal |= subBitCodeVals[1];
                        continue;
                    }
                    if (subExtension.equalsIgnoreCase("ssa")) {
                        matchingSubFiles.add(f);
                        bitCodedVal |= subBitCodeVals[2];
                        continue;
                    }
                }
            }
        }// end for Outer loop
        // Example: matches "movie.ass" and "movie.srt" give bits 3; bit 1 is set, so the first
        // listed file whose lowercase name contains "srt" is chosen with MIME type
        // application/x-subrip.
        int n = matchingSubFiles.size();
        if(n>0){
            if((bitCodedVal&subBitCodeVals[0])>0) {//at least 1 .srt present
                for (int i = 0; i < n; i++) {//inner loop
                    if (matchingSubFiles.get(i).getName().toLowerCase().contains("srt")) {
                        subtitleFile = matchingSubFiles.get(i);
                        subtitleMimeType = "application/x-subrip";
                        found = true;
                        break;
                    }
                }//end i loop
            }
            else{
                if((bitCodedVal&subBitCodeVals[1])>0){
                    for (int i = 0; i < n; i++) {//inner loop
                        if (matchingSubFiles.get(i).getName().toLowerCase().contains("ass")) {
                            subtitleFile = matchingSubFiles.get(i);
                            subtitleMimeType = "text/x-ssa";
                            found = true;
                            break;
                        }
                    }//end i loop
                }
                else{
                    if((bitCodedVal&subBitCodeVals[2])>0){
                        for (int i = 0; i < n; i++) {//inner loop
                            if (matchingSubFiles.get(i).getName().toLowerCase().contains("ssa")) {
                                subtitleFile = matchingSubFiles.get(i);
                                subtitleMimeType = "text/x-ssa";
                                found = true;
                                break;
                            }
                        }//end i loop
                    }
                }
            }
        }// end if list greater than 0 check
        return found;
    }
    @Override
    protected void onDestroy() {
        // The position is saved before release, while the player can still report it; fileName is
        // the key that preparePlayer looks up.
        if(player != null){
            saveResumePosition(fileName, player.getCurrentPosition());
                    player.release();
                    player = null;
                }
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode,  KeyEvent event){
        if(keyCode== android.view.KeyEvent.KEYCODE_BACK){

            // Back first hides a fully visible controller and consumes the key; a second press
            // goes to the default handling.
            if(playerView.isControllerFullyVisible()){
                playerView.hideController();
                 return true;
                }
            }
            return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Below API 24 the player is paused here, to match initPlayer running in onResume; on
        // later versions playback continues while the activity is visible in multi-window mode.
        if (!MediaUtils.isApi24OrLater()) {
            if(player != null) {
                player.setPlayWhenReady(false);
            }
        }else{
            if(player != null && !isInMultiWindowMode()) {
                    player.setPlayWhenReady(false);
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Below API 24 the player is created here; from API 24 it is created in onStart, and this
        // only resumes playback and re-enables the controller.
        if (!MediaUtils.isApi24OrLater() && player == null) {
            initPlayer();
            preparePlayer();
        }else {
            if (player != null) {
                player.setPlayWhenReady(true);
                playerView.setUseController(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // From API 24 the activity can be visible without being resumed in multi-window mode, so
        // the player is set up when it becomes visible.
        if(MediaUtils.isApi24OrLater()){
            if (player == null) {
                initPlayer();
                preparePlayer();
            }
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onStart: from API 24, playback pauses once the activity is no longer visible.
        if(MediaUtils.isApi24OrLater()) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        }
    }
    public void loadResumePosition() {
        resumePositions = loadResumePositions();
    }
    /**
     * Needs the player and mediaItem built by initPlayer. It adds the listener before preparing,
     * so the first ready state still selects the subtitle track, then starts playback and seeks to
     * any stored position.
     */
    public void preparePlayer(){
        player.addListener(new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(int playbackState){
                // Subtitle tracks are only known once the player is ready, so the text track
                // override is applied here.
                if (playbackState==Player.STATE_READY){// ready
                    if (hasSubtitles){
                        selectTextTrack();
                    }
                }
                else if (playbackState==Player.STATE_BUFFERING){// buffering

                }else if (playbackState==Player.STATE_IDLE) {// idle
                    // On an idle state with the flag set, the player is prepared again and told to
                    // play, which retries after an audio track failure.
                    if(needsRestart){
                        player.prepare();
                        player.setPlayWhenReady(true);
                    }
                }
                Player.Listener.super.onPlaybackStateChanged(playbackState);
            }
            @Override
            public void onPlayerError(PlaybackException error) {
                // An audio track initialisation failure only sets the flag; any other error opens
                // a dialog that releases the player and closes the activity.
                if(error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED){
                    // may be recoverable
                    needsRestart =true;
                }
                else {
                    Player.Listener.super.onPlayerError(error);
                    // handle other errors in dialog
                    showErrorDialog();
                }
            }
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if(isPlaying){
                    // Playback is running again, so later idle states no longer trigger a
                    // re-prepare.
                    needsRestart = false;
                }
                Player.Listener.super.onIsPlayingChanged(isPlaying);
            }
        });
        // On a freshly built player both calls leave one item in the playlist.
        if(!fromNetwork) {
            player.setMediaItem(mediaItem);
        }
        else{
            player.addMediaItem(mediaItem);
        }
        player.prepare();
        player.setPlayWhenReady(true);
        // The seek comes after prepare, so it applies to the item just set; without a stored key
        // playback starts from the beginning.
        if (resumePositions.containsKey(fileName)) {
            long playbackPos = (long) resumePositions.get(fileName);
            player.seekTo(playbackPos);
        }
    }//end preparePlayer()

    /**
     * Forces a text track so the attached subtitle shows without the user picking it. If there are
     * several text groups, the last one in the current tracks wins, and the first track of that
     * group is used.
     */
    public void selectTextTrack() {
        List<Tracks.Group> trackGroups =  player.getCurrentTracks().getGroups();
        TrackGroup textTrackGroup = null;
        for(Tracks.Group trackGrp: trackGroups){
            if(trackGrp.getType()==C.TRACK_TYPE_TEXT){// text track type
                textTrackGroup = trackGrp.getMediaTrackGroup();
            }
        }
        TrackSelectionOverride textSelectionOverride = null;
        if(textTrackGroup != null){
            // Track index 0 is the first format in the group; the override replaces any earlier
            // override for the text type.
            textSelectionOverride = new TrackSelectionOverride(textTrackGroup, 0);
        }
        if(textSelectionOverride != null)
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setOverrideForType(textSelectionOverride).build());
    }
    /**
     * Builds the media item for local playback, with the found subtitle attached when there is
     * one. It then creates the renderers factory, track selector and player, and binds the player
     * to the view.
     */
    public void prepareLocalSource(Uri contentUri) {
        MediaItem.SubtitleConfiguration subtitleConfiguration = null;
        boolean useSubtitleFile = true;
        // The subtitle comes from subtitleContentUri only for network playback on API 30 and
        // later; otherwise it comes from subtitleFile.
        if(hasSubtitles) {
            if(MediaUtils.isApi30OrLater()) {
                if(fromNetwork) {
                    subtitleUri = subtitleContentUri;
                    useSubtitleFile = false;
                }
            }
            if(useSubtitleFile) {
                subtitleUri = Uri.fromFile(subtitleFile);
            }
            subtitleConfiguration = new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                    .setMimeType(subtitleMimeType)
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)// default selection flag
                    .build();
        }
        // Without a subtitle the plain URI is used, so the player offers only the tracks inside
        // the video.
        mediaItem = (subtitleConfiguration!=null)?( new MediaItem.Builder()
                .setUri(contentUri)
                .setSubtitleConfigurations(ImmutableList.of(subtitleConfiguration))
                .build() ):MediaItem.fromUri(contentUri);

        // PREFER mode puts extension renderers ahead of the built-in ones when both can handle a
        // format.
        renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        String[] preferredLanguages = MediaUtils.getSystemLanguages();
        trackSelector = new DefaultTrackSelector(this);
        // Audio and text tracks in the system languages are preferred when the player picks its
        // default tracks.
        trackSelectorParameters = new DefaultTrackSelector.Parameters.Builder(this).setPreferredAudioLanguages(preferredLanguages).setPreferredTextLanguages(preferredLanguages).build();

        trackSelector.setParameters(trackSelectorParameters);
        // NEXT_SYNC makes seeks land on the next sync frame, which can be slightly after the
        // requested position.
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setSeekParameters(SeekParameters.NEXT_SYNC)
                .setTrackSelector(trackSelector)
                .build();
        playerView.setPlayer(player);

    }

    public void prepareNetworkSource(Uri contentUri) {
        MediaItem.SubtitleConfiguration subtitleConfiguration = null;
        if(hasSubtitles){
            // Matches the search paths: API 30 and later found the subtitle through MediaStore,
            // and older versions found it through findSubtitleFile.
            subtitleUri = MediaUtils.isApi30OrLater()? subtitleContentUri: Uri.fromFile(subtitleFile);
            subtitleConfiguration = new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                    .setMimeType(subtitleMimeType)
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)// default selection flag
                    .build();
        }
        mediaItem = subtitleConfiguration!=null ?new MediaItem.Builder()//with selected sub
                .setUri(contentUri)
                .setSubtitleConfigurations(ImmutableList.of(subtitleConfiguration))
                .build() : MediaItem.fromUri(contentUri);//sans sub
        renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        String[] preferredLanguages = MediaUtils.getSystemLanguages();
        trackSelector = new DefaultTrackSelector(this);
        trackSelectorParameters = new DefaultTrackSelector.Parameters.Builder(this).setPreferredAudioLanguages(preferredLanguages).setPreferredTextLanguages(preferredLanguages).build();
        trackSelector.setParameters(trackSelectorParameters);
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setSeekParameters(SeekParameters.NEXT_SYNC)
                .setTrackSelector(trackSelector)
                .build();
        playerView.setPlayer(player);

    }
    /**
     * Saves the whole map at once, and the eviction rule applies to this put, so saving a new name
     * can drop the oldest stored position.
     */
    public void saveResumePosition(String fileName, long seekPos){
        this.resumePositions.put(fileName, seekPos);
        saveResumePositions(this.resumePositions);
    }
    /**
     * The dialog cannot be cancelled, so OK is the only way out: it releases the player and
     * finishes the activity.
     */
    private void showErrorDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.playback_error));
        builder.setMessage(this.getString(R.string.player_dialog_msg));
        builder.setCancelable(false);
        VideoPlayerActivity activity = this;
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // onDestroy finds the player null after this, so no resume position is saved after
                // an error.
                if (player!=null){
                    player.release();
                    player = null;
                }
              activity.finish();
            }
        }) ;
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }
}
