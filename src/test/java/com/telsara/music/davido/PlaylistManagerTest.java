/*
 * Exercises Audio618953_PlaylistManager, a service started by PREFIX + "action." + a verb, with
 * its work done in onHandleIntent. It answers with local broadcasts named PREFIX + "broadcast." +
 * an outcome, each carrying a STATUS extra, and keeps a last status that readStatus returns.
 * Launching the screen through Host makes the manager expand and save a playlist file. listen
 * records broadcasts, send starts an action and returns the latest answer, and rewrite edits the
 * saved JSON so a load sees a changed or older playlist. The last test saves and reloads a
 * Playlist through PlaylistStore without the manager.
 */
package com.telsara.music.davido;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The expandable playlist: loaded, expanded and saved by Audio618953_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name prefixes of the manager's actions, broadcasts and extras, and the file the screen saves
     * its playlist to.
     */
    private static final String PREFIX = "com.telsara.music.davido.Audio618953.PlaylistManager.";
    private static final String EXTRA = "com.telsara.music.davido.PlaylistManager.extra.";
    private static final String FILE = "Audio618953_playlist.json";
    /**
     * One hour in milliseconds: a save one hour old loads, a save 25 hours old is stale.
     */
    private static final long HOUR = 3600000L;

    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();

    private File file() {
        return host.app.getFileStreamPath(FILE);
    }

    /**
     * Registers on this test's LocalBroadcastManager, which Host made fresh, for the three
     * outcomes. The default category is added because every category an intent carries must be in
     * the filter for the intent to match.
     */
    private void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The manager's answer to an action: the broadcast's name and its status extra.
     */
    private String send(String action, String filename) throws Exception {
        // Sends an explicit intent to the manager, which Host.run delivers and handles. The answer
        // is the newest recorded broadcast, so listen must have run first or the get fails. A load
        // answered with no status extra reads "PLAYLIST_LOADED null".
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio618953_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        host.app.startService(intent);
        host.run();
        Intent answer = broadcasts.get(broadcasts.size() - 1);
        return answer.getAction().substring(PREFIX.length() + "broadcast.".length()) + " "
                + answer.getStringExtra(EXTRA + "STATUS");
    }

    private String status() {
        return Audio618953_PlaylistManager.readStatus(host.app).name();
    }

    /**
     * The saved file, with its first title and save time changed.
     */
    private void rewrite(String title, long savedTime) throws Exception {
        // Needs the file that launching saved. The whole JSON is read as UTF-8, items[0].title and
        // savedTime are changed, and the file is overwritten.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), "UTF-8"));
        json.getJSONArray("items").getJSONObject(0).put("title", title);
        json.put("savedTime", savedTime);
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Row 0's itemView is itself the TextView.
     */
    private static String firstTitle(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString();
    }

    @Test
    public void theScreenExpandsAndSavesItsPlaylistThenLoadsTheSavedOne() throws Exception {
        Activity first = host.launch();
        assertEquals("Morning Tone", firstTitle(first));
        assertTrue(file().exists());
        assertEquals("SAVED", status());

        // The file is changed and dated an hour back. A second launch on the same Host shows the
        // changed title, so the screen loaded the file rather than expanding anew.
        rewrite("Saved Morning", System.currentTimeMillis() - HOUR);
        assertEquals("Saved Morning", firstTitle(host.launch()));
    }

    @Test
    public void aSavedPlaylistIsLoadedOnlyWhileFresh() throws Exception {
        host.launch();
        listen();
        rewrite("Saved Morning", System.currentTimeMillis() - HOUR);
        assertEquals("PLAYLIST_LOADED null", send("LOAD", FILE));
        assertEquals("Saved Morning", Audio618953_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        // A save 25 hours old and a save dated an hour ahead are both rejected as STALE, so a load
        // needs a recent save time that is not in the future. A missing file gives NOT_FOUND.
        rewrite("Saved Morning", System.currentTimeMillis() - 25 * HOUR);
        assertEquals("PLAYLIST_NOT_LOADED STALE", send("LOAD", FILE));
        rewrite("Saved Morning", System.currentTimeMillis() + HOUR);
        assertEquals("PLAYLIST_NOT_LOADED STALE", send("LOAD", FILE));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send("LOAD", "missing.json"));
    }

    @Test
    public void refreshExpandsAgainWhileItsProgressRunsAndThePlayerAdoptsTheNewList() throws Exception {
        Audio618953 activity = (Audio618953) host.launch();
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        // Row 1 plays and the repeat indicator sets ONE_TRACK, so the carried-over index and mode
        // can be seen on the new list.
        activity.findViewById(R.id.indicator_repeat).performClick();
        AudioService service = host.service(AudioService.class);
        Playlist before = service.getPlaylist();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Checked before Host.run: while the expansion runs, the refresh item's action view is a
        // progress bar, and it is cleared once the work is done.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.run();

        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertFalse(before == service.getPlaylist());
        // The service holds a new Playlist object, the manager's current one, yet keeps the
        // playing index 1 and the ONE_TRACK mode.
        assertSame(Audio618953_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

        // An expansion that ends while the screen is away reaches the player too.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The screen is stopped before the expansion runs, and the service still takes on the
        // result.
        host.controller.pause().stop();
        host.run();
        assertSame(Audio618953_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void leavingTheScreenSavesThePlaylist() throws Exception {
        host.launch();
        // The launch's save is deleted so that only leaving the screen can write the file again.
        assertTrue(file().delete());
        host.controller.pause().stop();
        host.run();
        assertTrue(file().exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        host.launch();
        listen();
        Audio618953_PlaylistManager manager = host.service(Audio618953_PlaylistManager.class);
        // CANCEL goes through onStartCommand, called by hand with start id 1. LOAD and EXPAND call
        // onHandleIntent directly on the test thread, so the cancel is in place before either of
        // them runs.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        host.run();
        // 10 is the length of "broadcast.".
        assertEquals("ERROR CANCELLED_LOADING", broadcasts.get(0).getAction().substring(PREFIX.length() + 10)
                + " " + broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        // A cancelled load sends only the ERROR broadcast, with no not-loaded answer, so exactly
        // two broadcasts arrive.
        assertEquals(2, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", status());
    }

    @Test
    public void unreadableFilesAndFailedSavesEndInTheirStatuses() throws Exception {
        host.launch();
        listen();
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Text that is not JSON fails the load as PLAYLIST_NOT_LOADED with LOADING. A null file
        // name is an ERROR with ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED LOADING", send("LOAD", FILE));
        assertEquals("ERROR ERROR_LOADING", send("LOAD", null));
        // A directory under the save name makes writing the file fail.
        assertTrue(host.app.getFileStreamPath("folder.json").mkdirs());
        assertEquals("ERROR ERROR_SAVING", send("SAVE", "folder.json"));
        assertEquals("ERROR_SAVING", status());
    }

    @Test
    public void theStoreKeepsThePlaylistAsItWas() throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{"a.ogg", "http://h/b"},
                new String[]{"A", "B"}, new String[]{"a", "b"}, new String[]{"ASSET", "REMOTE_FILE"}).build();
        playlist.audioFolder = "folder";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Shuffled after the index is set, so the play order starts at track 1, and the loaded
        // order must match it exactly.
        playlist.shuffle();
        playlist.position = 1234;
        new Playlist.PlaylistStore(playlist).save(host.app, "x.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(host.app, "x.json");
        // The store reads the file back and a new Playlist is built from it; save is what filled
        // in the store's savedTime.
        Playlist loaded = new Playlist(store, host.app);
        assertNotNull(store.savedTime);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.playOrder, loaded.playOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(1234, loaded.position);
        assertEquals("folder", loaded.audioFolder);
        assertTrue(loaded.isSame(playlist));
    }
}
