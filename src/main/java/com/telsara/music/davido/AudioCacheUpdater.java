package com.telsara.music.davido;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: a download finished for a cache file that is not the one in use. KEY is marked
 * downloaded at PATH in that cache (its registered map, else its file) and the file is saved. It
 * reports SAVED, ERROR, or CANCELLED when the service is destroyed first, with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set on the main thread in onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telsara.music.davido.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telsara.music.davido.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.setItemPath(key, intent.getStringExtra("com.telsara.music.davido.extra.PATH"));
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.telsara.music.davido.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
