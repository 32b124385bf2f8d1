package com.telsara.music.davido;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the player bar buttons and is handed three times to
 * PlaylistAdapter in refreshPlaylistList, as item click listener, context menu listener and
 * context, so row taps and long presses come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio618953 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Constants

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate progress dialog; showing it makes onPrepareDialog start the
     * background fetch, and the fetch's result removes it before DIALOG_TRACK_INFO is shown.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three codes are stored in pendingRequestType and also used as the storage permission
     * request code, so both the switch in saveSoundWithPermission and the one in
     * onRequestPermissionsResult map the same value back to a RingtoneManager type.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; it is outside the 1 to 3 range so
     * onActivityResult can tell the screen's return apart and resume the pending sound request.
     */
    private static final int REQUEST_CODE_RINGTONE_SETTINGS = 50;

    // Static properties

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Package properties

    int activityIndex = -1;

    // Protected properties

    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition and restoreListPosition can read and set the first visible row
     * under the "listIndex" preference key.
     */
    protected LinearLayoutManager layoutManager;

    // Private properties

    private int toolbarColor;
    /**
     * Last text written by setTrackTitle, recorded even when the title view is missing; it is
     * saved in instance state and compared with the no_track string to decide whether the
     * service's now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, not on disconnect, so every use
     * checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; the context menu cache actions call it directly when present and
     * fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background scan does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Chooses how the playlist is obtained: true means loading or expanding through the playlist
     * manager service, false means building it in place from resource arrays; saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready;
     * refreshPlaylistList and onServiceConnected each consume it and reset it to false.
     */
    private boolean autoPlayPending;
    /**
     * The refresh menu item whose action view is swapped for a ProgressBar while the playlist
     * expands; null when the menu has not been built or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation that was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
     * playlists.
     */
    private boolean needRefresh;
    private Playlist playlist;
    private CacheLoadTask.Listener cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Together with pendingTrackIndex, holds a sound request across the rationale dialog, the
     * permission prompt and the settings screen; -1 in both means nothing is pending, and each
     * exit path resets them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tints for the player controls until applyToolbarColors replaces them from the theme
     * or the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is set once the connection arrives; serviceStarting is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is on its way and
     * onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and are checked again in
     * onContextItemSelected before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Visibility the blinker will apply to the current time on its next run; flipped after every
     * run.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread, so runnables posted by track-info callbacks run dialog changes
     * there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once by whichever of refreshPlaylistList or onServiceConnected runs with both
     * playlist and service ready.
     */
    private int autoPlayTrack = -1;

    // Dialog properties

    int trackInfoScrollY;
    /**
     * The track-info fields feed updateTrackInfoViews and are saved and restored with the instance
     * state so a reopened dialog shows the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Non-null while a track-info fetch is pending; it is saved as a parcelable so a recreated
     * activity knows a fetch was under way and makes onCreate load the playlist with no age limit.
     */
    AudioItem trackInfoItem; // reset after dismissing dialog
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream whose uri equals this value gets empty statistics in onPrepareDialog instead
     * of a new remote fetch; volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open; cleared by its OK button and by cancelling, and
     * used to decide whether to fill its views and save its scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Root of the inflated track-info layout, kept so updateTrackInfoViews and onSaveInstanceState
     * can reach its child views.
     */
    private View trackInfoView;

    // Service connections and timers

    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection the UI is refreshed first, then the two playlists are reconciled, and only
        // then may an auto-play start, because playTrack needs audioService and the shared
        // playlist in place.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through its service field; the result may be null, so
            // each step below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updatePlayerUi();
            // Restarts the paused-time blinking that onStop turned off when the screen comes back
            // while this playlist is still paused.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that isSame as ours, the service's
            // instance is adopted so the list and the player share one current index and state; if
            // the service holds a different non-empty playlist it is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launching intent takes precedence over
                // autoPlayPending; both are cleared after one use so a later reconnection does not
                // replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the shared cache store to one fixed file, then asks AudioCacheLoader to fold this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            AudioCacheService service = cacheService;
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                // With a map already loaded and a different file open, the current file is saved
                // and closed before switching; with no file open it is selected directly; with no
                // map at all it is selected with false.
                if (service.cacheMap != null) {
                    if (!cacheFile.equals(service.currentFile)) {
                        if (service.currentFile == null || service.currentFile.length() <= 0) {
                            service.selectCache(cacheFile, true);
                        } else {
                            service.saveCache(service.currentFile);
                            service.closeCache(service.currentFile);
                            service.selectCache(cacheFile, false);
                        }
                    }
                } else {
                    service.selectCache(cacheFile, false);
                }
            }

            // merge the activity's own cache file into the shared one
            AudioCacheService mergeService = cacheService;
            String activityCacheFile = "Audio618953_cache.dat";
            // The merge runs at most once per file, as recorded by isMarkedNotFound, and never on the
            // file already open. AudioCacheLoader receives it with MERGE_AND_DELETE set.
            if (activityCacheFile.length() > 0 && !AudioCacheService.isMarkedNotFound(mergeService, activityCacheFile)
                    && !activityCacheFile.equals(mergeService.currentFile)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.telsara.music.davido.extra.FILENAME", activityCacheFile);
                intent.putExtra("com.telsara.music.davido.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    // toggles the current time while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily, so runs before setCurrentTime has found it do nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each run applies the stored visibility and then flips it, so successive runs
                // alternate between shown and hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second; it re-posts itself only while the service
     * is playing, so pausing ends the loop and updatePlayerUi has to start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when no position is known; the bar is still set
                // with that value and the label shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    // Private methods

    private static String getAnalyticsEventName() {
        // Yields "audio_event" from the activity type string.
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isStorageMounted() {
        // Only a read-write mount counts here, whereas CacheSyncTask also accepts a read-only
        // mount because it only checks that files exist.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for one track: title followed by a parenthesised, comma-joined list of
     * whichever of artist, album and year are non-empty, plus the uri for remote items. For title
     * "Song", artist "Band", no album and year "2001", the text is "Song (Band, 2001)"; a remote
     * item adds a space and its uri. An item without a title falls back to its uri, and the result
     * is always passed through the listening_to format.
     */
    private String buildNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder details = new StringBuilder();
                    if (hasArtist) {
                        details.append(artist);
                    }
                    if (hasAlbum) {
                        if (details.length() > 0) {
                            details.append(", ");
                        }
                        details.append(album);
                    }
                    if (hasYear) {
                        if (details.length() > 0) {
                            details.append(", ");
                        }
                        details.append(year);
                    }
                    title = title + " (" + details + ")";
                }
                // Remote items append the uri after a space so the recipient gets a link; local
                // items share only the title text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The pending fields are set before anything else because the rationale dialog, the permission
     * callback and the settings return all read them later. With storage permission already
     * granted, the sound is set at once and the pending state cleared.
     */
    private void saveSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the permission request waits for the user's
            // OK; the negative button and cancel clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // pendingRequestType is used as the request code so
                                    // onRequestPermissionsResult can map the answer back to a
                                    // sound type.
                                    ActivityCompat.requestPermissions(Audio618953.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestType);
                                } else {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The result arrives later in onRequestPermissionsResult, which performs the save
                // and clears the pending fields.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // Only codes 1 to 3 do anything; any other value just falls through to clearing the
        // pending state.
        switch (requestType) {
            case REQUEST_CODE_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Writing a ringtone needs the system write-settings grant, which is given on a settings
     * screen rather than a permission prompt. After the user agrees in the rationale dialog, that
     * screen is opened with request code 50, and onActivityResult resumes the pending request if
     * the grant was given.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.telsara.music.davido"));
                            startActivityForResult(intent, REQUEST_CODE_RINGTONE_SETTINGS);
                        } else {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument; back
     * or outside-touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is younger than
     * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A
     * max age of 0 is passed when a track-info dialog is being restored, and 86,400,000 ms (one
     * day) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.telsara.music.davido.Audio618953.PlaylistManager.action.LOAD", null, this,
                Audio618953_PlaylistManager.class);
        intent.putExtra("com.telsara.music.davido.PlaylistManager.extra.FILENAME", "Audio618953_playlist.json");
        intent.putExtra("com.telsara.music.davido.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service and saves it
     * afterwards. The builder with folder, load mode, current shuffle and repeat modes and class
     * name is handed over through the manager's static current playlist, while the intent carries
     * only the resource ids and file name. The spinner started here stops on PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telsara.music.davido.Audio618953.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio618953_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.audioFolder = "Audio618953/playlist_1065902_872899_618953";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio618953_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.telsara.music.davido.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio618953_track_files);
        intent.putExtra("com.telsara.music.davido.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio618953_track_titles);
        intent.putExtra("com.telsara.music.davido.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio618953_track_descriptions);
        intent.putExtra("com.telsara.music.davido.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio618953_track_types);
        intent.putExtra("com.telsara.music.davido.PlaylistManager.extra.FILENAME", "Audio618953_playlist.json");
        intent.putExtra("com.telsara.music.davido.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Publishes this screen's playlist as the manager's current one before the SAVE intent, since
     * the intent itself names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telsara.music.davido.Audio618953.PlaylistManager.action.SAVE", null, this,
                Audio618953_PlaylistManager.class);
        intent.putExtra("com.telsara.music.davido.PlaylistManager.extra.FILENAME", "Audio618953_playlist.json");
        Audio618953_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With statistics present, the title gets the
     * current song after a blank line, for example "Radio" and "Tune" give "Radio", two line
     * separators, then "Tune", and the stats text lists status, current and unique listeners,
     * peak, maximum and bitrate on separate lines. Artist, album and year are blanked because a
     * stream supplies none.
     */
    private void setStreamTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcast;
        // StreamStats.empty() is compared by identity, so only that shared empty instance is
        // treated as no data.
        if (stats != null && stats != StreamStats.empty()) {
            String separator = System.getProperty("line.separator");
            trackTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            stats.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            stats.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called when a live-stream fetch finishes. The task and pending item are cleared at once so a
     * state save after this point does not restart the fetch, and the dialog swap is posted to the
     * main-thread handler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStats stats) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one and onPrepareDialog runs again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Blanks the track fields, so nothing of an earlier track shows.
     */
    void clearTrackInfo() {
        trackTitle = "";
        trackAlbum = "";
        trackArtist = "";
        trackYear = "";
        trackShoutcast = "";
        trackDescription = "";
    }

    /**
     * A new track info dialog shows from its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null uri that differs from the last recorded one; a null uri gives false,
     * which sends onPrepareDialog to the empty-statistics path without a fetch.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Shuffle on only changes the tint and keeps whatever drawable is set; sequential and any
     * other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, updates the toggle, stores the mode under
     * "PLAYLIST_MODE" and shows the message if there is one. Turning shuffle on reshuffles this
     * screen's list first so its order can be copied to the service's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse our shuffle order so both lists play in the same order
                boolean copied = false;
                // The order is copied only when the service list is empty or has exactly as many
                // items as the order; for 10 entries against a 10-item service list it is copied,
                // against 12 items the service list shuffles on its own.
                if (playlist != null && playlist.playOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.playOrder.size() == servicePlaylist.items.size())) {
                    // A new ArrayList gives the service its own copy, so a later reshuffle of one
                    // list does not change the other.
                    servicePlaylist.playOrder = new ArrayList<>(playlist.playOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value straight
                // after.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off uses the plain repeat icon with the inactive tint, one-track switches to the repeat-one
     * icon, all-tracks uses the plain icon; both repeating modes take the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; the
     * mode is stored under "REPEAT_MODE". Options-menu callers pass a null message, so only the
     * toggle button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateIndicators() {
        // Uses the effective modes, where the saved preference wins over the playlist and the
        // service.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The pause button shows only when playing and the service's playlist is this one, so a
     * different screen's playback leaves the play button visible here. Exactly one of the two
     * buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track
     * selected. When this screen's previous playlist differs from the service's, field by field,
     * and the new list is not the same playlist as the service's, the method returns without
     * touching the service. Otherwise the new list gets the service's current index and player
     * state, and is set on the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean equal = true;
                // Identical instances count as equal; a null current playlist fails instanceof and
                // counts as different.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.activityClassName, current.activityClassName)
                                || !ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.playOrder, current.playOrder)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is reused only while it still points at the item
                    // being played; otherwise the item is searched in the new list, first by
                    // equals and then by uri ignoring case, so "A.MP3" playing matches a new entry
                    // "a.mp3" at index 2 and selects index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Index -1 or an index beyond the new list leaves the new list's selection as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list rows show the service's playing or paused mark
                // right away.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null messages are skipped; the Toast is created once with empty text and then has
     * its text replaced on every call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means use the toolbar theme's text color; if that theme attribute is missing,
     * activeColor keeps its previous value. The inactive tint is derived from the active one
     * through the theme, falling back to the active color. Transport buttons, title and times take
     * the active color, while shuffle and repeat start with the inactive tint until
     * updateIndicators recolors them.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Runs the checks in order: storage mounted, playlist present, valid index with an item, not a
     * live stream, and for ringtones a device with a phone radio. Each failure shows a long toast
     * and stops. On success SetRingtoneService receives the item, folder and type and does the
     * copy; its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.telsara.music.davido.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.telsara.music.davido.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.telsara.music.davido.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setTotalTime(String time) {
        // Views are looked up on first use because onStop clears some cached references and the
        // player bar may be absent.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view check so the text survives into the saved state
        // even without a title view.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Selects the track locally, then starts it only when the adapter has an item at that index
     * and the service is known. The playlist is handed over with retries reset and auto-resume
     * off, and a play intent carries the index, so tapping row 4 sends TRACK_INDEX 4. If the
     * service is not yet bound, it is bound with the same intent and the UI refresh happens in
     * onServiceConnected instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telsara.music.davido.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi treat the title as stale and
            // replace it with the service's now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position. A pending auto-play starts only if the service is stopped, or paused on a
     * different playlist, so a track already playing or paused from this list is not restarted.
     * autoPlayTrack is reset to -1 even when nothing was played.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSame(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or else paused while holding
                // another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat choices live in this named preferences file, separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telsara.music.davido.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved mode wins; because getSavedRepeatMode supplies OFF for a missing key, the
        // playlist, then the service, then OFF are consulted only when no preferences object is
        // returned.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The mode is stored as its enum name and turned back with valueOf, defaulting to OFF when
        // no value was stored.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same scheme as the repeat mode, with SEQUENTIAL as the default for a missing key.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class; a missing key scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is fully visible (-1), together
     * with the playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The label is reset even when no seek bar exists.
        setCurrentTime("0:00");
    }

    private boolean isPlayingPlaylist() {
        // The gate used throughout: player broadcasts and controls act on the service only when
        // its playlist isSame as this screen's.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no separate write-settings grant, so writing is
        // treated as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // PHONE_TYPE_NONE marks a device without a phone radio, where a ringtone cannot be set; a
        // missing TelephonyManager counts as having telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            // The running flag stops a second post when both onServiceConnected and a Paused
            // broadcast ask to blink; the first toggle happens after intervalMillis.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void stopBlinking() {
        // The view is forced visible afterwards because blinking may stop on the hidden phase;
        // with no current-time view nothing is stopped.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        boolean startWhenReady;
        // Without a menu item yet, the request is remembered in startProgressWhenReady and
        // replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        // Clearing the action view restores the plain refresh icon; the pending flag is dropped so
        // a rebuilt menu does not restart the spinner.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Two outcomes: while the service plays this playlist the bar is enabled and filled
            // from the service; otherwise everything is reset to no_track, blinking stops and the
            // list is redrawn so no row stays marked.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when the title view is not cached,
                    // no text was shown, or no_track is showing, so an error message set by a
                    // broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // The first update runs one second later; progressUpdater keeps itself
                        // going while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out setProgress calls made by the updater and
                        // broadcasts, so only drags seek; the label still follows a drag when
                        // another playlist is playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Protected methods

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618953_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array is searched in onCreate to find activityIndex, which the share fallback
        // uses for the title.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checked through a shared static ParentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same contentAdLayout container used in onCreate.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    // Event handlers

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                              int index) {

        // Each entry's item id is the track index and its group id names the action, which is how
        // onContextItemSelected tells the track and the action apart. Group 6 (info) needs a real
        // item, group 1 (ringtone) also needs telephony, groups 2 to 4 depend only on their flags.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null)  {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a granted write permission resumes the pending
        // request through saveSoundWithPermission, which may still need the storage permission;
        // otherwise the request is dropped.
        if (requestCode == REQUEST_CODE_RINGTONE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    saveSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(
            View v) {
        // Play hands the playlist to the service and starts its current index, or 0 without a
        // playlist; previous and next move the service when it is playing this list, and otherwise
        // only move the local selection and redraw the rows.
        if (v != null) {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent
                            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                            intent.putExtra("com.telsara.music.davido.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                            intent.putExtra("com.telsara.music.davido.extra.PLAYER_TYPE", 0);
                            startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                // Pause sends the service's pause action; stop sends its stop action; neither
                // needs this screen's playlist.
                if (audioService != null) {
                    // The user's pause holds when audio focus comes back, as the context menu's does.
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                if (isPlayingPlaylist() && audioService != null) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (vid == R.id.next) {
                if (isPlayingPlaylist() && audioService != null) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Toggles between the two modes: sequential turns shuffle on, any other mode turns
                // it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 marks an entry not built by
        // onCreateItemContextMenu and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // Only the item is recorded here; showing the progress dialog triggers
            // onPrepareDialog, which starts the fetch.
            case 6:    // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads the track into the cache and plays it afterwards. A PLAY intent with
            // index, playlist id, manager key prefix, title and a PendingIntent that reloads the
            // playlist is wrapped as a PendingIntent handed to the download. Each PendingIntent
            // takes a fresh code from RequestCodes because the platform treats PendingIntents that
            // differ only in extras as the same one.
            case 11:    // play from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCachable()
                            && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent(
                                "com.telsara.music.davido.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.telsara.music.davido.extra.TRACK_INDEX", index);
                        intent.putExtra("com.telsara.music.davido.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra(
                                    "com.telsara.music.davido.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.telsara.music.davido.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio618953_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.telsara.music.davido.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio618953_PlaylistManager.createLoadIntent(this, "Audio618953_playlist.json");
                        intent.putExtra("com.telsara.music.davido.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            // The bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same uri and autoplay PendingIntent reaches
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.telsara.music.davido.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.telsara.music.davido.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.telsara.music.davido.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.telsara.music.davido.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same as the previous case but without autoplay, so the file is only stored.
            case 12:    // download to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCachable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.telsara.music.davido.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.telsara.music.davido.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.telsara.music.davido.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service to read the item's state, and is sent only
            // while the item is QUEUED or DOWNLOADING, with the uri, a timestamp and the open
            // cache file name.
            case 13:	// cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String fromUri = audioItem.uri;
                        if (service.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.CacheState cacheState = service.cacheMap.getState(fromUri);
                            if (cacheState == CacheItem.CacheState.QUEUED
                                    || cacheState == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.telsara.music.davido.FileDownloader.action.CANCEL",
                                        null,
                                        service.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.telsara.music.davido.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.telsara.music.davido.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.telsara.music.davido.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFile);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Both groups start the chosen track the same way a row tap does.
            case 14: // play
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when this row is the current track of the playlist the service is
            // playing; retries are reset and auto-resume turned off so regaining audio focus does
            // not resume it.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                    boolean playingCurrent = isPlayingPlaylist && playlist.isCurrentIndex(index);
                    if (playingCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stops only when this row is the current track being played, with retries reset and
            // auto-resume off.
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                    boolean playingCurrent = isPlayingPlaylist && playlist.isCurrentIndex(index);
                    if (playingCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the playing track the player seeks to 0 and the stored resume position is reset;
            // for any other track only the stored position is reset, which needs the cache
            // service. The rows are redrawn whenever either change was made.
            case 18: // rewind to start
                if (audioService != null && playlist != null) {
                    boolean stopped = false;
                    boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                    boolean playingCurrent = isPlayingPlaylist && playlist.isCurrentIndex(index);
                    if (playingCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        stopped = true;
                        if (cacheService != null) {
                            cacheService.setResumePosition(playlist.getUri(index), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setResumePosition(playlist.getUri(index), 0);
                        stopped = true;
                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service, or with a DELETE intent when it is not
            // bound.
            case 19:	// remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.telsara.music.davido.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.telsara.music.davido.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Each sound type first needs the write-settings grant; without it the settings route
            // is taken, and once granted the storage permission route follows.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(REQUEST_CODE_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_CODE_RINGTONE, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(REQUEST_CODE_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_CODE_NOTIFICATION, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(REQUEST_CODE_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_CODE_ALARM, index);
                    }
                }
                break;
            // Shares the buildNowPlaying text as plain text, falling back to the screen title; a
            // missing playlist or item only shows a toast.
            case 4: // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlaying(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters below: the player bar must be inflated before its buttons are wired, and
        // the recycler and layout manager must exist before any path that calls
        // refreshPlaylistList.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618953_activity_title);

        // include music player
        ViewStub stub = findViewById(R.id.music_controls);
        // The music controls live in a ViewStub; if inflation yields no view the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout rather than
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set control listeners
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfoDialog = false;

        // The activity's position in activity_000_classes is found by comparing its full class
        // name with the package name plus each entry; it stays -1 when not listed.
        if (activityIndex == -1) {
            int i = -1;

            String[] parentClassNames = getResources()
                    .getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int length = parentClassNames.length;
            for (int j = 0; j < length; j++) {
                if (className.equals(prefix + parentClassNames[j])) {
                    i = j;
                    break;
                }
            }

            this.activityIndex = i;
        }

        if (savedInstanceState != null) {
            // Restores the dialog, title and refresh state saved by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was running before recreation.
            showingInfoDialog = (trackInfoItem != null);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An absent extra gives -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Nothing is started while the manager is already loading or expanding; its result arrives
        // as a broadcast to the receiver registered in onStart. An expandable playlist is loaded
        // from its saved file; otherwise the playlist is built here from the four resource arrays
        // and shown at once.
        if (!Audio618953_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                boolean isShowingTrackInfo =
                        (showingTrackInfo || showingInfoDialog);
                // Passing 0 while a track-info dialog is being restored; otherwise 24 × 60 × 60 ×
                // 1000 = 86,400,000 ms, one day.
                loadPlaylist((isShowingTrackInfo ? 0L : 24L * 60L * 60L * 1000L));
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.audioFolder = "Audio618953/playlist_1065902_872899_618953";
                builder.source = Playlist.PlaylistBuilder.Source.RESOURCE_ARRAYS;
                Resources res = getResources();
                builder.addTracks(
                        res.getStringArray(R.array.Audio618953_track_files),
                        res.getStringArray(R.array.Audio618953_track_titles),
                        res.getStringArray(R.array.Audio618953_track_descriptions),
                        res.getStringArray(R.array.Audio618953_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistList();
            }
        } else {
            // A fresh start sets the refresh flags here; a recreated activity already restored
            // them from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            // Keeps the spinner going for an expansion started before recreation.
            if (Audio618953_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display's current rotation is stored on creation.
            displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's colors until onToolbarSwatchReady supplies the real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: built once here, refreshed by onPrepareDialog on every show.
        // The info view is kept in trackInfoView for filling and for saving its scroll position,
        // and OK or cancel clears showingTrackInfo.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling stops the running fetch and removes the dialog so the next
                        // request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar when enabled; the refresh item is kept only when
        // needRefresh is set, and a spinner requested earlier is started now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its callback does not try to show dialogs on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the list position before expanding so the rebuilt list can scroll back.
        // The repeat choices need a playlist and otherwise fall through to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing text, skipping no_track, plus
                // the uri of a remote item; without a loaded track it uses this playlist's current
                // item, and the screen title as a last resort.
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
        }

        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so a return or refresh can restore it.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills the track info dialog's views from the track fields.
     */
    void updateTrackInfoViews() {
        // Fills the dialog only while it is showing; each optional section shows its heading,
        // divider and text only when that text is non-empty, and the title falls back to
        // track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            View heading;
            View line;
            TextView textView;

            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(
                        trackTitle != null && trackTitle.length() > 0
                                ? trackTitle :
                                getString(R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is restored in a posted runnable so it runs after the new text
                    // has been laid out; scrolling earlier would be clamped to the old height.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each time the progress dialog shows, a fetcher is chosen for the pending item: a live
        // stream with a new uri gets RemoteInfoTask, one matching lastBadHtml gets empty
        // statistics at once, a packaged asset gets AssetInfoTask on an opened descriptor, and
        // anything else gets StreamInfoTask on its uri.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        RemoteInfoTask remoteInfoTask =
                                new RemoteInfoTask(new TrackLoadListener(this, audioItem));
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, StreamStats.empty());
                    return;
                }
                trackInfoItem = audioItem;
                // The callback posts to the main-thread handler so the dialog swap runs there
                // whichever thread delivers the result. Artist, album and year come from the
                // file's tags; the description comes from the playlist entry.
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist,
                                            final String year) {
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackTitle = title;
                                    trackAlbum = album;
                                    trackArtist = artist;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    infoTask = assetInfoTask;
                    try {
                        String assetPath = audioItem.uri;
                        // A fetch restored after a configuration change can run before the
                        // playlist has loaded again; the screen's tracks are in its own folder.
                        String audioFolder = (playlist != null) ? playlist.audioFolder
                                : "Audio618953/playlist_1065902_872899_618953";
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            assetPath = audioFolder + "/" + assetPath;
                        }
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed in the package, which leads to the catch below.
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetInfoTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            // show what the playlist knows about the track
                            handler.post(new ShowTrackInfoTask(this, audioItem));
                        }
                    }
                    return;
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                infoTask = streamInfoTask;
                streamInfoTask.execute(audioItem.uri);
                return;
            }
            // With no item there is nothing to fetch. The removal and the unable_to_get_track_info
            // toast are posted so they run after this prepare call returns.
            if (handler != null) {
                handler.post(new UnableToGetTrackInfoTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio option that matches the effective shuffle and repeat modes each time
        // the menu is about to show.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleModeOption = shuffleModeMenu.findItem(id);
                if (shuffleModeOption != null) {
                    shuffleModeOption.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeOption = repeatModeMenu.findItem(id);
                if (repeatModeOption != null) {
                    repeatModeOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each request code maps back to its sound type and uses pendingTrackIndex only on a
        // grant; the pending fields are cleared afterwards in every case, including denial and
        // codes that go to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // On return to a stopped screen an expandable playlist is refreshed: an EXPANDED status
        // rebuilds it from resources, a SAVED status reloads the file with a one-day age limit.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio618953_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);    // expire after 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending item is stored only while a fetch is under way. The dialog's scroll offset
        // is read from its scroll view only while the dialog is showing, otherwise the key is left
        // out and the restore uses 0.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binding is skipped while already bound or while a bind is on its way; each receiver is
        // registered only when its field is null, mirroring onStop, which unregisters and nulls
        // it.
        super.onStart();

        // set the audio player type to be used
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.telsara.music.davido.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.telsara.music.davido.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.telsara.music.davido.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telsara.music.davido.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telsara.music.davido.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telsara.music.davido.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telsara.music.davido.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.telsara.music.davido.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telsara.music.davido.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.telsara.music.davido.Audio618953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.telsara.music.davido.Audio618953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.telsara.music.davido.Audio618953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.telsara.music.davido.Audio618953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.telsara.music.davido.Audio618953.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the bar up to date with whatever the service did while the screen was stopped.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding. Then
        // background work is cancelled, the service unbound, receivers unregistered and view
        // caches dropped.
        super.onStop();

        if (playlistExpandable && !Audio618953_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // No broadcast reaches a stopped screen to end the blinking; a return while still paused
        // starts it again in onServiceConnected.
        stopBlinking();

        // Both are looked up again on next use.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // A swatch color of -1 means none and leaves the bar background alone; the accent color
        // goes to applyToolbarColors, where -1 again falls back to the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base activity calls this hook to set the layout that onCreate then searches for its
        // views.
        setContentView(R.layout.audio_main);
    }

    // Nested classes

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.telsara.music.davido.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telsara.music.davido.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist keeps the effective shuffle and
     * repeat modes, is synced into the service, shown, and saved when it came from a load. A
     * missing saved playlist triggers an expansion; an expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsara.music.davido.Audio618953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list; a service with no playlist also counts as using it.
                boolean serviceUsesPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
                // The modes are read before the swap because getRepeatMode and getShuffleMode may
                // fall back to the playlist field.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio618953_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateIndicators();
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.telsara.music.davido.Audio618953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.telsara.music.davido.Audio618953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio618953_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateIndicators();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.telsara.music.davido.Audio618953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telsara.music.davido.Audio618953.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorValue = intent.getStringExtra(
                        "com.telsara.music.davido.PlaylistManager.extra.STATUS");
                if (errorValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is dropped unless the service is playing this screen's playlist. State
     * changes set the title, buttons, seek bar and blinking per state and then redraw the rows;
     * position changes move the bar; now-playing text becomes the title; an error message replaces
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.telsara.music.davido.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue =
                        intent.getStringExtra("com.telsara.music.davido.extra.STATE");
                intent.getIntExtra("com.telsara.music.davido.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, but a no_track title is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telsara.music.davido.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.telsara.music.davido.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.telsara.music.davido.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.telsara.music.davido.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped a real title already
                // on screen is blanked instead of being replaced.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if ("com.telsara.music.davido.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.telsara.music.davido.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.telsara.music.davido.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Private classes

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio618953 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Reconciles cache records for every playlist item with the files on storage and, when
            // a service is present, with playback state; returns whether anything changed so
            // onPostExecute redraws the rows. The loops stop early once the task is cancelled.
            boolean changed = false;

            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }

            String state = Environment.getExternalStorageState();
            // A read-only mount counts, since only file existence is checked.
            boolean isMounted = (Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

            boolean canDownload = ConnectionPolicy.canDownload();

            if (activity.audioService != null) {
                boolean isPlayingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                AudioItem currentItem = (isPlayingPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());
                AudioItem audioItem;
                String uri;
                boolean isCurrent;

                for (int i = 0, n = activity.playlist.getCount(); i < n && !isCancelled(); i++) {
                    audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        uri = audioItem.uri;

                        // The current item is matched by normalized uri ignoring case; an item
                        // without a uri is never current.
                        isCurrent = (currentItem != null
                                && audioItem.uri != null
                                && currentItem.uri != null
                                && AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));

                        if (activity.cacheService.isItemTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            CacheItem.CacheState cacheState;

                            // A record flagged cached whose file is gone loses the flag; a
                            // DOWNLOADED record without the flag gets it when the file exists, and
                            // is reset to NONE when it does not.
                            if (cacheItem.cached) {
                                boolean exists = (isMounted
                                        && activity.cacheService != null
                                        && cacheItem.filename != null
                                        && cacheItem.filename.length() > 0
                                        && new File(activity.cacheService.getFilePath(cacheItem.filename)).exists());
                                if (!exists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = (isMounted
                                        && activity.cacheService != null
                                        && cacheItem.filename != null
                                        && cacheItem.filename.length() > 0
                                        && new File(activity.cacheService.getFilePath(cacheItem.filename)).exists());
                                if (exists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            cacheState = cacheItem.state;

                            // Queued items start downloading only when the connection policy
                            // allows it and the item is cachable and not a live stream.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCachable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadItem(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record that is not the service's current
                                // track of this playlist is marked STOPPED.
                                boolean stopped = (!isPlayingPlaylist || !isCurrent);
                                if (stopped) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isPlayingPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; records with existing files or no
                // cache state are skipped without counting as a change.
                AudioItem audioItem;
                String uri;
                for (int i = 0, n = activity.playlist.getCount(); i < n && !isCancelled(); i++) {
                    audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        uri = audioItem.uri;
                        if (activity.cacheService.isItemTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.cached) {
                                boolean exists = (isMounted
                                        && activity.cacheService != null
                                        && cacheItem.filename != null
                                        && cacheItem.filename.length() > 0
                                        && new File(activity.cacheService.getFilePath(cacheItem.filename)).exists());
                                if (exists) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = (isMounted
                                        && activity.cacheService != null
                                        && cacheItem.filename != null
                                        && cacheItem.filename.length() > 0
                                        && new File(activity.cacheService.getFilePath(cacheItem.filename)).exists());
                                if (exists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task redraws nothing.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
