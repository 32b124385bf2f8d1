/*
 * Opens the player screen with a hand-built playlist, picks Track info for a row and compares the
 * texts of the dialog that ends it. The dialog holds tags from the shadowed MediaMetadataRetriever
 * for files, statistics from a 7.html page for live streams, or only the playlist's title and
 * description when neither yields anything. Local HTTP servers play the stream hosts, and page,
 * letGo and asked are shared with their handler threads, so a test can choose the answer, hold it
 * back and count requests. Other tests call StreamStatsLoader directly, cancel the progress dialog
 * or recreate the screen mid-fetch.
 */
package com.telsara.music.davido;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info from the screen's context menu, for packaged, remote and live-stream tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The assets subfolder of the packaged tracks: it is both the playlist's audioFolder and,
     * through TRACKS, the folder StreamServer serves.
     */
    private static final String FOLDER = "Audio618953/playlist_1065902_872899_618953";
    private static final File TRACKS = new File("src/main/assets/" + FOLDER);

    private Host host;
    private ActivityController<Audio618953> screen;
    private Audio618953 activity;
    private final List<HttpServer> servers = new ArrayList<>();
    /** The statistics server's /7.html answer (404 when null); it answers once let go. */
    private volatile String page;
    /**
     * A count of zero lets handlers answer at once; a test swaps in a count of one to hold every
     * answer until it counts down. It is volatile because handler threads read it.
     */
    private volatile CountDownLatch letGo = new CountDownLatch(0);
    /**
     * Incremented before the handler waits, so a request that is still held back already counts.
     */
    private final AtomicInteger asked = new AtomicInteger();

    @After
    public void stopServers() {
        // Releases any handler still waiting on a held latch first, so its thread does not stay
        // blocked after the server stops.
        letGo.countDown();
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /**
     * The screen, showing a playlist of the given tracks (uri, title, description and type each)
     * that reaches it as the playlist manager's loaded playlist.
     */
    private void open(String... tracks) throws Exception {
        host = new Host();
        screen = Robolectric.buildActivity(Audio618953.class).setup();
        activity = screen.get();
        host.run();
        // tracks is flat, four fields per track, and this transposes it: with eight arguments,
        // argument 5 lands in columns[1][1], the second track's title. Five arguments make rows of
        // length one, so argument 4 throws ArrayIndexOutOfBoundsException; no arguments give an
        // empty playlist.
        String[][] columns = new String[4][tracks.length / 4];
        for (int i = 0; i < tracks.length; i++) {
            columns[i % 4][i / 4] = tracks[i];
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.audioFolder = FOLDER;
        Audio618953_PlaylistManager.setCurrentPlaylist(
                builder.addTracks(columns[0], columns[1], columns[2], columns[3]).build());
        // LocalBroadcastManager only queues this intent on the main thread, so the screen's
        // receiver sees it no sooner than the next pass of the main looper.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.telsara.music.davido.Audio618953.PlaylistManager.broadcast.PLAYLIST_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }

    /** Picks Track info for row and returns the texts of the dialog that ends it. */
    private List<String> trackInfo(int row) throws Exception {
        activity.onContextItemSelected(Host.contextMenuItem(activity, row, "Track info"));
        host.run();
        // Read before OK is pressed, because the click dismisses the dialog and shownTexts
        // requires it to be showing.
        List<String> texts = shownTexts();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        return texts;
    }

    private List<String> shownTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Android prepares a managed dialog each time it is shown, Robolectric only when it is made.
        activity.onPrepareDialog(Audio618953.DIALOG_TRACK_INFO, dialog);
        return StartApp.visibleTexts(dialog.getWindow().getDecorView(), new ArrayList<String>());
    }

    /**
     * The shadowed retriever gives these values only to a retriever whose data source matches
     * source; other sources get no tags.
     */
    private static void tag(DataSource source, String title, String album, String artist, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The uri of a live stream whose server answers /7.html with page. */
    private String statisticsServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            try {
                letGo.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // page is read only after the release, so a test may change it while a request is
            // held. Null gives a 404, and the zero length makes the JDK server send an empty
            // chunked body that close ends.
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A pool, not the default dispatcher thread, so one held request does not stop the server
        // handling others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
        // Only /7.html has a handler, and /stream and every other path get the server's default
        // 404, so this uri serves only the statistics lookup.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static String silentServer() throws Exception {
        // Binds a free port only to learn its number and then closes it, so the uri points at a
        // port where nothing listens and connecting fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        }
    }

    @Test
    public void packagedTrackShowsItsTagsAndOneThatCantBeOpenedWhatThePlaylistKnows() throws Exception {
        // Robolectric names a descriptor's source after the descriptor; the test names it "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // One registration covers every packaged track that opens; missing.ogg has no asset to
        // open, so its row falls back to the playlist's title and description.
        tag(DataSource.toDataSource("asset"), "Sunrise", "Tones", "Davido", "2024");
        open("morning_tone.ogg", "Morning Tone", "A short rising tone.", "ASSET",
                "missing.ogg", "Missing Tone", "Not packaged.", "ASSET");

        assertEquals(Arrays.asList("Track info", "Sunrise", "Artist", "Davido", "Album", "Tones", "Year", "2024",
                "Description", "A short rising tone.", "OK"), trackInfo(0));
        assertEquals(Arrays.asList("Track info", "Missing Tone", "Description", "Not packaged.", "OK"), trackInfo(1));
    }

    @Test
    public void aPackagedTracksFetchRestoredBeforeThePlaylistHasLoadedShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tag(DataSource.toDataSource("asset"), "Sunrise", "Tones", "Davido", "2024");
        open("morning_tone.ogg", "Morning Tone", "A short rising tone.", "ASSET");
        // The state a screen leaves while it reads the track's tags; the new screen's playlist loads anew.
        Bundle state = new Bundle();
        state.putParcelable("GettingTrackInfo", Audio618953_PlaylistManager.getCurrentPlaylist().getItem(0));
        screen = Robolectric.buildActivity(Audio618953.class).setup(state);
        activity = screen.get();
        // Shown by hand, since Robolectric does not bring back managed dialogs of a saved state;
        // the expected tags show the fetch works from the saved item alone.
        activity.showDialog(Audio618953.DIALOG_GETTING_TRACK_INFO);
        host.run();

        assertEquals(Arrays.asList("Track info", "Sunrise", "Artist", "Davido", "Album", "Tones", "Year", "2024",
                "Description", "A short rising tone.", "OK"), shownTexts());
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        StreamServer server = new StreamServer(0, TRACKS, new File(TRACKS, "morning_tone.ogg"), "Morning Tone", 32, 16);
        try {
            String uri = "http://127.0.0.1:" + server.getPort() + "/evening_tone.ogg";
            // The tags come from this registration under the shadowed retriever, not from the
            // served file's bytes.
            tag(DataSource.toDataSource(uri), "Sunset", "Tones", "Davido", "2023");
            open(uri, "Evening Tone", "A short falling tone.", "REMOTE_FILE");

            assertEquals(Arrays.asList("Track info", "Sunset", "Artist", "Davido", "Album", "Tones", "Year", "2023",
                    "Description", "A short falling tone.", "OK"), trackInfo(0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void liveStreamShowsItsServersStatistics() throws Exception {
        StreamServer server = new StreamServer(0, TRACKS, new File(TRACKS, "morning_tone.ogg"), "Morning Tone", 32, 16);
        try {
            open("http://127.0.0.1:" + server.getPort() + "/stream", "Davido Live", "The live stream.", "LIVE_STREAM");

            // The server's page here is 0,1,0,32,0,16,Morning Tone: nobody listens to /stream,
            // status 1 reads as online, and the song title goes under the playlist title after a
            // blank line.
            assertEquals(Arrays.asList("Track info", "Davido Live\n\nMorning Tone", "Stream",
                    "Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 16 kbps",
                    "Description", "The live stream.", "OK"), trackInfo(0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void statisticsPageIsParsedAndAFailureTellsItsCode() throws Exception {
        String uri = statisticsServer();
        final List<Integer> errors = new ArrayList<>();
        StreamStatsLoader.LoadListener listener = new StreamStatsLoader.LoadListener() {
            @Override
            public void onLoaded(StreamStats stats) {
            }

            @Override
            public void onError(String failed, int error) {
                errors.add(error);
            }
        };
        // Seven fields in 7.html order: 3 current, 0 status, 5 peak, 32 max, 2 unique and 128
        // kbps, and everything after the sixth comma is the title, its comma kept.
        page = "<html><body>3,0,5,32,2,128,Song, with a comma</body></html>";
        StreamStats stats = StreamStatsLoader.load(uri, listener);
        assertEquals(Arrays.asList(3, 0, 5, 32, 2, 128, "Song, with a comma"), Arrays.asList(stats.currentListeners,
                stats.status, stats.peakListeners, stats.maxListeners, stats.uniqueListeners, stats.bitrate,
                stats.getSongTitle()));

        // Each failure returns the shared StreamStats.empty() and makes one onError call, in call
        // order. A 404 or a page with no body gives -1, too few fields or a non-numeric bitrate
        // gives -3, and no listener at all gives -2; the parsed page added no error.
        for (String bad : new String[]{null, "<html>no body</html>", "<html><body>3,1,5</body></html>",
                "<html><body>3,1,5,32,2,many,Song</body></html>"}) {
            page = bad;
            assertSame(StreamStats.empty(), StreamStatsLoader.load(uri, listener));
        }
        assertSame(StreamStats.empty(), StreamStatsLoader.load(silentServer(), listener));
        assertEquals(Arrays.asList(-1, -1, -3, -3, -2), errors);
    }

    @Test
    public void aBadStatisticsPageIsRememberedAndNotAskedForAgainButANoAnswerIsNot() throws Exception {
        String bad = statisticsServer();
        page = "<html><body>Welcome</body></html>";
        String silent = silentServer();
        open(bad, "Bad Live", "Not Shoutcast.", "LIVE_STREAM", silent, "Quiet Live", "Gone.", "LIVE_STREAM");

        // Run twice: asked stays at one, so the second pick reuses the remembered bad uri instead
        // of asking for the page again.
        for (int i = 0; i < 2; i++) {
            assertEquals(Arrays.asList("Track info", "Bad Live", "Description", "Not Shoutcast.", "OK"), trackInfo(0));
            assertEquals(1, asked.get());
            assertEquals(bad, activity.lastBadHtml);
        }
        // A failed connection leaves lastBadHtml as it was, and the row still falls back to its
        // title and description.
        assertEquals(Arrays.asList("Track info", "Quiet Live", "Description", "Gone.", "OK"), trackInfo(1));
        assertEquals(bad, activity.lastBadHtml);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        String uri = statisticsServer();
        page = "<html><body>1,1,1,32,1,16,Song</body></html>";
        // Holds the server's answer, so the fetch is still running when its progress dialog is
        // cancelled.
        letGo = new CountDownLatch(1);
        open(uri, "Davido Live", "The live stream.", "LIVE_STREAM");

        activity.onContextItemSelected(Host.contextMenuItem(activity, 0, "Track info"));
        TrackInfoTask task = activity.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Runs the callbacks that the cancel queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Released only after the cancel, so the fetch finishes into a cancelled task; the last
        // asserts check that no result dialog follows.
        letGo.countDown();
        host.run();

        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void aFetchRunningAcrossAConfigurationChangeEndsInTheNewScreen() throws Exception {
        String uri = statisticsServer();
        page = "<html><body>1,1,1,32,1,16,Song</body></html>";
        letGo = new CountDownLatch(1);
        open(uri, "Davido Live", "The live stream.", "LIVE_STREAM");

        activity.onContextItemSelected(Host.contextMenuItem(activity, 0, "Track info"));
        screen.recreate();
        activity = screen.get();
        // Android shows the managed dialogs of the saved state again, which Robolectric leaves out.
        activity.showDialog(Audio618953.DIALOG_GETTING_TRACK_INFO);
        letGo.countDown();
        host.run();
        // Two requests reached the page across the change, and the new screen shows the released
        // answer 1,1,1,32,1,16,Song.
        assertEquals(2, asked.get());

        assertEquals(Arrays.asList("Track info", "Davido Live\n\nSong", "Stream",
                "Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 16 kbps",
                "Description", "The live stream.", "OK"), shownTexts());
    }

    @Test
    public void aProgressDialogRestoredAfterItsFetchEndedEndsInTheToast() throws Exception {
        open();
        screen.recreate();
        activity = screen.get();
        // The progress dialog comes back, as Android shows it again, but its fetch ended before the change.
        activity.showDialog(Audio618953.DIALOG_GETTING_TRACK_INFO);
        // The playlist is empty and no fetch was ever started, so the restored progress dialog has
        // nothing to end and gives up with a toast.
        host.run();

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
