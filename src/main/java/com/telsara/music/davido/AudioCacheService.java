/*
 * Keeps one audio cache in use as an AudioCacheMap in cacheMap, hands its loading, saving,
 * downloading and deleting to separate services, and reports each outcome as a local broadcast.
 * Maps are kept in a static registry keyed by cache file name, so a map can be found again after
 * the service switches away from it. currentFile names the map in use, while loadingFile and
 * savingFile hold the one load and one save in flight, so a repeat request for the same name is
 * dropped. Item status changes stamp lastChangeTime, and change-only saves run when that is newer
 * than the start of the last successful save. Each started download raises activeDownloads under a
 * foreground notification; the downloader and updater receivers lower it and, at zero, save
 * pending changes and leave the foreground.
 */
package com.telsara.music.davido;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheLoadTask and keeps a CacheLoadTask.Listener field, which itemListener calls
 * after it has broadcast each status change.
 */
public class AudioCacheService extends Service implements CacheLoadTask {
    /**
     * Number of download calls that raised the foreground notification and have not yet ended. The
     * receivers lower it, clamp it at zero, and leave the foreground when it reaches zero.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys whose download was started here or reported as running by the downloader. Once the last
     * key is removed the set becomes null rather than empty, so every reader tests for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the cache load in flight. It is null until onCreate sets it and empty when no load
     * is running. loadCache drops a request equal to it.
     */
    private String loadingFile;
    /**
     * Name of a load to start once the save in flight ends. The saver receiver loads it and clears
     * it, and loadCache clears it when it loads that name directly.
     */
    private String queuedFile = "";
    /**
     * Wall-clock time of the last item status change or cache merge. It is compared with
     * lastSaveTime to decide whether the map has unsaved changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save in flight. It is copied into lastSaveTime only when that save
     * succeeds for the cache in use.
     */
    private long savingTime;
    /**
     * Name of the save in flight. startSaver drops any request for this name until the saver
     * reports back.
     */
    private String savingFile;
    private CacheLoadTask.Listener listener;

    /**
     * Each call must be balanced by exactly one decrement in a receiver, or the foreground
     * notification stays up. The notification is posted under the same id that progress updates
     * reuse.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity handed to every newly created cache map.
     */
    static int getMaxCacheSize() { return 1024; }

    /**
     * Static, so it is shared by every instance in the process and outlives any one of them. It is
     * created on first registration, and ConcurrentHashMap lets the static lookups run without
     * outside locking.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Adds or replaces the entry for filename, or removes it when cache is null. A null or empty
     * name is ignored, so the registry never holds such a key.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) { return; }
        if (cachesByName == null) { cachesByName = new ConcurrentHashMap<>(); }
        if (cachesByName != null) {
            if (cache != null) {
                cachesByName.put(filename, cache);
            } else {
                cachesByName.remove(filename);
            }
        }
    }

    /**
     * filename must not be null. This reads the same preferences file and "notfound_" key prefix
     * that markNotFound writes, so the two must change together.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        // An empty name and an absent key both read as false.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Name of the cache held in cacheMap. Downloads are tagged with it so their results can be
     * matched back, and a plain load result is applied only while it still equals this.
     */
    String currentFile = "";

    /**
     * Starts AudioCacheSaver for one name and map. A null or empty name or a null map does
     * nothing.
     */
    private void startSaver(String filename, AudioCacheMap currentMap) {
        if (filename == null || filename.length() <= 0) { return; }
        if (currentMap == null) { return; }
        // A second save for the name already being saved is dropped, not queued. Changes made in
        // the meantime wait for a later save request.
        if (filename.equals(savingFile)) { return; }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the name, so the map is registered under that name before the
        // saver starts.
        registerCache(filename, currentMap);
        intent.putExtra("com.telsara.music.davido.extra.FILENAME", filename);
        savingFile = filename;
        // Taken before the saver starts, so changes stamped after this point still count as
        // unsaved even if the save succeeds.
        savingTime = System.currentTimeMillis();
        // ContextCompat starts it as a foreground service on API 26 and later, and as a plain
        // service before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) { return null; }
        return (cachesByName != null) ? cachesByName.get(filename) : null;
    }

