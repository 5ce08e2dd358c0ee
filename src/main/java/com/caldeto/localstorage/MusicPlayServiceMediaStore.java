/*
 * Runs music playback in the background. It plays a list of FileEntry items by content Uri through
 * one MediaPlayer and keeps a foreground notification with play/pause, previous, next and stop
 * controls. Bound clients get the instance through LocalBinder and drive it with setPlaylist,
 * playFromIndex, togglePlayPause, seekTo and similar calls, while notification buttons arrive as
 * start commands carrying action strings. Every track change goes through playTrack, which resets
 * the player and prepares it asynchronously; onPrepared then starts playback, marks the player
 * prepared and rebuilds the notification, and onCompletion moves on to the following track. The UI
 * learns of changes only through local broadcasts. playTrack and playRandom expect the player and
 * a non-empty playlist to exist; the other play entry points create the player on demand.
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
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.storage.FileEntry;
import app.storage.MediaUtils;

import com.caldeto.usbotgtrial.MainActivity;
import com.caldeto.usbotgtrial.MyApplication;
import com.caldeto.usbotgtrial.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MusicPlayServiceMediaStore extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Created lazily by createMediaPlayer and set back to null by releasePlayer and onDestroy, so
     * a null value means the next play request builds a fresh player.
     */
    public MediaPlayer mediaPlayer = null;
    public final IBinder binder = new LocalBinder();
    /**
     * Index space for currentIndex, and shared with bound clients through setPlaylist. Next,
     * previous and random selection index into it without a size check, so it must be non-empty
     * when they run.
     */
    public ArrayList<FileEntry> playlist = null;
    public int currentIndex = 0;
    public boolean isShuffle = false;
    public boolean isRepeatOne = false;
    /**
     * False from the moment playTrack resets the player until onPrepared runs. Position, duration
     * and seek are ignored while it is false, because the player has no data source ready.
     */
    public boolean prepared = false;
    /**
     * Set when a focus loss paused playback, so that only such a pause is resumed on gain.
     */
    public boolean focusPaused = false;
    public NotificationCompat.Builder notificationBuilder = null;
    public NotificationManager notificationManager = null;
    public NotificationChannel notificationChannel = null;
    public Notification notification = null;
    /**
     * Built only when MediaUtils.isFileAccessAllowed() is true. Code that updates the play/pause
     * icon checks that same condition before touching it.
     */
    public RemoteViews remoteViews = null;
    public AudioManager audioManager = null;

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (MediaUtils.isApi26OrLater()) {
            // Sound and vibration are turned off so that the repeated notify calls made on every
            // track change and toggle stay silent.
            notificationChannel = new NotificationChannel("com.caldeto.usbotgtrial.ONE", "Channel One Trial", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Rebuilds the whole notification for the track at currentIndex and promotes the service to
     * the foreground under id 1337. Later in-place updates reuse that id through
     * notificationManager.notify.
     */
    public void showNotification() {
        String songname = playlist.get(currentIndex).getDisplayName();
        Intent openAppIntent = new Intent(getApplicationContext(), MainActivity.class);
        openAppIntent.setPackage(getPackageName());
        // The same request code 0 is reused for every PendingIntent here. The control intents
        // still stay distinct because each one carries a different action, and Intent matching
        // compares actions.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, openAppIntent, PendingIntent.FLAG_MUTABLE);

        PendingIntent stop = null;
        PendingIntent playpause = null;
        PendingIntent prev = null;
        PendingIntent next = null;

        Intent onPlayPauseIntent = new Intent(getApplicationContext(), MusicPlayServiceMediaStore.class);
        onPlayPauseIntent.setPackage(getPackageName());
        Intent onPrevIntent = new Intent(getApplicationContext(), MusicPlayServiceMediaStore.class);
        onPrevIntent.setPackage(getPackageName());
        Intent onNextIntent = new Intent(getApplicationContext(), MusicPlayServiceMediaStore.class);
        onNextIntent.setPackage(getPackageName());
        Intent onStopServiceIntent = new Intent(getApplicationContext(), MusicPlayServiceMediaStore.class);
        onStopServiceIntent.setPackage(getPackageName());

        // Control PendingIntents are created only in mode 0. In any other mode they stay null, so
        // the custom layout's buttons get no click action.
        if (MyApplication.getMode() == 0) {
            onPlayPauseIntent.setAction("PLAYNPAUSE_MUSIC_MEDIASTORE");
            playpause = PendingIntent.getService(getApplicationContext(), 0, onPlayPauseIntent, PendingIntent.FLAG_MUTABLE);
            onPrevIntent.setAction("PREV_MUSIC_MEDIASTORE");
            prev = PendingIntent.getService(getApplicationContext(), 0, onPrevIntent, PendingIntent.FLAG_MUTABLE);
            onNextIntent.setAction("NEXT_MUSIC_MEDIASTORE");
            next = PendingIntent.getService(getApplicationContext(), 0, onNextIntent, PendingIntent.FLAG_MUTABLE);
            onStopServiceIntent.setAction("EXIT_MUSIC_MEDIASTORE");
            stop = PendingIntent.getService(getApplicationContext(), 0, onStopServiceIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            MyApplication.getMode();
        }

        if (MediaUtils.isFileAccessAllowed()) {
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.music_notif_screen20);
            remoteViews.setTextViewText(R.id.songName_NG_Custom_20, songname);
            remoteViews.setOnClickPendingIntent(R.id.imgPlayNPause_NG_Custom_20, playpause);
            remoteViews.setOnClickPendingIntent(R.id.imgPrev_NG_Custom_20, prev);
            remoteViews.setOnClickPendingIntent(R.id.imgNext_NG_Custom_20, next);
            remoteViews.setOnClickPendingIntent(R.id.imgStop_NG_Custom_20, stop);

            if (MediaUtils.isApi26OrLater()) {
                // On API 26 and later the channel id created in onCreate is set explicitly, and
                // the notification is posted on that channel.
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotgtrial.ONE").setSmallIcon(R.drawable.music_ic_only).setContentIntent(contentIntent).setContent(remoteViews).setAutoCancel(true).setChannelId("com.caldeto.usbotgtrial.ONE");
            } else {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotgtrial.ONE").setSmallIcon(R.drawable.music_ic_only).setContentIntent(contentIntent).setContent(remoteViews).setAutoCancel(true);
            }
            notification = notificationBuilder.build();
        } else if (!MediaUtils.isFileAccessAllowed()) {
            // Without the custom layout, a standard notification shows the song name as its text,
            // and remoteViews is left as it was.
            notification = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotgtrial.ONE").setTicker(songname).setSmallIcon(R.drawable.music_ic_only).setContentTitle(getString(R.string.text_play_offline_notification)).setContentText(songname).setContentIntent(contentIntent).setAutoCancel(true).build();
        }
        // Promotes the service to the foreground under id 1337, the same id every in-place update
        // uses.
        startForeground(1337, notification);
    }

    public void createMediaPlayer() {
        if (audioManager == null) audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean isPlaying() {
        // Dereferences mediaPlayer directly, so callers must only use it while a player exists.
        if (mediaPlayer.isPlaying()) return true;
        else return false;
    }

    public synchronized boolean isPrepared() {
        return prepared;
    }

    /**
     * Clears prepared first, so UI polling gets 0 while the new track loads. It then announces the
     * track name, waits 500 ms on the calling thread, and resets and prepares the player
     * asynchronously; playback starts later in onPrepared.
     */
    public void playTrack(int indexToPlay) {
        setPrepared(false);
        if (playlist == null) return;
        Uri uri = playlist.get(indexToPlay).getUri();
        Intent updateFileName = new Intent("UPDATE AUDIO FILE NAME_MEDIASTORE");
        updateFileName.setPackage(getPackageName());
        updateFileName.putExtra("UPDATE AUDIO FILE NAME_MEDIASTORE", playlist.get(indexToPlay).getDisplayName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateFileName);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {}
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(getApplicationContext(), uri);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            Intent stopIntent = new Intent("STOP_MUSIC_PLAYER_MEDIASTORE");
            stopIntent.setPackage(getPackageName());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopIntent);
        }
    }

    public void playNext() {
        if (mediaPlayer == null) createMediaPlayer();
        // Shuffle takes priority over repeat-one when both flags are set.
        if (isShuffle == true) {
            playRandom();
        } else if (isRepeatOne == true) {
            playTrack(currentIndex);
        } else {
            int index = 0;
            // Wraps from the last track to the first. With 5 tracks and currentIndex 4,
            // playTrack(0) runs and currentIndex becomes 0. The index is passed to playTrack
            // explicitly, so currentIndex is only updated afterwards.
            if (currentIndex < playlist.size() -1) {
                playTrack(currentIndex + 1);
                index = currentIndex + 1;
            } else {
                playTrack(0);
                index = 0;
            }
            currentIndex = index;
        }
    }

    public void togglePlayPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                // A pause made by the user clears the focus flag, so a later focus gain does not
                // resume playback on its own.
                focusPaused = false;
                if (!MediaUtils.isFileAccessAllowed()) return;
                remoteViews.setImageViewResource(R.id.imgPlayNPause_NG_Custom_20, R.drawable.music_play_ic_only);
            } else if (!mediaPlayer.isPlaying() && prepared){
                mediaPlayer.start();
                if (!MediaUtils.isFileAccessAllowed()) return;
                remoteViews.setImageViewResource(R.id.imgPlayNPause_NG_Custom_20, R.drawable.music_pause_ic_only);
            } else return;            
            notificationManager.notify(1337, notification);
        } else {
            createMediaPlayer();
            playTrack(currentIndex);
        }
    }

    public void playPrevious() {
        if (mediaPlayer == null) createMediaPlayer();
        if (isShuffle == true) {
            playRandom();
        } else if (isRepeatOne == true) {
            playTrack(currentIndex);
        } else {
            int index = 0;
            // Wraps from the first track to the last. With 5 tracks and currentIndex 0,
            // playTrack(4) runs and currentIndex becomes 4.
            if (currentIndex > 0) {
                playTrack(currentIndex - 1);
                index = currentIndex - 1;
            } else {
                playTrack(playlist.size() - 1);
                index = playlist.size() - 1;
            }
            currentIndex = index;
        }
    }

    public void playFromIndex(int index) {
        if (mediaPlayer == null) createMediaPlayer();
        playTrack(index);
        currentIndex = index;
    }

    public void playRandom() {
        Random rand = new Random();
        // nextInt returns a value from 0 to size-1, and it may pick the track that just played. An
        // empty playlist makes nextInt throw IllegalArgumentException.
        currentIndex = rand.nextInt(playlist.size());
        playTrack(currentIndex);
    }

    public int getCurrentPosition() {
        int position = 0;
        // Returns 0 while no player exists or preparation is pending, which covers the gap between
        // playTrack and onPrepared.
        if (mediaPlayer != null && prepared == true) {
            position = mediaPlayer.getCurrentPosition();
        }
        return position;
    }

    public synchronized void seekTo(int position) {
        if (mediaPlayer != null && prepared == true) {
            mediaPlayer.seekTo(position);
        }
    }

    public int getDuration() {
        int duration = 0;
        if (mediaPlayer != null && prepared == true) {
            duration = mediaPlayer.getDuration();
        }
        return duration;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized void setPrepared(boolean isPrepared) {
        prepared = isPrepared;
    }

    public synchronized void setPlaylist(ArrayList<FileEntry> newPlaylist) {
        playlist = newPlaylist;

    }

    /**
     * Stops only a playing player, then resets and releases it and gives up audio focus. The
     * following play request then recreates both the player and the focus request.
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
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this START_STICKY service, and a plain
        // start has no action. Both resume the track at currentIndex.
        if (intent == null || intent.getAction() == null) {
            if (mediaPlayer == null) createMediaPlayer();
            playTrack(currentIndex);
            return START_STICKY;

        } else if ("PLAYNPAUSE_MUSIC_MEDIASTORE".equals(intent.getAction())) {
            togglePlayPause();
            Intent updatePlayNPauseImage = new Intent("UPDATE_PLAYNPAUSE_IMAGE_MEDIASTORE");
            updatePlayNPauseImage.setPackage(getPackageName());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updatePlayNPauseImage);

        } else if ("PREV_MUSIC_MEDIASTORE".equals(intent.getAction())) {
            // playPrevious and playNext update currentIndex synchronously, so the label set here
            // already names the new track, even though its preparation is still pending. This
            // relies on remoteViews already having been built.
            playPrevious();
            String songname = playlist.get(currentIndex).getDisplayName();
            remoteViews.setTextViewText(R.id.songName_NG_Custom_20, songname);
            remoteViews.setImageViewResource(R.id.imgPlayNPause_NG_Custom_20, R.drawable.music_pause_ic_only);
            notificationManager.notify(1337, notification);

        } else if ("NEXT_MUSIC_MEDIASTORE".equals(intent.getAction())) {
            playNext();
            String songname = playlist.get(currentIndex).getDisplayName();
            remoteViews.setTextViewText(R.id.songName_NG_Custom_20, songname);
            remoteViews.setImageViewResource(R.id.imgPlayNPause_NG_Custom_20, R.drawable.music_pause_ic_only);
            notificationManager.notify(1337, notification);

        } else if ("EXIT_MUSIC_MEDIASTORE".equals(intent.getAction())) {
            // Exiting is left to the broadcast receiver, and the service does not stop itself
            // here.
            Intent exitapp = new Intent("EXIT_FROM_NOTIFICATION_MEDIASTORE");
            exitapp.setPackage(getPackageName());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(exitapp);
        }   

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        Intent stopProgressBar = new Intent("STOP_PROGRESSBAR_TIMER_MEDIASTORE");
        stopProgressBar.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopProgressBar);

        // A non-empty playlist advances to the following track. playNext itself also applies
        // repeat-one, so a single-track list loops that track.
        if (playlist.size() == 1 || playlist.size() > 1) {
            if (isShuffle == true) {
                playRandom();
            } else {
                playNext();
            }
        } else {
            return;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Intent stopIntent = new Intent("STOP_MUSIC_PLAYER_MEDIASTORE");
        stopIntent.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopIntent);
        // Returning true marks the error as handled. MediaPlayer then does not go on to call
        // onCompletion, so a failed track does not auto-advance.
        return true;
    };

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts as soon as preparation finishes. showNotification then rebuilds the
        // notification for the new track and the progress timer is told to start.
        mediaPlayer.start();
        setPrepared(true);

        Intent startProgressBar = new Intent("START_PROGRESSBAR_TIMER_MEDIASTORE");
        startProgressBar.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startProgressBar);

        showNotification();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        //Invoked when the audio focus of the system is updated.
        if (mediaPlayer == null) return;

        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    // Records that the pause came from focus loss, so that AUDIOFOCUS_GAIN may
                    // resume it.
                    focusPaused = true;
                    if (!MediaUtils.isFileAccessAllowed()) return;
                    remoteViews.setImageViewResource(R.id.imgPlayNPause_NG_Custom_20, R.drawable.music_play_ic_only);
                    notificationManager.notify(1337, notification);
                }}
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    // Ducking only lowers the volume to 10 percent; AUDIOFOCUS_GAIN below restores
                    // it to full.
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
            }
            break;
        case AudioManager.AUDIOFOCUS_GAIN:
            if (mediaPlayer != null) {
                // Resumes only a pause caused by focus loss, and only on a prepared player. The
                // volume is reset to 1.0 in every case, which undoes ducking.
                if (!mediaPlayer.isPlaying() && focusPaused && prepared) {
                    mediaPlayer.start();
                    focusPaused = false;
                    if (MediaUtils.isFileAccessAllowed()) {
                        remoteViews.setImageViewResource(R.id.imgPlayNPause_NG_Custom_20, R.drawable.music_pause_ic_only);
                        notificationManager.notify(1337, notification);
                    }
                }
                mediaPlayer.setVolume(1.0f, 1.0f);
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification with id 1337.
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

        Intent stopProgressbarTimer = new Intent("STOP_PROGRESSBAR_TIMER_MEDIASTORE");
        stopProgressbarTimer.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopProgressbarTimer);

        // Clears the modes so that a newly created service instance starts in plain sequential
        // order.
        isShuffle = false;
        isRepeatOne = false;
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the running instance, so a client bound in the same process can call its public
         * methods directly.
         */
        MusicPlayServiceMediaStore getService() {
            return MusicPlayServiceMediaStore.this;
        }
    }
}
