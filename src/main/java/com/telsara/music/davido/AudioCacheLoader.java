package com.telsara.music.davido;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME that AudioCacheSaver wrote, registers its map under that name
 * (AudioCacheService.registerCache) and reports LOADED, FILE_NOT_FOUND, ERROR for a file it can't
 * read, or CANCELLED when the service is destroyed during the load. MERGE_AND_DELETE is passed back.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set on the main thread in onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telsara.music.davido.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = read(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.telsara.music.davido.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telsara.music.davido.extra.FILENAME", filename);
        broadcast.putExtra("com.telsara.music.davido.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.telsara.music.davido.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // As in the playlist manager, a load still running when the service goes is cancelled.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A new map of the file's items, as AudioCacheSaver.write stores them.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String key = item.getString("key");
            map.setItemPath(key, item.optString("filename"));
            map.setItemFlag(key, item.getBoolean("cached"));
            map.setItemSize(key, item.getInt("size"));
            map.setItemStatusAt(key, item.getInt("time"),
                    CacheItem.CacheState.valueOf(item.getString("state")));
        }
        return map;
    }
}
