/*
 * Plays audio files from one directory as a foreground service. A bound client (through
 * LocalBinder) and the notification buttons (delivered as start commands) both drive it. A client
 * sets musicDir and playlist, which holds file names. A start, selection or navigation call then
 * builds a MediaPlayer in initPlayer, and playTrack resets it, points it at musicDir plus the
 * chosen name and prepares it asynchronously. onPrepared starts playback, marks the track prepared
 * and posts the foreground notification, and onCompletion moves on to the next track. The
 * navigation methods, the focus callback and the notification handlers all share currentIndex,
 * shuffle, repeatOne, prepared and focusPaused, and local broadcasts tell the UI about name
 * changes, progress-timer start and stop, and failures.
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
 * Registers itself as the player's prepared, error and completion listener and as the audio focus
 * listener, so those callbacks all arrive on this instance.
 */
public class MusicPlayServiceLocal extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Null until initPlayer runs and null again after releasePlayer or onDestroy; several methods
     * test for null to decide whether to build a new player first.
     */
    public MediaPlayer mediaPlayer = null;
    /**
     * The same binder instance is handed to every client in onBind.
     */
    public final IBinder binder = new LocalBinder();
    public AudioManager audioManager = null;

    /**
     * getService is package-private, so only code in this package can reach the service object
     * through the binder.
     */
    public class LocalBinder extends Binder {
        MusicPlayServiceLocal getService() {
            // Return this instance so clients can call public methods
            return MusicPlayServiceLocal.this;
        }
    }

    /**
     * Position in playlist of the track last requested; navigation wraps it at both ends rather
     * than stopping.
     */
    public int currentIndex = 0;

    /**
     * Checked before repeatOne in playNext, playPrevious and onCompletion, so shuffle wins when
     * both are set; onDestroy clears both flags.
     */
    public boolean shuffle = false;

    public boolean repeatOne = false;

    /**
     * False from the start of playTrack until onPrepared; it gates start, seek, position and
     * duration so the player is not used mid-preparation.
     */
    public boolean prepared = false;

    // Set when a focus loss paused playback, so that only such a pause is resumed on gain.
    public boolean focusPaused = false;

    /**
     * File names relative to musicDir; while it is null playTrack returns without doing anything.
     */
    public ArrayList<String> playlist = null;

    public File musicDir = null;

    /**
     * The channel is created once in onCreate on API 26 or later; the other fields are filled by
     * showNotification and later edited and re-posted under id 1337 by the play/pause, focus and
     * button handlers.
     */
    public NotificationChannel serviceChannel = null;
    public NotificationManager notificationManager = null;
    public Notification notification = null;
    public NotificationCompat.Builder builder = null;
    public RemoteViews customRNotificationView = null;

    /**
     * Fetches the audio and notification services up front; the channel is muted and
     * vibration-free so that each re-post of the notification makes no sound.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (MediaUtils.isApi26OrLater()) {
            serviceChannel = new NotificationChannel(
                    "com.caldeto.usbotgtrial.ONE", "Channel One Trial",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // stop playsound everytime Notification bar update.
            serviceChannel.setSound(null, null);
            //turn off vibration everytime Notification bar update.
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Builds and posts the foreground notification for playlist[currentIndex], so playlist must be
     * set and the index in range. When MediaUtils.isFileAccessAllowed is false it is a plain
     * title-and-text notification; otherwise it uses a custom layout whose four buttons send
     * actions back to onStartCommand. onPrepared calls this method, so each newly prepared track
     * re-posts it.
     */
    public void showNotification() {
        String musicFileName = playlist.get(currentIndex);
        Intent notificationIntent =
                new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setPackage(getPackageName());

        PendingIntent pendingPlayMusicIntent = null;
        PendingIntent pendingPrevMusicIntent = null;
        PendingIntent pendingNextMusicIntent = null;
        PendingIntent pendingExitIntent = null;

        // Tapping the notification body opens MainActivity.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0, notificationIntent, PendingIntent.FLAG_MUTABLE
        );

        // All four service intents use request code 0 but carry different actions, which keeps
        // their PendingIntents distinct.
        Intent playNPauseIntent = new Intent(getApplicationContext(),
                MusicPlayServiceLocal.class);
        playNPauseIntent.setPackage(getPackageName());
        Intent prevIntent = new Intent(getApplicationContext(),
                MusicPlayServiceLocal.class);
        prevIntent.setPackage(getPackageName());
        Intent nextIntent = new Intent(getApplicationContext(),
                MusicPlayServiceLocal.class);
        nextIntent.setPackage(getPackageName());
        Intent exitIntent = new Intent(getApplicationContext(),
                MusicPlayServiceLocal.class);
        exitIntent.setPackage(getPackageName());

        // The button PendingIntents are only created in mode 0; in any other mode they stay null
        // when attached to the layout buttons below.
        if (MyApplication.getMode() == 0) {
            playNPauseIntent.setAction("PLAYNPAUSE_MUSIC_LOCAL");
            pendingPlayMusicIntent = PendingIntent.getService(getApplicationContext(), 0,
                    playNPauseIntent, PendingIntent.FLAG_MUTABLE);

            prevIntent.setAction("PREV_MUSIC_LOCAL");
            pendingPrevMusicIntent = PendingIntent.getService(getApplicationContext(), 0,
                    prevIntent, PendingIntent.FLAG_MUTABLE);

            nextIntent.setAction("NEXT_MUSIC_LOCAL");
            pendingNextMusicIntent = PendingIntent.getService(getApplicationContext(), 0,
                    nextIntent, PendingIntent.FLAG_MUTABLE);

            exitIntent.setAction("EXIT_MUSIC_LOCAL");
            pendingExitIntent = PendingIntent.getService(getApplicationContext(), 0,
                    exitIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            MyApplication.getMode();
        }

        // Without file access, only the simple notification is built and customRNotificationView
        // keeps its previous value; the later image updates are guarded by the same check.
        if (!MediaUtils.isFileAccessAllowed()) {
            String CHANNEL_ID = "com.caldeto.usbotgtrial.ONE";
            NotificationCompat.Builder simpleBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setTicker(musicFileName)
                    .setSmallIcon(R.drawable.small_icon)
                    .setContentTitle(getString(R.string.notification_content_text))
                    .setContentText(musicFileName)
                    .setContentIntent(pendingNotificationIntent)
                    .setAutoCancel(true);
            notification = simpleBuilder.build();
        } else if (MediaUtils.isFileAccessAllowed()) {

            customRNotificationView = new RemoteViews(
                    getApplicationContext().getPackageName(),
                    R.layout.custom_notification_view);

            customRNotificationView.setTextViewText(R.id.songTitle, musicFileName);
            customRNotificationView.setOnClickPendingIntent(R.id.playnpauseNotification, pendingPlayMusicIntent);
            customRNotificationView.setOnClickPendingIntent(R.id.prevNotification, pendingPrevMusicIntent);
            customRNotificationView.setOnClickPendingIntent(R.id.nextNotification, pendingNextMusicIntent);
            customRNotificationView.setOnClickPendingIntent(R.id.exitNotification, pendingExitIntent);

            // Both branches build the same notification; the API 26+ one also sets the channel id
            // explicitly.
            if (MediaUtils.isApi26OrLater()) {
                String CHANNEL_ID = "com.caldeto.usbotgtrial.ONE";
                builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.small_icon)
                        .setContentIntent(pendingNotificationIntent)
                        .setContent(customRNotificationView)
                        .setAutoCancel(true)
                        .setChannelId(CHANNEL_ID);
            } else {
                String CHANNEL_ID = "com.caldeto.usbotgtrial.ONE";
                builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.small_icon)
                        .setContentIntent(pendingNotificationIntent)
                        .setContent(customRNotificationView)
                        .setAutoCancel(true);
            }
            notification = builder.build();
        }
        // Id 1337 is reused by every notify call in the class, so those updates replace this
        // foreground notification rather than adding new ones.
        startForeground(1337, notification);
    }

    /**
     * Must run before playTrack, which uses mediaPlayer directly; audioManager is re-fetched here
     * because releasePlayer and onDestroy null it.
     */
    public void initPlayer() {
        if (audioManager == null) audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Requires a non-null mediaPlayer.
     */
    public boolean isPlaying() {
        if (mediaPlayer.isPlaying()) {
            return true;
        } else
            return false;
    }

    /**
     * Synchronized with setPrepared so a caller on another thread sees the latest flag.
     */
    public synchronized boolean isPrepared() {
        return this.prepared;
    }

    /**
     * Clears prepared first, so position, duration and seek report 0 and togglePlayPause will not
     * start the player while the new track prepares. The index must be within playlist. The new
     * file name is broadcast, and then the player is reset and prepared. Failures thrown right
     * away broadcast STOP_MUSIC_PLAYER, and errors during asynchronous preparation arrive in
     * onError instead.
     */
    public void playTrack(int index) {
        setPrepared(false);
        if (playlist == null) {
            return;
        } else {
            Intent broadcastAudioName =
                    new Intent(
                            "UPDATE AUDIO FILE NAME"
                    );
            broadcastAudioName.setPackage(getPackageName());
            broadcastAudioName.putExtra("UPDATE AUDIO FILE NAME",
                    playlist.get(index));
            LocalBroadcastManager.getInstance(getApplicationContext()).
                    sendBroadcast(broadcastAudioName);
            try {
                // Blocks the calling thread for half a second before the player is touched; an
                // interrupt only shortens the wait.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            try {
                // reset returns the player to the idle state, which setDataSource needs whatever
                // state the previous track left it in.
                mediaPlayer.reset();
                // The path is the directory plus the name, e.g. directory /music and name a.mp3
                // give /music/a.mp3.
                mediaPlayer.setDataSource(
                        musicDir.getAbsolutePath() + File.separator + playlist.get(index)
                );
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException | SecurityException |
                     IllegalStateException | IOException ie) {
                Intent broadcastStopMusicPlayerIntent =
                        new Intent(
                                "STOP_MUSIC_PLAYER"
                        );
                broadcastStopMusicPlayerIntent.setPackage(getPackageName());
                LocalBroadcastManager.getInstance(getApplicationContext()).
                        sendBroadcast(broadcastStopMusicPlayerIntent);
            }
        }
    }

    /**
     * Order of choice is shuffle, then repeatOne, then the following index with wrap-around, e.g.
     * size 3 at index 2 plays index 0. currentIndex changes only after playTrack, which uses its
     * argument, not the field.
     */
    public void playNext() {
        if (mediaPlayer == null) {
            initPlayer();
        }
        if (this.shuffle) {
            playRandom();
        } else if (repeatOne) {
            playTrack(currentIndex);
        } else {
            if (currentIndex < playlist.size() - 1) {
                playTrack(currentIndex + 1);
                currentIndex = currentIndex + 1;
            } else {
                playTrack(0);
                currentIndex = 0;
            }
        }
    }

    /**
     * A user pause clears focusPaused, so a later focus gain does not resume what the user paused.
     * A resume happens only once the track is prepared. With no player at all, one is built and
     * currentIndex is replayed.
     */
    public void togglePlayPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                focusPaused = false;
                if (MediaUtils.isFileAccessAllowed()) {
                    customRNotificationView.setImageViewResource(
                            R.id.playnpauseNotification,
                            R.drawable.playimage
                    );
                    // Re-posts under the foreground id so the shown button switches to the play
                    // image.
                    notificationManager.notify(1337, notification);
                }
            } else {
                if (!mediaPlayer.isPlaying() && prepared) {
                    mediaPlayer.start();
                    if (MediaUtils.isFileAccessAllowed()) {
                        customRNotificationView.setImageViewResource(
                                R.id.playnpauseNotification,
                                R.drawable.pauseimage
                        );
                        notificationManager.notify(1337, notification);
                    }
                }
            }
        } else {
            initPlayer();
            playTrack(currentIndex);
        }
    }

    /**
     * Mirror of playNext going backwards; e.g. size 3 at index 0 wraps to index 2.
     */
    public void playPrevious() {
        if (mediaPlayer == null) {
            initPlayer();
        }
        if (this.shuffle) {
            playRandom();
        } else if (repeatOne) {
            playTrack(currentIndex);
        } else {
            if (currentIndex > 0) {
                playTrack(currentIndex - 1);
                currentIndex = currentIndex - 1;
            } else {
                playTrack(playlist.size() - 1);
                currentIndex = playlist.size() - 1;
            }
        }
    }

    /**
     * Unlike the playlist setters, this also starts playback of the chosen index at once.
     */
    public void selectTrack(int index) {
        if (mediaPlayer == null) {
            initPlayer();
        }
        playTrack(index);
        currentIndex = index;
    }

    /**
     * Picks uniformly from 0 to size-1 and may pick the current track again; it sets currentIndex
     * before playTrack, unlike the sequential paths.
     */
    public void playRandom() {
        currentIndex = new Random().nextInt(playlist.size());
        playTrack(currentIndex);
    }

    /**
     * Returns milliseconds from the player, or 0 when there is no player or the track is still
     * preparing, so progress polling never calls the player too early.
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null && prepared)
            return mediaPlayer.getCurrentPosition();
        else
            return 0;
    }

    /**
     * Same guard as getCurrentPosition; 0 means unknown, not a zero-length track.
     */
    public int getDuration() {
        if (mediaPlayer != null && prepared)
            return mediaPlayer.getDuration();
        else
            return 0;
    }

    /**
     * progress is a position in milliseconds; calls made while preparing are dropped rather than
     * queued.
     */
    synchronized public void seekTo(int progress) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(progress);
        }
    }

    /**
     * Used by a bound client to set up the source before playback; the new value takes effect at
     * the next playTrack.
     */
    synchronized public void setMusicDir(File musicDir) {
        this.musicDir = musicDir;
    }

    synchronized public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    synchronized public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    synchronized public void setPlaylist(ArrayList<String> playlist) {
        this.playlist = playlist;
    }

    /**
     * Stops only if playing, then resets and releases, and abandons focus; afterwards
     * togglePlayPause or any navigation call rebuilds everything through initPlayer.
     */
    public void releasePlayer() {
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

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus callbacks can still arrive after the player was released.
        if (mediaPlayer == null) {
            return;
        }
        // Ducking drops volume to 10%; gain restores full volume and resumes if a loss paused it.
        // Both kinds of loss pause and switch the notification button back to the play image.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer == null) return;
                else if (!mediaPlayer.isPlaying() && focusPaused && prepared) {
                    mediaPlayer.start();
                    focusPaused = false;
                    if (MediaUtils.isFileAccessAllowed()) {
                        customRNotificationView.setImageViewResource(
                                R.id.playnpauseNotification,
                                R.drawable.pauseimage
                        );
                        notificationManager.notify(1337, notification);
                    }
                }
                // Restores full volume on every gain, whether or not playback resumed, which
                // undoes an earlier duck.
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    // Marks this pause as focus-caused so the next AUDIOFOCUS_GAIN resumes it.
                    focusPaused = true;
                    if (MediaUtils.isFileAccessAllowed()) {
                        customRNotificationView.setImageViewResource(
                                R.id.playnpauseNotification,
                                R.drawable.playimage
                        );
                        notificationManager.notify(1337, notification);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    /**
     * Every bind gets the same LocalBinder; unbinding needs no handling here.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Tells the UI to stop its progress timer, then advances. A one-track list replays index 0
     * through playNext's wrap; a longer list goes random or sequential; an empty list stops.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        Intent broadcastStopProgressBarIntent =
                new Intent(
                        "STOP_PROGRESSBAR_TIMER"
                );
        broadcastStopProgressBarIntent.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).
                sendBroadcast(broadcastStopProgressBarIntent);
        if (playlist.size() == 1) {
            playNext();
        } else if (playlist.size() > 1) {
            if (this.shuffle) {
                playRandom();
            } else {
                playNext();
            }
        } else {
            return;
        }
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not also call onCompletion and
     * trigger auto-advance.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Intent broadcastStopPlayerIntent =
                new Intent("STOP_MUSIC_PLAYER");
        broadcastStopPlayerIntent.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).
                sendBroadcast(broadcastStopPlayerIntent);
        return true;
    }

    /**
     * Starts playback, opens the prepared gate, starts the UI progress timer and then posts the
     * notification, which puts the service in the foreground.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        setPrepared(true);
        Intent broadcastStartProgressBarIntent =
                new Intent(
                        "START_PROGRESSBAR_TIMER"
                );
        broadcastStartProgressBarIntent.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).
                sendBroadcast(broadcastStartProgressBarIntent);
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart redelivers a null intent; it and an action-less start both build a
        // player if there is none and replay currentIndex.
        if (intent == null || intent.getAction() == null) {
            if (mediaPlayer == null) initPlayer();
            playTrack(currentIndex);
            return START_STICKY;
        } else if ("PLAYNPAUSE_MUSIC_LOCAL".equals(intent.getAction())) {
            // After toggling, the UI is told to refresh its own play/pause image to match.
            togglePlayPause();
            Intent broadcastIntent =
                    new Intent(
                            "UPDATE_PLAYNPAUSE_IMAGE"
                    );
            broadcastIntent.setPackage(getPackageName());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
        } else if ("PREV_MUSIC_LOCAL".equals(intent.getAction())) {
            // Navigation finishes before the title is read, so currentIndex already points at the
            // new track. The pause image is set ahead of time because that track starts once
            // prepared. This assumes the custom view exists, which holds when these buttons were
            // tapped.
            playPrevious();
            String musicFileName = playlist.get(currentIndex);
            customRNotificationView.setTextViewText(R.id.songTitle, musicFileName);
            customRNotificationView.setImageViewResource(
                    R.id.playnpauseNotification,
                    R.drawable.pauseimage
            );
            notificationManager.notify(1337, notification);
        } else if ("NEXT_MUSIC_LOCAL".equals(intent.getAction())) {
            playNext();
            String musicFileName = playlist.get(currentIndex);
            customRNotificationView.setTextViewText(R.id.songTitle, musicFileName);
            customRNotificationView.setImageViewResource(
                    R.id.playnpauseNotification,
                    R.drawable.pauseimage
            );
            notificationManager.notify(1337, notification);
        }
        else if ("EXIT_MUSIC_LOCAL".equals(intent.getAction())) {
            // Exit only notifies the UI; the service itself is not stopped here.
            Intent broadcastIntent =
                    new Intent(
                            "EXIT_FROM_NOTIFICATION"
                    );
            broadcastIntent.setPackage(getPackageName());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
        }
        // Action intents return the default start mode of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Removes the notification, tears down the player and focus like releasePlayer, stops the UI
     * timer and clears shuffle and repeatOne.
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
        Intent broadcastStopProgressBarIntent =
                new Intent(
                        "STOP_PROGRESSBAR_TIMER"
                );
        broadcastStopProgressBarIntent.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).
                sendBroadcast(broadcastStopProgressBarIntent);
        this.shuffle = false;
        this.repeatOne = false;
        super.onDestroy();
    }
}
