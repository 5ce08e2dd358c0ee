/*
 * Plays a playlist of tracks streamed over HTTP from a local port, with a foreground notification
 * and audio-focus handling. Clients bind through MusicBinder, hand over the playlist and index,
 * and call the navigation methods. When mode is 1, the notification buttons send start intents
 * that onStartCommand maps onto the same methods. Each track runs loadTrack, then prepareAsync,
 * then onPrepared, which starts playback, marks prepared, broadcasts to start the progress timer
 * and posts the notification; onCompletion then picks the next track. mediaPlayer, prepared,
 * currentIndex and remoteViews are shared by these paths, the focus listener and the play/pause
 * handling. onCreate must run before initPlayer because it builds focusListener.
 */
package com.caldeto.usbotgtrial;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.storage.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Random;

public class MusicPlayServiceUSB extends Service
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Null until initPlayer runs and null again after releasePlayer or onDestroy, which is why
     * most methods check it first.
     */
    public MediaPlayer mediaPlayer = null;

    public final IBinder binder = new MusicBinder();
    /**
     * Index into playlist of the track loaded or being prepared; loadTrack never writes it, so
     * each caller sets it itself.
     */
    public int currentIndex = 0;
    /**
     * prepared is true only from onPrepared until the next loadTrack; position, duration, seeking,
     * resuming and focus-gain restart all require it.
     */
    public boolean shuffle = false, repeat = false, prepared = false;
    /**
     * Set when a focus loss paused playback, so that only such a pause is resumed on gain.
     */
    public boolean focusPaused = false;
    /**
     * Elements are cast to String and hold URL-encoded relative paths: loadTrack appends them raw
     * to the server URL and decodes them only for display.
     */
    public ArrayList playlist = null;
    public NotificationChannel channel = null;
    public NotificationManager notificationManager = null;
    public Notification notification = null;
    public NotificationCompat.Builder builder = null;
    /**
     * Created only by showNotification when file access is allowed; every later icon or track-name
     * update edits this object and re-posts notification.
     */
    public RemoteViews remoteViews = null;
    public AudioManager audioManager = null;
    public AudioManager.OnAudioFocusChangeListener focusListener = null;

    /**
     * Returns 0 until onPrepared, so progress polling never queries a player whose prepareAsync is
     * still pending.
     */
    public int getPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Builds the notification for the track at currentIndex and makes the service foreground under
     * id 1337, the same id every later notify call uses, so those calls replace it. onPrepared
     * calls it, so it is rebuilt for each prepared track.
     */
    public void showNotification() {
        String name = "";
        try {
            name = URLDecoder.decode((String) playlist.get(currentIndex), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // UTF-8 is always supported; keep the empty name otherwise
        }
        Intent openApp = new Intent(getApplicationContext(), MainActivity.class);
        openApp.setPackage(getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, openApp, PendingIntent.FLAG_MUTABLE);
        Intent playNpause = new Intent(getApplicationContext(), MusicPlayServiceUSB.class);
        playNpause.setPackage(getPackageName());
        Intent prev = new Intent(getApplicationContext(), MusicPlayServiceUSB.class);
        prev.setPackage(getPackageName());
        Intent next = new Intent(getApplicationContext(), MusicPlayServiceUSB.class);
        next.setPackage(getPackageName());
        Intent exit = new Intent(getApplicationContext(), MusicPlayServiceUSB.class);
        exit.setPackage(getPackageName());
        PendingIntent playNpausePendingIntent, prevPendingIntent, nextPendingIntent, exitPendingIntent;
        playNpausePendingIntent = prevPendingIntent = nextPendingIntent = exitPendingIntent = null;
        // In any mode other than 1 the four pending intents stay null and the layout buttons get
        // null click intents.
        if (MyApplication.getMode() == 1) {
            playNpause.setAction("PLAYNPAUSE_MUSIC_USB");
            // The four service intents share request code 0 but carry different actions, so each
            // yields its own PendingIntent instead of overwriting the others.
            playNpausePendingIntent = PendingIntent.getService(getApplicationContext(), 0, playNpause, PendingIntent.FLAG_MUTABLE);
            prev.setAction("PREV_MUSIC_USB");
            prevPendingIntent = PendingIntent.getService(getApplicationContext(), 0, prev, PendingIntent.FLAG_MUTABLE);
            next.setAction("NEXT_MUSIC_USB");
            nextPendingIntent = PendingIntent.getService(getApplicationContext(), 0, next, PendingIntent.FLAG_MUTABLE);
            exit.setAction("EXIT_MUSIC_USB");
            exitPendingIntent = PendingIntent.getService(getApplicationContext(), 0, exit, PendingIntent.FLAG_MUTABLE);
        } else if (MyApplication.getMode() == 2) {

        }
        // Without file access: a plain notification with a string-resource title, the track name
        // as text and no buttons. With access: the custom layout with the track name and four
        // buttons.
        if (!MediaUtils.isFileAccessAllowed()) {
            notification = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotgtrial.ONE")
                    .setTicker(name)
                    .setSmallIcon(R.drawable.app_logo)
                    .setContentTitle(getString(R.string.copyright_message_4))
                    .setContentText(name)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
        } else if (MediaUtils.isFileAccessAllowed()) {
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_layout);
            remoteViews.setTextViewText(R.id.trackName, name);
            remoteViews.setOnClickPendingIntent(R.id.play_pause_hook, playNpausePendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.prev_hook, prevPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.next_hook, nextPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.exit_hook, exitPendingIntent);
            // The channel id is set only on API 26 and later, which is where onCreate created that
            // channel.
            if (MediaUtils.isApi26OrLater()) {
                builder = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotgtrial.ONE")
                        .setSmallIcon(R.drawable.app_logo)
                        .setContentIntent(contentIntent)
                        .setContent(remoteViews)
                        .setAutoCancel(true)
                        .setChannelId("com.caldeto.usbotgtrial.ONE");

            } else {
                builder = new NotificationCompat.Builder(getApplicationContext(), "com.caldeto.usbotgtrial.ONE")
                        .setSmallIcon(R.drawable.app_logo)
                        .setContentIntent(contentIntent)
                        .setContent(remoteViews)
                        .setAutoCancel(true);
            }
            notification = builder.build();
        }
        startForeground(1337, notification);
    }

    /**
     * Creates a fresh player and requests audio focus. focusListener is built in onCreate, so this
     * must run after onCreate. audioManager is fetched again when releasePlayer has dropped it.
     */
    public void initPlayer() {
        if (null == audioManager) audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        // With the attribute-based API, focus is requested with matching music attributes; on API
        // 26 and later, setWillPauseWhenDucked(true) makes the system deliver CAN_DUCK to
        // focusListener instead of ducking on its own.
        if (MediaUtils.supportsDescriptionLookup()) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mediaPlayer.setAudioAttributes(attributes);
            if (MediaUtils.isApi26OrLater()) {
                AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
                audioManager.requestAudioFocus(focusRequest);
            } else {
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Dereferences mediaPlayer without a check, so callers must ensure initPlayer has run.
     */
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public synchronized boolean isPrepared() {
        return prepared;
    }

    public void loadTrack(int position) {
        setPrepared(false);
        if (null == playlist) return;
        // File.separator is "/" on Android, so it serves as the URL path separator here.
        String audioPath = "http://localhost:55756" + File.separator + (String) playlist.get(position);
        Intent updImageAndTrackName = new Intent("UPDATE AUDIO FILE NAME_USB");
        updImageAndTrackName.setPackage(getPackageName());
        try {
            updImageAndTrackName.putExtra("UPDATE AUDIO FILE NAME_USB", URLDecoder.decode((String) playlist.get(position), "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            // UTF-8 is always supported
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updImageAndTrackName);
        try {
            // Blocks whichever thread called loadTrack, including the main thread when reached
            // from onStartCommand, for 500 ms; an interrupt just ends the wait early.
            Thread.sleep(500L);
        } catch (InterruptedException ie) {
            // continue loading the track
        }
        try {
            // reset returns a player that already held a track to the idle state, where
            // setDataSource is allowed.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException mpe) {
            Intent stopMusicPlayer = new Intent("STOP_MUSIC_PLAYER_USB");
            stopMusicPlayer.setPackage(getPackageName());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopMusicPlayer);
        }
    }

    /**
     * Shuffle picks at random, repeat reloads the same index, and otherwise it advances with
     * wrap-around. Example with 3 tracks: index 1 loads 2, and index 2 wraps to 0. An empty
     * playlist also reaches loadTrack(0), whose get throws.
     */
    public void playNext() {
        if (null == mediaPlayer) initPlayer();
        if (shuffle) {
            playRandom();
        } else {
            if (repeat) {
                loadTrack(currentIndex);
            } else {
                if (currentIndex < playlist.size() - 1) {
                    loadTrack(currentIndex + 1);
                    currentIndex = currentIndex + 1;
                } else {
                    currentIndex = 0;
                    loadTrack(currentIndex);
                }
            }
        }
    }

    /**
     * Pausing clears focusPaused, so a later focus gain does not undo a user pause. Resuming waits
     * for prepared. With no player, it builds one and loads currentIndex, and playback starts in
     * onPrepared.
     */
    public void togglePlayPause() {
        if (null != mediaPlayer) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                focusPaused = false;
                if (MediaUtils.isFileAccessAllowed()) {
                    remoteViews.setImageViewResource(R.id.play_pause_hook, R.drawable.play_arrow_24);
                    notificationManager.notify(1337, notification);
                } else return;
            } else {
                // isPlaying is already false on this branch; the prepared check keeps start from
                // running while prepareAsync is pending.
                if (mediaPlayer.isPlaying() || !prepared) {
                    return;
                } else {
                    mediaPlayer.start();
                    if (MediaUtils.isFileAccessAllowed()) {
                        remoteViews.setImageViewResource(R.id.play_pause_hook, R.drawable.pause_24);
                        notificationManager.notify(1337, notification);
                    }
                }
            }
        } else {
            initPlayer();
            loadTrack(currentIndex);
        }
    }

    /**
     * Mirror of playNext, wrapping backwards: with 4 tracks, index 0 goes to 3.
     */
    public void playPrevious() {
        if (null == mediaPlayer) initPlayer();
        if (shuffle) {
            playRandom();
        } else {
            if (repeat) {
                loadTrack(currentIndex);
            } else {
                if (currentIndex > 0) {
                    loadTrack(currentIndex - 1);
                    currentIndex = currentIndex - 1;
                } else {
                    loadTrack(playlist.size() - 1);
                    currentIndex = playlist.size() - 1;
                }
            }
        }
    }

    public void playAt(int index) {
        if (null == mediaPlayer) initPlayer();
        loadTrack(index);
        currentIndex = index;
    }

    /**
     * Draws uniformly from 0 to size minus 1, so the current track can repeat. Unlike next and
     * previous, it sets currentIndex before loading. An empty playlist makes nextInt throw
     * IllegalArgumentException.
     */
    public void playRandom() {
        Random random = new Random();
        currentIndex = random.nextInt(playlist.size());
        loadTrack(currentIndex);
    }

    public synchronized void seekTo(int position) {
        if (null != mediaPlayer && prepared) mediaPlayer.seekTo(position);
    }

    public synchronized void setIndex(int index) {
        currentIndex = index;
    }

    public synchronized void setPrepared(boolean status) {
        prepared = status;
    }

    public synchronized void setPlaylist(ArrayList list) {
        playlist = list;
    }

    /**
     * Also abandons focus and nulls audioManager, so the next initPlayer fetches it again and
     * requests focus anew.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (null != audioManager) {
            audioManager.abandonAudioFocus(focusListener);
            audioManager = null;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /**
     * Stops the progress timer, then moves on. A single track goes through playNext, which wraps
     * to index 0 and replays it. Several tracks go to playRandom under shuffle and otherwise to
     * playNext. An empty playlist stops here.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Intent stopProgressBarTimer = new Intent("STOP_PROGRESSBAR_TIMER_USB");
        stopProgressBarTimer.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopProgressBarTimer);
        if (playlist.size() == 1) {
            playNext();
        } else {
            if (playlist.size() > 1) {
                if (shuffle) {
                    playRandom();
                } else {
                    playNext();
                }
            } else {
                return;
            }
        }
    }

    public class MusicBinder extends Binder {
        /**
         * Gives a bound client in this package direct access to the service instance.
         */
        MusicPlayServiceUSB getService() {
            return MusicPlayServiceUSB.this;
        }//sends an object of type MusicPlayService to connected component that request a binding with this service.
    }

    /**
     * Fetches the system managers, creates a channel with no sound or vibration on API 26 and
     * later, and builds focusListener, which initPlayer passes into every focus request.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (MediaUtils.isApi26OrLater()) {
            channel = new NotificationChannel("com.caldeto.usbotgtrial.ONE", "Channel One Trial", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (null == mediaPlayer) return;
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Restores full volume after a CAN_DUCK drop to 0.1, which leaves the player playing.
                        mediaPlayer.setVolume(1.0f, 1.0f);
                        // All three conditions must hold: a user pause has focusPaused false, and
                        // a track still preparing has prepared false, so neither is started here.
                        if (null != mediaPlayer && !(mediaPlayer.isPlaying()) && focusPaused && prepared) {
                            mediaPlayer.start();
                            focusPaused = false;
                            if (MediaUtils.isFileAccessAllowed()) {
                                remoteViews.setImageViewResource(R.id.play_pause_hook, R.drawable.pause_24);
                                notificationManager.notify(1337, notification);
                            }
                        } else return;
                        break;
                    // Ducking only lowers the volume and leaves the player running; the GAIN case
                    // restores it.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                            mediaPlayer.setVolume(0.1f, 0.1f);
                        } else return;
                        break;
                    // Permanent and transient loss are handled alike: both pause and set
                    // focusPaused, so a later gain resumes in either case.
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (null != mediaPlayer) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                                focusPaused = true;
                                // The notification is touched only with file access because
                                // remoteViews exists only in that case.
                                if (MediaUtils.isFileAccessAllowed()) {
                                    remoteViews.setImageViewResource(R.id.play_pause_hook, R.drawable.play_arrow_24);
                                    notificationManager.notify(1337, notification);
                                }
                            }
                        } else return;
                        break;
                }
            }
        };
    }

    /**
     * Same teardown as releasePlayer, plus leaving the foreground, stopping the progress timer and
     * clearing shuffle and repeat.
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
        if (null != audioManager) {
            audioManager.abandonAudioFocus(focusListener);
            audioManager = null;
        }
        Intent stopProgressBarTimer = new Intent("STOP_PROGRESSBAR_TIMER_USB");
        stopProgressBarTimer.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopProgressBarTimer);
        shuffle = false;
        repeat = false;
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        Intent stopMusicPlayer = new Intent("STOP_MUSIC_PLAYER_USB");
        stopMusicPlayer.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopMusicPlayer);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Also called with the player after a repeat or next-track reload, so each prepared track
        // starts on its own without a user action.
        mp.start();
        setPrepared(true);
        Intent startProgressBarTimer = new Intent("START_PROGRESSBAR_TIMER_USB");
        startProgressBarTimer.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startProgressBarTimer);
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart, which builds a new player. A null action comes
        // from a plain start, which keeps a player that exists. Both reload currentIndex.
        if (null == intent) {
            initPlayer();
            loadTrack(currentIndex);
            return START_STICKY;
        }
        if (null == intent.getAction()) {
            if (null == mediaPlayer) initPlayer();
            loadTrack(currentIndex);
            return START_STICKY;
        }
        // Toggles the player, then asks the UI to refresh its play/pause image.
        if ("PLAYNPAUSE_MUSIC_USB".equals(intent.getAction())) {
            togglePlayPause();
            Intent updatePlayPauseImage = new Intent("UPDATE_PLAYNPAUSE_IMAGE_USB");
            updatePlayPauseImage.setPackage(getPackageName());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updatePlayPauseImage);
        } else if ("PREV_MUSIC_USB".equals(intent.getAction())) {
            // The name is read after playPrevious has moved currentIndex. The icon is set to pause
            // ahead of onPrepared actually starting playback. remoteViews is dereferenced without
            // a check; these actions are attached only to buttons in the custom layout that
            // creates it.
            playPrevious();
            String name = "";
            try {
                name = URLDecoder.decode((String) playlist.get(currentIndex), "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                // UTF-8 is always supported; keep the empty name otherwise
            }
            remoteViews.setTextViewText(R.id.trackName, name);
            remoteViews.setImageViewResource(R.id.play_pause_hook, R.drawable.pause_24);
            notificationManager.notify(1337, notification);
        } else if ("NEXT_MUSIC_USB".equals(intent.getAction())) {
            // Same notification update as the previous-track branch, applied after playNext has
            // moved currentIndex.
            playNext();
            String name = "";
            try {
                name = URLDecoder.decode((String) playlist.get(currentIndex), "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                // UTF-8 is always supported; keep the empty name otherwise
            }
            remoteViews.setTextViewText(R.id.trackName, name);
            remoteViews.setImageViewResource(R.id.play_pause_hook, R.drawable.pause_24);
            notificationManager.notify(1337, notification);
        } else if ("EXIT_MUSIC_USB".equals(intent.getAction())) {
            // Does not stop the service itself; it only broadcasts EXIT_FROM_NOTIFICATION_USB.
            Intent stopActivityAndService = new Intent("EXIT_FROM_NOTIFICATION_USB");
            stopActivityAndService.setPackage(getPackageName());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopActivityAndService);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
