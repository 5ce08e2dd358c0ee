/*
 * Plays audio files from one directory through a single MediaPlayer. It runs as a bound and
 * started service and shows a foreground notification with controls. playTrack resets the player,
 * points it at musicDir plus the playlist entry, and prepares asynchronously; onPrepared then
 * starts playback, marks the player prepared and rebuilds the notification through
 * updateNotification. onCompletion chains to the next track, and notification buttons come back as
 * actions in onStartCommand. Shared state (currentIndex, shuffle, repeat, prepared, focusPaused,
 * remoteViews, notification) ties these paths together. Local broadcasts tell the UI about track
 * names, timer start/stop, errors and exit.
 */
package com.caldeto.localstorage;


import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.storage.MediaUtils;

import com.caldeto.usbotgtrial.MainActivity;
import com.caldeto.usbotgtrial.MyApplication;
import com.caldeto.usbotgtrial.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * The service registers itself as the player's prepared, completion and error listener and as the
 * audio focus listener, so all of these callbacks arrive on this instance.
 */
public class MusicPlayServiceSdCard extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener{
    /**
     * Null until initPlayer runs, and set back to null by releasePlayer and onDestroy. The play
     * methods test for null to decide whether to create a new player.
     */
    public MediaPlayer mediaPlayer = null;
    public final IBinder binder = new LocalBinder();
    /**
     * Lets a client bound in the same process call the service directly. getService is
     * package-private, so only code in this package can reach it.
     */
    public class LocalBinder extends Binder {
        MusicPlayServiceSdCard getService() {return MusicPlayServiceSdCard.this;}
    }
    /**
     * Position in playlist of the track being played. playNext, playPrevious and playIndex assign
     * it after calling playTrack, while playRandom assigns it before.
     */
    public int currentIndex = 0;
    /**
     * In playNext and playPrevious shuffle is checked first, so it wins over repeat. onDestroy
     * clears both.
     */
    public boolean shuffle = false, repeat = false;
    /**
     * False from the start of playTrack until onPrepared. It gates getPosition, getDuration,
     * seekTo and every restart of playback, because MediaPlayer only allows those calls once it is
     * prepared.
     */
    public boolean prepared = false;
    // Set when a focus loss paused playback, so that only such a pause is resumed on gain.
    public boolean focusPaused = false;
    /**
     * Raw list whose elements are cast to String file names and resolved against musicDir.
     */
    public ArrayList  playlist = null;
    public File musicDir = null;
    public NotificationChannel channel = null;
    public NotificationManager notificationManager = null;
    public Notification notification = null;
    public NotificationCompat.Builder notificationBuilder = null;
    /**
     * Created only in the file-access branch of updateNotification. Every later use in the toggle
     * and focus code is guarded by the same MediaUtils check.
     */
    public RemoteViews remoteViews = null;
    public AudioManager audioManager = null;
    /**
     * Returns 0 when there is no player or while a track is still preparing, so UI polling between
     * tracks reads zero instead of querying the player.
     */
    public int getPosition(){if (mediaPlayer != null && prepared) {return mediaPlayer.getCurrentPosition();}return 0;}
    public int getDuration(){if (mediaPlayer != null && prepared) { return mediaPlayer.getDuration();}return 0;}
    /**
     * Runs from onPrepared for each track. It builds either a plain text notification or a
     * RemoteViews layout with play, previous, next and exit buttons, depending on
     * MediaUtils.isFileAccessAllowed(), then posts it as the foreground notification.
     */
    public void updateNotification() {
        // for update remoteview text
        String musicFileName = (String) playlist.get(currentIndex);

        Intent notificationIntent = null;
        notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setPackage(getPackageName());
        // Tapping the notification body opens MainActivity.
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,PendingIntent.FLAG_MUTABLE);

        //intents for remoteview controls
        Intent notifyIntent = null;
        PendingIntent notifyPending = null;
        Intent notifyPrevIntent = null;
        PendingIntent notifyPrevPending = null;
        Intent notifyNextIntent = null;
        PendingIntent notifyNextPending = null;
        Intent notifyExitIntent = null;
        PendingIntent notifyExitPending = null;