    /**
     * Sets the prefixed key to true so isMarkedNotFound returns true for this name. apply() writes
     * in the background, so the call returns before the value reaches disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Always saves the map in use under the given name, whatever cache that name belongs to. A
     * null or empty name, or a save already running for that name, does nothing.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The file is no longer the one in use; its map stays registered for a save under way.
     */
    final void closeCache(String filename) {
        if (filename != null && filename.equals(currentFile)) {
            currentFile = "";
        }
    }

    /**
     * Playback of the item resumes from position, in ms.
     */
    final void setResumePosition(String key, int position) {
        // Keeps the item's current state and changes only its time. getItem falls back to
        // CacheItem.empty() when no map is set.
        setItemStatusAt(key, position, getItem(key).state);
    }

    /**
     * Saves the map in use under currentFile, but only when a status change or merge is newer than
     * the start of the last successful save.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Tells listeners that a requested download was skipped because its file is already on disk,
     * giving the key and the existing path.
     */
    private void broadcastAlreadyInCache(String key, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telsara.music.davido.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telsara.music.davido.extra.FROM_URI", key);
        broadcast.putExtra("com.telsara.music.davido.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The item setters forward to the map in use and do nothing once onDestroy has cleared it.
     */
    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(key, size);
        }
    }

    public final void setItemStatusAt(String key, int time, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setItemStatusAt(key, time, state);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, state);
        }
    }

    /**
     * Sent both for downloads finished for the current cache and for results that come back from
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String key, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telsara.music.davido.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telsara.music.davido.extra.FROM_URI", key);
        broadcast.putExtra("com.telsara.music.davido.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Makes the named cache the one in use, creating and loading it if it is not registered.
     */
    final void selectCache(String filename, boolean transferItems) {
        AudioCacheMap selected = getCache(filename);
        // When nothing is registered under the name, a fresh map becomes current at once and is
        // registered. The loader is then started, and its LOADED broadcast comes back through
        // selectCache with transferItems set.
        if (selected == null) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), cacheMapListener);
            cacheMap.statusListener = itemListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            // An existing map is rebound to this instance's listeners. Its deletes and status
            // changes then report here, even if an earlier instance registered it.
            selected.deleteListener = cacheMapListener;
            selected.statusListener = itemListener;
            // With transferItems, the items of the map in use are merged into the selected map.
            // Nothing is merged when the two are the same map, or when no map is in use.
            if (transferItems && cacheMap != null && selected != cacheMap) {
                selected.mergeFrom(cacheMap);
            }
            cacheMap = selected;
        }
        // Set in both branches, so a LOADED result for this name is accepted afterwards.
        currentFile = filename;
    }

    /**
     * Returns true when the download was started, is already pending, or is already on disk. It
     * returns false when nothing was started.
     */
    public final boolean download(String key, boolean force, boolean start, PendingIntent autoplay) {
        boolean result = false;
        // A key already pending returns true with no second start and no second foreground count.
        if (isDownloading(key)) { return true; }

        // A missing map or an empty key returns false before any state changes.
        if (cacheMap == null || key == null || key.length() <= 0) { return result; }
        // Unless forced, an item whose recorded file still exists on disk is marked READY and
        // reported as already cached, with no network use. A recorded path whose file is gone
        // falls through to a new download.
        if (!force) {
            if (cacheMap.hasCachedFile(key)) {
                String filename = cacheMap.getFilePath(key);
                File file = new File(filename);
                if (file.exists()) {
                    cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, filename);
                    result = true;
                    return result;
                }
            }
        }

        // When ConnectionPolicy.isAllowed() is false, the call returns false before the
        // notification, the item status or the pending set change.
        if (!ConnectionPolicy.isAllowed()) {
            return result;
        }
        Notification foregroundNotification =
                getNotificationBuilder().setContentText("").build();
        // From here on, each call raises activeDownloads by one. The downloader or updater
        // receiver undoes this when the download ends.
        showForegroundNotification(foregroundNotification);

        cacheMap.setItemStatus(key, CacheItem.CacheState.QUEUED);
        File cacheDir = new File(cacheMap.getDirectory());
        // The result of mkdirs() is ignored; it is false both on failure and when the directory
        // already exists.
        cacheDir.mkdirs();

        // The reserved temp path is stored on the item. TO_PATH below is read back from the map
        // after this store.
        String filename = cacheMap.reserveTempPath(key);
        cacheMap.setItemPath(key, filename);

        Intent service = new Intent(this, FileDownloader.class);
        service.putExtra("com.telsara.music.davido.extra.FROM_URI", key);
        service.putExtra("com.telsara.music.davido.extra.TO_PATH", cacheMap.getFilePath(key));
        service.putExtra("com.telsara.music.davido.extra.ACCEPT_HEADER", "audio/*");
        service.putExtra("com.telsara.music.davido.extra.AUTOPLAY", start);
        // Tags the request with the cache in use. FileDownloaderReceiver uses the tag to tell
        // whether a result belongs to the current cache or must go to AudioCacheUpdater.
        service.putExtra("com.telsara.music.davido.extra.AUDIO_CACHE_FILENAME", currentFile);
        service.putExtra("com.telsara.music.davido.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplay != null) {
            service.putExtra("com.telsara.music.davido.extra.AUTOPLAY_INTENT", autoplay);
        }
        // OVERWRITE is always false here. The force argument only skips the already-cached check
        // above.
        service.putExtra("com.telsara.music.davido.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        service.putStringArrayListExtra("com.telsara.music.davido.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        startService(service);

        result = true;
        // Added after the service is started. Adding a key that is already present has no effect,
        // so a later DOWNLOADING broadcast for the same key leaves the set unchanged.
        addPendingDownload(key);
        return result;
    }

    /**
     * Starts AudioCacheLoader for one name. A null or empty name does nothing.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        // A load already in flight for the same name is not started twice. The loader receiver
        // clears loadingFile on the result, after which the name can be loaded again.
        if (filename.equals(loadingFile)) { return; }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.telsara.music.davido.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // A direct load of the queued name removes it from the queue, so it is not loaded a second
        // time after the next save ends.
        if (filename.equals(queuedFile)) { queuedFile = ""; }
    }

    /**
     * Returns an empty string when no map is in use.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * The set is created lazily because the receivers drop it to null whenever it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Must stay declared above cacheMap. Field initializers run top to bottom, and cacheMap's
     * initializer passes this listener, which would still be null if it were declared later.
     */
    private AudioCacheMap.DeleteListener cacheMapListener =
            new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String filename, boolean success) {
            // Turns a delete result from the map into a DELETED broadcast or an error naming the
            // file in a localized message.
            if (success) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                        filename));
            }
        }
    };

    /**
     * A default map exists from construction. onCreate replaces it only if it is null or
     * AudioCacheMap.EMPTY, and attaches itemListener then, because itemListener is declared
     * further down and is still null at this point.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), cacheMapListener);

    final void broadcastDeleted(String key, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telsara.music.davido.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telsara.music.davido.extra.FROM_URI", key);
        broadcast.putExtra("com.telsara.music.davido.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(key, value);
        }
    }

    /**
     * A generic error with an empty FILE extra, used for failures that have no key and no message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telsara.music.davido.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telsara.music.davido.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String key, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telsara.music.davido.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telsara.music.davido.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.telsara.music.davido.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    final boolean isDownloading(String key) {
        return (pendingDownloads != null && key != null &&
                pendingDownloads.contains(key));
    }

    /**
     * A plain download: not forced, no autoplay and no PendingIntent.
     */
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the item counts as deleted or a background delete was started. It returns
     * false when nothing is done.
     */
    public final boolean deleteItem(final String key) {
        // Returns false when there is no map or key, when ConnectionPolicy.isAllowed() is false,
        // or when the map records no file for the key.
        if (cacheMap == null || key == null || key.length() <= 0) { return false; }
        if (!ConnectionPolicy.isAllowed()) { return false; }
        if (!cacheMap.hasCachedFile(key)) { return false; }
        final String filename = cacheMap.getFilePath(key);

        // A recorded entry with an empty path returns true without touching the item.
        if (filename == null || filename.length() <= 0) { return true; }
        File file = new File(filename);
        // A file already gone from disk only clears the flag and sets READY. No DELETED broadcast
        // is sent on this path.
        if (!file.exists()) {
            cacheMap.setItemFlag(key, false);
            cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
            return true;
        }
        // Otherwise the delete runs in DeleteFileTask, and true only means it was started. The
        // item changes and the DELETED or error broadcast happen in the callback.
        DeleteFileTask deleteTask = new DeleteFileTask(
                new DeleteFileTask.Callback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            cacheMap.setItemFlag(key, false);
                            cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, filename);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                    filename));
                        }
                    }
                });
        deleteTask.execute(filename);
        return true;
    }

    /**
     * Built once and reused, so text and progress set by one update stay on the builder until the
     * next update overwrites them. The channel id matches the channel created in onCreate, which
     * API 26 and later need before posting.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The read accessors return neutral values when no map is in use: an empty item, false or an
     * empty string. Callers need no null check after onDestroy.
     */
    public final CacheItem getItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isItemTracked(String key) {
        return (cacheMap != null) ? cacheMap.isItemTracked(key) : false;
    }

    public final boolean hasCachedFile(String key) {
        return (cacheMap != null) ? cacheMap.hasCachedFile(key) : false;
    }

    public final String getFilePath(String key) {
        return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
    }

    public final String getTempPath(String key) {
        return (cacheMap != null) ? cacheMap.getTempPath(key) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telsara.music.davido.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telsara.music.davido.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shared by load and save cancellation; the FILENAME extra says which cache it was.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telsara.music.davido.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telsara.music.davido.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Example: a change at 1000 ms with the last successful save started at 900 ms gives true.
     * After a save started at 1200 ms succeeds, lastSaveTime becomes 1200, and this is false until
     * the next change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Low importance, with lights, vibration,
        // the badge and lock-screen display turned off, keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), cacheMapListener);
        }
        // Attached here rather than in the field initializer because itemListener is declared
        // below cacheMap.
        cacheMap.statusListener = itemListener;
        // Each receiver is registered only while its field is null, so this instance registers
        // each one at most once.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.telsara.music.davido.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telsara.music.davido.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telsara.music.davido.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telsara.music.davido.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telsara.music.davido.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            filter = new IntentFilter("com.telsara.music.davido.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telsara.music.davido.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telsara.music.davido.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight; saver results are matched against this name.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.telsara.music.davido.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telsara.music.davido.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.telsara.music.davido.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telsara.music.davido.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        // Listens for AudioCacheUpdater, which finishes downloads handed to it for caches other
        // than the one in use.
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.telsara.music.davido.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.telsara.music.davido.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.telsara.music.davido.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Each item status change stamps lastChangeTime, which is what makes hasUnsavedChanges true.
     * The change is then rebroadcast as STATUS_CHANGE with the state's enum name, and forwarded to
     * listener if one is set.
     */
    private CacheLoadTask.Listener itemListener = new CacheLoadTask.Listener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.telsara.music.davido.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.telsara.music.davido.extra.STATUS", state.name());
            broadcast.putExtra("com.telsara.music.davido.extra.FILE", key);

            localBroadcastManager.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Unregisters the receivers, saves any unsaved changes and detaches the map before the service
     * goes away.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone but before cacheMap is cleared, because startSaver
        // does nothing with a null map. This instance no longer receives that save's result.
        saveCurrentIfChanged();
        // The listeners are detached because the map stays in the static registry after this
        // instance is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START does nothing beyond starting the service, which stays started until it is stopped.
        if (action.equals("com.telsara.music.davido.AudioCache.action.START")) {
        } else if (action.equals("com.telsara.music.davido.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.telsara.music.davido.extra.FILENAME");
            // A missing or empty name falls back to the cache in use.
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED, the save runs only when hasUnsavedChanges is true. Otherwise
            // the map is saved unconditionally, still subject to startSaver's same-name check.
            if (intent.getBooleanExtra(
                    "com.telsara.music.davido.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.telsara.music.davido.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.telsara.music.davido.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.telsara.music.davido.AudioCache.action.SET_ITEM")) {
            // Nothing.
        } else if (action.equals("com.telsara.music.davido.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes download's force argument.
            boolean overwrite = intent.getBooleanExtra(
                    "com.telsara.music.davido.extra.OVERWRITE", false);
            boolean startPlay = intent.getBooleanExtra(
                    "com.telsara.music.davido.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.telsara.music.davido.extra.AUTOPLAY_INTENT");

            String key = intent.getStringExtra("com.telsara.music.davido.extra.FROM_URI");
            download(key, overwrite, startPlay, autoplayIntent);
        } else if (action.equals("com.telsara.music.davido.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.telsara.music.davido.extra.FROM_URI");
            deleteItem(key);
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Returns the part after the last forward slash, or after the last backslash only when there
     * is no forward slash. Examples: /a/b/x.mp3 gives x.mp3, dir/ gives an empty string, x.mp3
     * gives itself, and null gives an empty string.
     */
    static String getFileNameOf(String filename) {
        String retval = "";
        if (filename == null) { return retval; }
        int lastSlash = filename.lastIndexOf('/');

        if (lastSlash < 0) { lastSlash = filename.lastIndexOf('\\'); }
        if (lastSlash >= 0) {
            lastSlash++;
            retval = filename.substring(lastSlash);
        } else {
            retval = filename;
        }
        return retval;
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results from AudioCacheUpdater, which identifies the item by the KEY extra rather
     * than FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsara.music.davido.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.KEY");
                if (file == null || file.length() <= 0) { return; }
                String filePath = intent.getStringExtra("com.telsara.music.davido.extra.PATH");
                boolean startPlay = intent.getBooleanExtra("com.telsara.music.davido.extra.AUTOPLAY", false);
                // Autoplay is fired before the pending bookkeeping. A cancelled PendingIntent is
                // ignored.
                if (startPlay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.telsara.music.davido.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                }

                // A key that is still pending ends its download here. A key already removed, for
                // example by FileDownloaderReceiver because the item was tracked, only gets the
                // DOWNLOADED broadcast again.
                if (isDownloading(file)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }
                    broadcastDownloaded(file, filePath);
                    activeDownloads--;
                    // At zero the count is clamped, unsaved changes are saved and the foreground
                    // notification is removed. The clamp keeps extra decrements from pushing the
                    // count below zero.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
                broadcastDownloaded(file, filePath);
            } else if ("com.telsara.music.davido.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.KEY");
                if (file == null || file.length() <= 0) { return; }
                // A cancel or error from the updater matters only for a still-pending key. It ends
                // that download without changing the item or sending a broadcast.
                if (!isDownloading(file)) { return; }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(file);
                    if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            } else if ("com.telsara.music.davido.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.KEY");
                if (file == null || file.length() <= 0) { return; }
                if (!isDownloading(file)) { return; }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(file);
                    if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the map in use when it was tagged
     * with currentFile or its key is tracked in that map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.telsara.music.davido.extra.AUDIO_CACHE_FILENAME");
            // Compared with currentFile when the broadcast arrives, so a download started before
            // the cache was switched counts as belonging to another cache.
            boolean isCurrentFile = (cacheFilename != null) &&
                    cacheFilename.equals(currentFile);
            boolean isPending = false;
            if ("com.telsara.music.davido.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.FROM_URI");
                if (file == null || file.length() <= 0) { return; }
                // A running download is marked pending without raising activeDownloads; download()
                // already did that when it started the request.
                if (!isCurrentFile && !cacheMap.isItemTracked(file)) { return; }
                String filePath = intent.getStringExtra("com.telsara.music.davido.extra.TO_PATH");
                cacheMap.setItemStatus(file, CacheItem.CacheState.DOWNLOADING);
                addPendingDownload(file);
                Intent downloadingBroadcast = new Intent();
                downloadingBroadcast.setAction("com.telsara.music.davido.AudioCache.broadcast.DOWNLOADING");
                downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingBroadcast.putExtra("com.telsara.music.davido.extra.FROM_URI", file);
                downloadingBroadcast.putExtra("com.telsara.music.davido.extra.TO_PATH", filePath);
                localBroadcastManager.sendBroadcast(downloadingBroadcast);
            }

            if ("com.telsara.music.davido.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.FROM_URI");
                if (file == null || file.length() <= 0) { return; }
                if (isCurrentFile || cacheMap.isItemTracked(file)) {
                    String filePath = intent.getStringExtra("com.telsara.music.davido.extra.TO_PATH");
                    cacheMap.setItemFlag(file, true);
                    cacheMap.setItemStatus(file, CacheItem.CacheState.DOWNLOADED);
                    boolean startPlay = intent.getBooleanExtra("com.telsara.music.davido.extra.AUTOPLAY", false);
                    if (startPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.telsara.music.davido.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // isPending decides whether this result balances a foreground count. It does
                    // for downloads tagged with the current cache or still in the pending set.
                    if (isCurrentFile || isDownloading(file)) {
                        isPending = true;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }
                    broadcastDownloaded(file, filePath);
                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download for another cache file: hand it to the updater service.
                if (!isCurrentFile) {
                    // The updater gets every downloader extra plus the cache name, KEY and PATH;
                    // nothing is sent if any of these is empty. A tracked item tagged with another
                    // cache is therefore both updated above and forwarded here.
                    String filePath = intent.getStringExtra("com.telsara.music.davido.extra.TO_PATH");
                    if (cacheFilename != null && cacheFilename.length() > 0 &&
                            file != null && file.length() > 0 &&
                            filePath != null && filePath.length() > 0) {
                        Intent notifyUpdater = new Intent(
                                "com.telsara.music.davido.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(),
                                AudioCacheUpdater.class);

                        if (intent != null) {
                            notifyUpdater.putExtras(intent.getExtras());
                        }
                        notifyUpdater.putExtra("com.telsara.music.davido.extra.AUDIO_CACHE_FILENAME",
                                cacheFilename);
                        notifyUpdater.putExtra("com.telsara.music.davido.extra.KEY", file);
                        notifyUpdater.putExtra("com.telsara.music.davido.extra.PATH", filePath);
                        ContextCompat.startForegroundService(
                                AudioCacheService.this, notifyUpdater);
                    }
                }
                return;
            }

            if ("com.telsara.music.davido.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.FROM_URI");
                if (file == null || file.length() <= 0) { return; }
                if (isCurrentFile || cacheMap.isItemTracked(file)) {
                    // Missing sizes default to 0. Example: 1,250,000 of 5,000,000 bytes draws the
                    // bar a quarter full. Both values are cast to int for setProgress.
                    long progressBytes = intent.getLongExtra("com.telsara.music.davido.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.telsara.music.davido.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.telsara.music.davido.extra.TO_PATH");

                    String filename = filePath != null ? getFileNameOf(filePath) : "";
                    Notification progressNotification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Reuses the foreground notification's id, so progress replaces its content
                    // rather than adding a second notification.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
                return;
            }

            if ("com.telsara.music.davido.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.FROM_URI");
                if (file == null || file.length() <= 0) { return; }
                if (isCurrentFile || cacheMap.isItemTracked(file)) {
                    cacheMap.setItemStatus(file, CacheItem.CacheState.CANCELLED);

                    // Only a download tagged with the current cache, or still pending, lowers the
                    // foreground count. Other cancellations only set the item status.
                    if (isCurrentFile || isDownloading(file)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.telsara.music.davido.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.FROM_URI");
                if (file == null || file.length() <= 0) { return; }
                if (isCurrentFile || cacheMap.isItemTracked(file)) {
                    cacheMap.setItemStatus(file, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.telsara.music.davido.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the key. Otherwise the
                    // generic error, which has no key, is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorBroadcast = new Intent();
                        errorBroadcast.setAction("com.telsara.music.davido.AudioCache.broadcast.ERROR");
                        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        errorBroadcast.putExtra("com.telsara.music.davido.extra.ERROR_MESSAGE", errorMessage);
                        errorBroadcast.putExtra("com.telsara.music.davido.extra.FILE", file);
                        localBroadcastManager.sendBroadcast(errorBroadcast);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFile || isDownloading(file)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheLoader results. A plain load result is applied only for the load in flight
     * or the cache in use. A merge-and-delete result folds another named cache into the one in
     * use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsara.music.davido.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.FILENAME");
                if (file == null || file.length() <= 0) { return; }
                // MERGE_AND_DELETE marks a load of another cache whose contents are to be combined
                // with the one in use.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.telsara.music.davido.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // Fold the loaded cache into the current one, then drop its file.
                    AudioCacheMap anotherCache = (file != null && file.length() > 0 && !file.equals(
                            currentFile)) ? getCache(file)
                            : null;
                    // Only a name other than currentFile that has a registered map is merged.
                    // Otherwise the result is dropped without clearing loadingFile.
                    if (anotherCache != null) {
                        anotherCache.deleteListener = cacheMapListener;
                        anotherCache.statusListener = itemListener;
                        // mergeFrom is called on the loaded map with the in-use map as its
                        // argument. The loaded map then becomes the in-use map and is registered
                        // under currentFile, so the combined items are saved under the current
                        // name.
                        if (anotherCache != cacheMap && cacheMap != null) {
                            anotherCache.mergeFrom(cacheMap);
                        }
                        cacheMap = anotherCache;
                        registerCache(currentFile, cacheMap);
                        // The other cache's file is resolved in the app's private files directory
                        // and deleted in the background. The callback ignores the result.
                        File next = getFileStreamPath(file);
                        String filename = next.getAbsolutePath();
                        if (next.exists()) {
                            DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    // No follow-up needed.
                                }
                            });
                            deleteTask.execute(filename);
                        }
                        // Marking the name as not found and dropping its registry entry leaves the
                        // merged contents only under currentFile.
                        markNotFound(AudioCacheService.this, file);
                        if (file != null && file.length() > 0 && (cachesByName != null)) {
                            cachesByName.remove(file);
                        }
                        // Stamping lastChangeTime makes the merge count as an unsaved change, so
                        // the next change-only save writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        return;
                    }
                    return;
                }

                // A plain load is applied only if it is still the cache in use. A result for a
                // name selected away from is dropped, and that name can be loaded again.
                if (!file.equals(currentFile)) {
                    if (file.equals(loadingFile)) { loadingFile = ""; }
                    return;
                }
                selectCache(file, true);
                if (file.equals(queuedFile)) { queuedFile = ""; }
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(file);
                loadingFile = "";
            } else if ("com.telsara.music.davido.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.FILENAME");
                // A cancellation is reported only for the load in flight, which is then cleared.
                if (file == null || !file.equals(loadingFile)) { return; }
                broadcastCancelled(file);
                loadingFile = "";
            } else if ("com.telsara.music.davido.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.telsara.music.davido.extra.MERGE_AND_DELETE", false);

                // A missing file during a merge-and-delete is recorded with markNotFound and
                // otherwise ignored. loadingFile is left unchanged.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                    return;
                }

                // A plain not-found leaves cacheMap unchanged and clears loadingFile, so the name
                // can be requested again.
                if (file == null || !file.equals(loadingFile)) { return; }
                broadcastError();
                loadingFile = "";
            } else if ("com.telsara.music.davido.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.telsara.music.davido.extra.MERGE_AND_DELETE", false);

                // Errors during a merge-and-delete are ignored entirely.
                if (mergeAndDelete) {
                    return;
                }

                if (file == null || !file.equals(loadingFile)) { return; }
                broadcastError();
                loadingFile = "";
            }
        }
    }

    /**
     * Ends the save in flight when SAVED, CANCELLED or ERROR arrives for its name, then starts any
     * queued load. A queued load therefore waits until the save has finished either way.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsara.music.davido.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.FILENAME");
                // Results for a name other than the save in flight are ignored. Only a successful
                // save moves lastSaveTime, so a cancelled or failed save leaves the changes
                // counted as unsaved. It moves to the save's start, so changes made while the save
                // ran stay unsaved, and only for the cache in use, whose changes the save wrote.
                if (file == null || !file.equals(savingFile)) { return; }
                if (file.equals(currentFile)) { lastSaveTime = savingTime; }
                Intent broadcast = new Intent();
                broadcast.setAction("com.telsara.music.davido.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.telsara.music.davido.extra.FILENAME", file);
                localBroadcastManager.sendBroadcast(broadcast);
                // Clearing savingFile lets the next startSaver for this name proceed.
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadCache(queuedFile);
                    queuedFile = "";
                }
            } else if ("com.telsara.music.davido.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so its changes still count as
                // unsaved.
                if (file == null || !file.equals(savingFile)) { return; }
                broadcastCancelled(file);
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadCache(queuedFile);
                    queuedFile = "";
                }
            } else if ("com.telsara.music.davido.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.telsara.music.davido.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged and reports the generic error,
                // which carries no key.
                if (file == null || !file.equals(savingFile)) { return; }
                broadcastError();
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadCache(queuedFile);
                    queuedFile = "";
                }
            }
        }
    }

}
