/*
 * Exercises AudioCacheService, FileDownloader, AudioCacheLoader and AudioCacheMap under
 * Robolectric against a StreamServer on the loopback address that serves the audio assets. Every
 * AudioCache and FileDownloader local broadcast is collected into received, and the tests check
 * their short names and extras, the cache states and the files on disk. Most tests drain all
 * queued work with host.run. Tests that must act while a download is still going step through
 * started services with deliverNext and poll with await.
 */
package com.telsara.music.davido;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StreamServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String APP = "com.telsara.music.davido.";
    private static final String EXTRA = APP + "extra.";
    /**
     * The path is relative, so it resolves against the process's working directory, and the tests
     * expect to run from the module root.
     */
    private static final File TRACKS = new File("src/main/assets/Audio618953/playlist_1065902_872899_618953");

    private final Host host = new Host();
    private final Application app = host.app;
    /**
     * Holds every matching broadcast in arrival order; some tests clear it so they count only
     * later ones.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * A fresh server is made in setUp for each test and stopped in tearDown.
     */
    private StreamServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The device's external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // url reads the server's actual port back through getPort.
        server = new StreamServer(0, TRACKS, new File(TRACKS, "morning_tone.ogg"), "Morning Tone", 4, 16);
        service = host.service(AudioCacheService.class);
        // Only the actions added here reach receiver, so a broadcast left off this list never
        // shows up in names.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(APP + "AudioCache.broadcast." + name);
        }
        filter.addAction(APP + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(APP + "FileDownloader.broadcast.CANCELLED");
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it; intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + "/" + path;
    }

    private Intent cacheIntent(String action) {
        return new Intent(APP + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /**
     * The short names of the broadcasts received from sender (AudioCache or FileDownloader).
     */
    private List<String> names(String sender) {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Matching on the sender plus a dot keeps one sender's prefix from catching another's.
            // The short name is what follows the last dot, so AudioCache.broadcast.DOWNLOADED
            // gives DOWNLOADED.
            if (intent.getAction().startsWith(APP + sender + ".")) {
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return names;
    }

    private Intent first(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(APP + action)) { return intent; }
        }
        // When no broadcast has the action, the test fails with the action named in the message.
        throw new AssertionError("no " + action);
    }

    private Intent last() {
        return received.get(received.size() - 1);
    }

    /**
     * Hands the next started intent to its service, without waiting for the work it starts.
     */
    private void deliverNext() throws Exception {
        // Pops the oldest intent from the app's started-service queue, so each call goes one step
        // further along the chain of services that starts set off.
        Intent intent = shadowOf(app).getNextStartedService();
        // The class named by the intent's component picks the service instance, which then gets
        // the intent as a plain first start.
        host.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                .onStartCommand(intent, 0, 1);
    }

    private void await(String sender, String name) throws Exception {
        // Polls every 10 ms for up to 10 seconds. Local broadcasts are delivered on the main
        // looper, so it is idled on each round, or received would never grow.
        for (long end = System.currentTimeMillis() + 10000; !names(sender).contains(name); Thread.sleep(10)) {
            assertTrue(name + " in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsATrackIntoTheCacheAndStartsItsPlay() throws Exception {
        String uri = url("morning_tone.ogg");
        // Passed with AUTOPLAY set; the test expects it to be the first broadcast the app sends.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.run();

        // Exactly these two cache broadcasts must arrive, in this order, and DOWNLOADED carries
        // the file's path in TO_PATH.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), names("AudioCache"));
        byte[] track = Files.readAllBytes(new File(TRACKS, "morning_tone.ogg").toPath());
        File file = new File(last().getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        // The file keeps the uri's last segment as its name inside the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "morning_tone.ogg"), file);
        Intent progress = first("FileDownloader.broadcast.PROGRESS");
        // The first progress report already knows the whole length and has counted some bytes.
        assertEquals(track.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) > 0);
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download of the same uri adds only ALREADY_IN_CACHE, which points at the same
        // file.
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host.run();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), names("AudioCache"));
        assertEquals(file.getPath(), last().getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String uri = url("stream");
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // The first delivery hands the DOWNLOAD to the cache service, and the second delivers the
        // service start that it made in turn; neither waits for the transfer.
        deliverNext();
        deliverNext();
        await("AudioCache", "DOWNLOADING");
        File file = new File(service.getFilePath(uri));
        // The partial file is already on disk while the transfer runs.
        assertTrue(file.exists());

        // The cancel goes straight to FileDownloader, naming the uri and the current time.
        app.startService(new Intent(APP + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        deliverNext();
        await("FileDownloader", "CANCELLED");
        // Once CANCELLED has arrived, the rest of the queued work runs before the state and the
        // file are checked.
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(file.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedTrackOrTellsWhyNot() throws Exception {
        String uri = url("evening_tone.ogg");
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host.run();
        File file = new File(service.getFilePath(uri));
        app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        host.run();
        // The third cache broadcast, after DOWNLOADING and DOWNLOADED, must be DELETED, and it
        // carries the removed file's path.
        assertEquals("DELETED", names("AudioCache").get(2));
        assertEquals(file.getPath(), last().getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(uri));

        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host.run();
        // A folder that is not empty stands where the file was, so it can't be deleted.
        assertTrue(file.delete() && new File(file, "x").mkdirs());
        app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        host.run();
        // File.delete can't remove a folder that still holds an entry, so the delete fails and its
        // message names the path.
        assertEquals("Unable to delete " + file, last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void savesLoadsAndMergesTheCacheList() throws Exception {
        String key = url("morning_tone.ogg");
        service.selectCache("saved.dat", true);
        host.run();
        service.setItemFlag(key, true);
        service.setItemStatus(key, CacheItem.CacheState.READY);
        // Broadcasts from the selection and setup are dropped, so only the saves and the load
        // below are counted.
        received.clear();
        // These saves run only if something changed; the single SAVED expected below shows that
        // the second save found nothing new.
        for (int i = 0; i < 2; i++) {
            app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
            host.run();
        }
        app.startService(cacheIntent("LOAD_CACHE"));
        host.run();
        assertEquals(Arrays.asList("SAVED", "LOADED"), names("AudioCache"));
        assertTrue(app.getFileStreamPath("saved.dat").exists());

        // A load of a file not in use ends unused, and leaves the name free to load again.
        app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "copy.dat"));
        host.run();
        // The same copy is loaded twice, and each time the cache service passes the load on to
        // AudioCacheLoader; the second load must start just like the first.
        for (int i = 0; i < 2; i++) {
            app.startService(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "copy.dat"));
            deliverNext();
            assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).peekNextStartedService().getComponent()
                    .getClassName());
            host.run();
        }

        // Another cache, then the saved one is merged into it and its file deleted.
        service.selectCache("shared.dat", false);
        host.run();
        assertFalse(service.isItemTracked(key));
        // Merge and delete copies the entries of saved.dat, with their state, into the cache in
        // use, then removes the file and records it as not found.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "saved.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        assertTrue(service.hasCachedFile(key));
        assertEquals(CacheItem.CacheState.READY, service.getItem(key).state);
        assertFalse(app.getFileStreamPath("saved.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "saved.dat"));
        // The merged map in use is also what the shared.dat name now refers to.
        assertEquals(service.cacheMap, AudioCacheService.getCache("shared.dat"));
    }

    @Test
    public void recordsADownloadForAnotherCacheFile() throws Exception {
        String uri = url("morning_tone.ogg");
        service.selectCache("first.dat", true);
        host.run();
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // Only the DOWNLOAD reaches the service here; the work it starts waits until host.run,
        // after the cache has changed.
        deliverNext();
        // The screen moves on to another cache before the download ends.
        service.selectCache("second.dat", false);
        host.run();

        // The download still finishes, and first.dat on disk records it as DOWNLOADED, while the
        // cache now in use does not track it.
        assertTrue(new File(first("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH")).exists());
        AudioCacheMap saved = AudioCacheLoader.read(app, "first.dat");
        assertTrue(saved.hasCachedFile(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(uri));
        assertFalse(service.isItemTracked(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesFailedDownloadsAndWebPages() throws Exception {
        // A missing file and a 7.html web page both count as failed downloads, with the ERROR
        // state, an error message and no file left behind.
        for (String path : new String[] {"missing.ogg", "7.html"}) {
            String uri = url(path);
            app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
            host.run();
            assertEquals("Unable to download " + uri, last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
        // Without mounted storage nothing is downloaded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, downloadItem refuses at once and returns false.
        assertFalse(service.downloadItem(url("morning_tone.ogg")));
    }

    @Test
    public void reportsMissingAndUnreadableCacheFiles() throws Exception {
        service.selectCache("bad.dat", true);
        host.run();
        FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE);
        out.write("not a cache".getBytes("UTF-8"));
        out.close();
        app.startService(cacheIntent("LOAD_CACHE"));
        host.run();
        // Two ERROR broadcasts arrive in all since the selection, and no other cache broadcast.
        assertEquals(Arrays.asList("ERROR", "ERROR"), names("AudioCache"));

        // Merging a file that does not exist marks its name as not found.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "gone.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        assertTrue(AudioCacheService.isMarkedNotFound(app, "gone.dat"));
    }

    @Test
    public void mapKeepsItsItemsByItsRules() throws Exception {
        final List<String> events = new ArrayList<>();
        // The map is built with 2, and the steps below expect it to track two items at most; the
        // listener records each delete's key, file name and outcome.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String key, String filename, boolean success) {
                events.add("deleted " + key + " " + new File(filename).getName() + " " + success);
            }
        });
        map.statusListener = new CacheLoadTask.Listener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState state) {
                events.add(key + " " + state);
            }
        };
        File folder = new File(map.getDirectory());
        // a.ogg already exists, so the first reservation becomes a-1.ogg, and another uri with the
        // same last segment gets a-2.ogg because a-1 is taken.
        assertTrue(folder.mkdirs() && new File(folder, "a.ogg").createNewFile());
        String path = map.reserveTempPath("http://host/a.ogg");
        assertEquals(new File(folder, "a-1.ogg").getPath(), path);
        map.setItemPath("a", path);
        assertEquals(new File(folder, "a-2.ogg").getPath(), map.reserveTempPath("http://host/b/a.ogg"));
        assertEquals(path, map.getTempPath("a"));
        map.setItemFlag("a", true);
        // Setting DOWNLOADED twice reports one change; the temp path becomes the file path, and
        // the temp path is then empty.
        map.setItemStatus("a", CacheItem.CacheState.DOWNLOADED);
        map.setItemStatus("a", CacheItem.CacheState.DOWNLOADED);
        assertEquals(path, map.getFilePath("a"));
        assertEquals("", map.getTempPath("a"));
        assertTrue(new File(path).createNewFile());

        map.setItemStatus("b", CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setItemStatus("b", CacheItem.CacheState.ERROR);
        // b takes ERROR from the other map, and the event list at the end shows the merge reports
        // no status change.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheState.ERROR, map.getState("b"));
        // Reading a makes it the most recently used, which leaves b as the oldest.
        map.getItem("a");
        // c takes the place of b, the least recently used; d then that of a, whose file goes.
        map.setItemStatus("c", CacheItem.CacheState.QUEUED);
        assertFalse(map.isItemTracked("b"));
        map.setItemStatus("d", CacheItem.CacheState.QUEUED);
        host.run();
        assertFalse(map.isItemTracked("a") || new File(path).exists());
        // The map's own status changes come in order, followed by the successful delete of
        // a-1.ogg.
        assertEquals(Arrays.asList("a DOWNLOADED", "b QUEUED", "c QUEUED", "d QUEUED",
                "deleted a a-1.ogg true"), events);
    }
}