        //pending intent get intent activity service
        if (MyApplication.getMode() == 2)
        {
            notifyIntent = new Intent(getApplicationContext(), MusicPlayServiceSdCard.class);
            notifyIntent.setAction("PLAYNPAUSE_MUSIC_SDCARD");
            notifyIntent.setPackage(getPackageName());
            notifyPending = PendingIntent.getService(getApplicationContext(), 0, notifyIntent,PendingIntent.FLAG_MUTABLE);

            notifyPrevIntent = new Intent(getApplicationContext(), MusicPlayServiceSdCard.class);
            notifyPrevIntent.setAction("PREV_MUSIC_SDCARD");
            notifyPrevIntent.setPackage(getPackageName());
            notifyPrevPending = PendingIntent.getService(getApplicationContext(), 0, notifyPrevIntent,PendingIntent.FLAG_MUTABLE);

            notifyNextIntent = new Intent(getApplicationContext(), MusicPlayServiceSdCard.class);
            notifyNextIntent.setAction("NEXT_MUSIC_SDCARD");
            notifyNextIntent.setPackage(getPackageName());
            notifyNextPending = PendingIntent.getService(getApplicationContext(), 0, notifyNextIntent,PendingIntent.FLAG_MUTABLE);

            notifyExitIntent = new Intent(getApplicationContext(), MusicPlayServiceSdCard.class);
            notifyExitIntent.setAction("EXIT_MUSIC_SDCARD");
            notifyExitIntent.setPackage(getPackageName());
            notifyExitPending = PendingIntent.getService(getApplicationContext(), 0, notifyExitIntent,PendingIntent.FLAG_MUTABLE);

        } else if (MyApplication.getMode() == 1)
        {
            // no notification controls in this mode
        }

