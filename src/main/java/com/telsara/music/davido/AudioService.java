/*
 * Plays the tracks of one Playlist, with one MediaPlayer at a time, and reports to the screens by
 * local broadcasts. Screens bind through LocalBinder to set the playlist and read the state, and
 * they send the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions through onStartCommand. playCurrent
 * builds a player and prepares it asynchronously. onPrepared then takes audio focus, seeks to any
 * saved position, starts and goes to the foreground, and onCompletion and onError choose what
 * comes next. Each state change is copied into playlist.playerState, and a paused position is kept
 * in playlist.position.
 */
package com.telsara.music.davido;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer, started by its actions and bound by the screens, and reports
 * its state, track and position by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from playCurrent until onPrepared; the service starts out Stopped.
     */
    enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.telsara.music.davido.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final int MAX_RETRIES = 3;
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, which adopts reloaded copies of the playlist it plays.
     */
    private static AudioService instance;

    /**
     * Failed attempts to play the current track in a row; the screens reset it on each handover.
     */
    int retryCount;
    /**
     * Set only by setAutoResume and by losing focus, and cleared on every focus gain.
     */
    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next releasePlayer, so position and duration are read
     * only from a prepared player.
     */
    private boolean trackLoaded;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /**
     * Called on a worker thread: on the main thread, the running service takes a reloaded copy of
     * its playlist, with the track it plays selected.
     */
    private static void adopt(final Playlist reloaded) {
        // The check runs on the main thread, where onCreate and onDestroy set instance.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The service adopts only a different object that isSame calls the same playlist;
                // the same object or another playlist is left alone.
                if (service != null && reloaded != service.playlist && reloaded.isSame(service.playlist)) {
                    // indexOf matches by equals, so the playing item is found by uri, title,
                    // description and type; with no match it passes -1.
                    reloaded.setCurrentIndex(reloaded.items.indexOf(service.currentItem));
                    reloaded.playerState = service.state;
                    service.playlist = reloaded;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) && playlist != null) {
            // Without the extra the index is -1, and a paused track then resumes.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            // The screen selects the index before it asks, so a paused track resumes only if it is
            // the one at index.
            if (state == PlaybackState.Paused && (index == -1
                    || (playlist.isCurrentIndex(index) && playlist.getItem(index).equals(currentItem)))) {
                resume();
            } else {
                playlist.setCurrentIndex(index);
                // When the chosen index is not valid, next(MANUAL) is asked for a track, and
                // nothing plays if it returns false.
                if (playlist.isValidIndex(playlist.getCurrentIndex()) || playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playCurrent();
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // previous's result is not checked; playCurrent returns at once when the playlist has
            // no current item.
            playlist.previous();
            playCurrent();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * These getters expose the action strings, since the constants are private.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether playback resumes by itself when audio focus comes back after a short loss.
     */
    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        // Remote covers both remote files and live streams.
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    boolean isTrackLoaded() {
        return trackLoaded;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * In ms, or -1 without a loaded track.
     */
    int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (trackLoaded) {
            player.seekTo(position);
            // Screens learn of the jump from POSITION_CHANGED, which carries the target in
            // SEEK_POSITION; before the track is prepared nothing happens.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Without a playlist, setRepeatMode does nothing and this reports OFF.
     */
    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Prepares the playlist's current item: an asset from the playlist's audio folder, else its
     * uri. Playing starts once it is prepared.
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The previous player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        // An item with no title shows its uri instead.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Example: folder "audio" and uri "intro.mp3" open the asset "audio/intro.mp3"; a
                // null or empty folder opens "intro.mp3" from the assets' root.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Screens learn of Preparing, the new track and its text before prepareAsync, which
            // returns at once and calls onPrepared later.
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
            Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
            broadcastManager.sendBroadcast(text);
            player.prepareAsync();
        } catch (IOException e) {
            // An asset or uri that can't be opened goes down the same retry path as a playback
            // error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        trackLoaded = true;
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // A position saved by pause is applied once and then cleared.
        if (playlist.position > 0) {
            mp.seekTo(playlist.position);
            playlist.position = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
        // The notification stays until stop calls stopForeground.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * The playlist's repeat mode decides what follows: the same track, the next one, or a stop
     * after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track that ended counts as a success, so the next track starts with a fresh retry
        // count.
        retryCount = 0;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    /**
     * Tries the track again up to MAX_RETRIES times, then stops with an error message.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: errors at retryCount 0, 1 and 2 each retry and raise it, to 3 in the end; a
        // fourth error in a row stops. Returning true marks the error as handled, so MediaPlayer
        // does not call onCompletion for it.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
        } else {
            stop();
            Intent intent = broadcast("ERROR");
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText));
            broadcastManager.sendBroadcast(intent);
        }
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Example: AUDIOFOCUS_LOSS_TRANSIENT while playing pauses and sets autoResume, and the
        // next AUDIOFOCUS_GAIN resumes. AUDIOFOCUS_LOSS pauses with autoResume false, so playback
        // stays paused.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && isPaused()) {
                resume();
            }
            autoResume = false;
        } else if (isPlaying()) {
            pause();
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            // The position is saved on the playlist, so that a new player can seek back to it in
            // onPrepared.
            playlist.position = player.getCurrentPosition();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (isPaused()) {
            // The paused player still holds its place, so the saved position is cleared rather
            // than applied.
            playlist.position = 0;
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        // Stopping releases the player, forgets any saved position, drops the notification and
        // ends the service.
        releasePlayer();
        if (playlist != null) {
            playlist.position = 0;
        }
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        trackLoaded = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, which adopt carries over to a reloaded
            // copy.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        // Example: "STATE_CHANGED" becomes the action
        // "com.telsara.music.davido.broadcast.STATE_CHANGED".
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Shows what plays; a tap opens the playlist's screen.
     */
    private Notification buildNotification() {
        // From Android O on, a notification needs a channel. Creating it again with the same id
        // adds no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_player", getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // The screen is opened by the class name in playlist.activityClassName, with
        // fromNotification set to true.
        Intent open = new Intent().setClassName(this, playlist.activityClassName)
                .putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and refreshes its
        // extras, and FLAG_IMMUTABLE stops other apps from changing it.
        return new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }
}