        // create notification for remoteview
        if ( !MediaUtils.isFileAccessAllowed()) {
            //create notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotgtrial.ONE")
                    .setTicker(musicFileName)
                    .setSmallIcon(R.drawable.ic_stat_app)
                    .setContentTitle(getString(R.string.notification_desc))
                    .setContentText(musicFileName)
                    .setContentIntent(pending)
                    .setAutoCancel(true);

            notification = builder.build();

        } else if (MediaUtils.isFileAccessAllowed()) {
            //create notification
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification);
            remoteViews.setTextViewText(R.id.notificationTitle, musicFileName);
            remoteViews.setOnClickPendingIntent(R.id.notificationPlay, notifyPending);
            remoteViews.setOnClickPendingIntent(R.id.notificationPrev, notifyPrevPending);
            remoteViews.setOnClickPendingIntent(R.id.notificationNext, notifyNextPending);
            remoteViews.setOnClickPendingIntent(R.id.notificationExit, notifyExitPending);
            // On API 26 and later the channel id is set explicitly to match the channel created in
            // onCreate.
            if (MediaUtils.isApi26OrLater())
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotgtrial.ONE")
                        .setSmallIcon(R.drawable.ic_stat_app)
                        .setContentIntent(pending)
                        .setContent(remoteViews)
                        .setAutoCancel(true)
                        .setChannelId("com.caldeto.usbotgtrial.ONE");
            else
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotgtrial.ONE")
                        .setSmallIcon(R.drawable.ic_stat_app)
                        .setContentIntent(pending)
                        .setContent(remoteViews)
                        .setAutoCancel(true);
            notification = notificationBuilder.build();
        }

        // Promotes the service to the foreground. Id 1337 is the same id used by every notify
        // call, so those calls replace this notification rather than adding new ones.
        startForeground(1337, notification);
    }
    // Initialize the music player
    public void initPlayer()
    {
        //create player
        mediaPlayer = new MediaPlayer();
        // Routes output to the music stream, the same stream named in the focus request below.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //set listeners
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        // audioManager is set in onCreate, so this requires the service to have been created;
        // releasePlayer drops it, and it is fetched again here.
        if (audioManager == null)
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Registers this service as focus listener, so later focus changes reach
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Needs a non-null mediaPlayer, so initPlayer must have run first.
     */
    public boolean isPlaying()
    {
        if (mediaPlayer.isPlaying())
            return true;
        else return false;
    }

    public synchronized boolean isPrepared(){return prepared;}
    /**
     * Clears prepared first so position, seek and toggle ignore the player until onPrepared. It
     * returns silently when no playlist is set. It does not change currentIndex, and it needs
     * mediaPlayer and musicDir to be set.
     */
    public void playTrack(int index)
    {
        setPrepared(false);
        if (playlist == null)
            return;

        String musicFileName = (String) playlist.get(index);
        Intent notifyIntent = new Intent("UPDATE AUDIO FILE NAME_SDCARD");
        notifyIntent.setPackage(getPackageName());
        notifyIntent.putExtra("UPDATE AUDIO FILE NAME_SDCARD", musicFileName);
        // Tells the UI the name of the track about to load before preparation begins.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notifyIntent);
        try {
            // Blocks the calling thread for half a second before the player is reset. An interrupt
            // is swallowed and the method simply continues.
            Thread.sleep(500);

        } catch (InterruptedException ie){}

        try{
            // Returns the player to the idle state, so setDataSource is valid even if a track was
            // playing or prepared.
            mediaPlayer.reset();

            // For example, musicDir /sdcard/Music and entry a.mp3 give /sdcard/Music/a.mp3.
            mediaPlayer.setDataSource(musicDir.getAbsolutePath() + File.separator + musicFileName);
            // Returns at once; playback begins in onPrepared, or onError is called if preparation
            // fails.
            mediaPlayer.prepareAsync();

        }
        catch(IllegalArgumentException | SecurityException | IllegalStateException | IOException e )
        {
            // On a load failure the UI is told to stop, and prepared stays false.
            Intent stopPlayerIntent = new Intent("STOP_MUSIC_PLAYER_SDCARD");
            stopPlayerIntent.setPackage(getPackageName());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopPlayerIntent);
        }
    }

    /**
     * With shuffle it picks a random track, with repeat it reloads the current one. Otherwise it
     * advances and wraps: with 5 entries, index 2 goes to 3 and index 4 goes to 0.
     */
    public void playNext()
    {
        if (mediaPlayer == null)
            initPlayer();

        if (shuffle)
            playRandom();
        else if (repeat)
            playTrack(currentIndex);
        else
        {
            //get and increment index
            if (currentIndex < playlist.size() - 1)
            {
                playTrack(currentIndex + 1);
                currentIndex = currentIndex + 1;
            }
            else
            {
                playTrack(0);
                currentIndex = 0;
            }
        }
    }

    // toggle between pause and play and update the notification button
    public void togglePlayPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                focusPaused = false;

                if ( !MediaUtils.isFileAccessAllowed())
                    return;
                else {
                    // The play icon shows the paused state, and the stop icon below shows the
                    // playing state.
                    remoteViews.setImageViewResource(R.id.notificationPlay, R.drawable.ic_stat_play);
                    notificationManager.notify(1337, notification);
                }
            } else {
                if (!mediaPlayer.isPlaying() && prepared) {
                    mediaPlayer.start();

                    if ( !MediaUtils.isFileAccessAllowed())
                        return;
                    else {
                        remoteViews.setImageViewResource(R.id.notificationPlay, R.drawable.ic_stat_stop);
                        notificationManager.notify(1337, notification);
                    }
                }
            }
        }
        else {
            initPlayer();
            playTrack(currentIndex);
        }
    }

    /**
     * Mirror of playNext with backward wrap: with 5 entries, index 0 goes to 4.
     */
    public void playPrevious()
    {
        if (mediaPlayer == null)
            initPlayer();

        if (shuffle)
            playRandom();
        else if (repeat)
            playTrack(currentIndex);
        else {

            if (currentIndex > 0) {
                playTrack(currentIndex - 1);
                currentIndex = currentIndex - 1;
            }
            else {
                playTrack(playlist.size() - 1);
                currentIndex = playlist.size() - 1;
            }
        }
    }

    /**
     * Plays the given index regardless of shuffle and repeat, then records it as current.
     */
    public void playIndex(int index)
    {
        if (mediaPlayer == null)
            initPlayer();

        playTrack(index);
        currentIndex = index;
    }

    /**
     * Needs a non-empty playlist, since nextInt requires a positive bound. The result is in
     * 0..size-1 and can repeat the current track.
     */
    public void playRandom()
    {
        //choose a random track
        Random rand = new Random();
        currentIndex = rand.nextInt(playlist.size());
        playTrack(currentIndex);
    }
    /**
     * Ignored until the current track is prepared.
     */
    public synchronized void seekTo(int pos){if (mediaPlayer != null && prepared) mediaPlayer.seekTo(pos);}
    public synchronized void setMusicDir(File d) {musicDir = d;}
    public synchronized void setCurrentIndex(int n) {currentIndex = n;}
    public synchronized void setPrepared(boolean p) {prepared = p;}

    /**
     * Stores the list as given and leaves currentIndex as it is.
     */
    public synchronized void setPlaylist(ArrayList pl) {
        playlist  = pl;
    }
    //release player
    public void releasePlayer()
    {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
            audioManager = null;
        }
    }

    /**
     * Transient and permanent loss both pause and set focusPaused. Gain resumes only a pause that
     * focus loss caused, and only if the track is prepared. Ducking lowers the volume to 0.1 while
     * playing.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        //Invoked when the audio focus of the system is updated.
        if (mediaPlayer == null)
            return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying() && focusPaused && prepared) {
                        mediaPlayer.start();
                        focusPaused = false;

                        if (MediaUtils.isFileAccessAllowed()) {
                            remoteViews.setImageViewResource(R.id.notificationPlay, R.drawable.ic_stat_stop);
                            notificationManager.notify(1337, notification);
                        }
                    }
                    // Full volume on every gain, which also undoes a duck while playing.
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        focusPaused = true;

                        if (MediaUtils.isFileAccessAllowed()) {
                            remoteViews.setImageViewResource(R.id.notificationPlay, R.drawable.ic_stat_play);
                            notificationManager.notify(1337, notification);
                        }
                    }
                }
                break;
            // Handled exactly like a transient loss: the player is paused, not released, so a
            // later gain can resume it.
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        focusPaused = true;

                        if (MediaUtils.isFileAccessAllowed()) {
                            remoteViews.setImageViewResource(R.id.notificationPlay, R.drawable.ic_stat_play);
                            notificationManager.notify(1337, notification);
                        }
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.setVolume(0.1f, 0.1f);
                    }
                }
                break;
        }
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Stops the UI timer, then continues. With one entry every path through playNext reloads index
     * 0: shuffle gives nextInt(1) = 0, repeat keeps 0, and the plain path wraps to 0. With more
     * entries shuffle picks at random, otherwise playNext applies repeat or advance. With an empty
     * list playback just ends.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        //Invoked when playback of a media source has completed.

        // This is for update the progressbar timer
        Intent notifyIntent = new Intent("STOP_PROGRESSBAR_TIMER_SDCARD");
        notifyIntent.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notifyIntent);

        // continue with the next track if the playlist is not empty
        if (playlist.size() == 1)
            playNext();
        else if (playlist.size() > 1) {
            if (shuffle)
                playRandom();

            else
                playNext();
        }
    }


    /**
     * Fetches the audio and notification managers. On API 26 and later it creates the silent,
     * non-vibrating channel whose id the notification builders use.
     */
    @Override
    public void onCreate() {
        //create the service
        super.onCreate();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (MediaUtils.isApi26OrLater()) {
            channel = new NotificationChannel("com.caldeto.usbotgtrial.ONE",
                    "Channel One Trial", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * Removes the foreground notification, stops and releases the player, gives up audio focus,
     * stops the UI timer and clears shuffle and repeat.
     */
    @Override
    public void onDestroy() {
        stopForeground(true);

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
            audioManager = null;
        }


        //release resources when the service is finishing its task
        // This is for update the progressbar timer
        Intent notifyIntent = new Intent("STOP_PROGRESSBAR_TIMER_SDCARD");
        notifyIntent.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notifyIntent);

        shuffle = false;
        repeat = false;

        super.onDestroy();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion and no next track is chained.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A callback for playing error due to some reason
        Intent notifyIntent = new Intent("STOP_MUSIC_PLAYER_SDCARD");
        notifyIntent.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notifyIntent);

        return true;
    }

    /**
     * Starts playback, then marks the player prepared, starts the UI timer and refreshes the
     * notification with the current title.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        //Called when the media file is ready for playback.
        mediaPlayer.start();
        setPrepared(true);

        Intent notifyIntent = new Intent("START_PROGRESSBAR_TIMER_SDCARD");
        notifyIntent.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notifyIntent);

        // for update remoteview text
        updateNotification();
    }

    // handle notification control actions; without an action start playing the current track
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notifyIntent;
        // A start with no action plays the current track. This includes a null intent, which the
        // system delivers when it restarts a sticky service.
        if (null == intent || null == intent.getAction()) {
            if (mediaPlayer == null)
                initPlayer();
            playTrack(currentIndex);
            return START_STICKY;
        }
        else if ("PLAYNPAUSE_MUSIC_SDCARD".equals(intent.getAction())) {
            togglePlayPause();
            // Lets the UI refresh its own play/pause image after the toggle.
            notifyIntent = new Intent("UPDATE_PLAYNPAUSE_IMAGE_SDCARD");
            notifyIntent.setPackage(getPackageName());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notifyIntent);
        }
        else if ("PREV_MUSIC_SDCARD".equals(intent.getAction())) {
            playPrevious();
            String musicFileName = (String) playlist.get(currentIndex);
            // Right after the track change, the title and the playing icon are updated so the
            // notification reflects the new currentIndex before the track is prepared.
            remoteViews.setTextViewText(R.id.notificationTitle, musicFileName);
            remoteViews.setImageViewResource(R.id.notificationPlay, R.drawable.ic_stat_stop);
            notificationManager.notify(1337, notification);

        }
        else if ("NEXT_MUSIC_SDCARD".equals(intent.getAction())) {
            playNext();
            String musicFileName = (String) playlist.get(currentIndex);
            remoteViews.setTextViewText(R.id.notificationTitle, musicFileName);
            remoteViews.setImageViewResource(R.id.notificationPlay, R.drawable.ic_stat_stop);
            notificationManager.notify(1337, notification);
        }
        else if ("EXIT_MUSIC_SDCARD".equals(intent.getAction())) {
            // Only tells the UI to exit; the service does not stop itself here.
            notifyIntent = new Intent("EXIT_FROM_NOTIFICATION_SDCARD");
            notifyIntent.setPackage(getPackageName());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notifyIntent);
        }
        // Actions other than the bare start return the default from Service instead of
        // START_STICKY.
        return super.onStartCommand(intent, flags, startId);
    }
}
