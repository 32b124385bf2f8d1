/*
 * Turns one audio cache map into a private JSON file, which AudioCacheLoader.read turns back into
 * a map. onHandleIntent takes the FILENAME extra, looks up the map AudioCacheService holds under
 * it, passes it to write, and broadcasts an action ending in the result. AudioCacheUpdater also
 * calls showNotification and write.
 */
package com.telsara.music.davido;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files and reports SAVED, ERROR, or CANCELLED when no map is registered under the name any
 * more.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * It is started with startForegroundService, so it shows a notification of its own.
     */
    static void showNotification(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.saving_audio_cache))
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before it handles the first intent, so the notification is
        // up before any write starts.
        showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telsara.music.davido.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // Without a map nothing is written, and any earlier file of that name is left as it was.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                write(this, filename, map);
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // Example: a good write sends "com.telsara.music.davido.AudioCacheSaver.broadcast.SAVED",
        // with FILENAME telling listeners which cache it was.
        Intent broadcast = new Intent("com.telsara.music.davido.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telsara.music.davido.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A JSON array of the items, least recently used first.
     */
    static void write(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // getItems copies the items under the map's lock, so other threads can keep changing the
        // map while this loop runs.
        for (Map.Entry<String, CacheItem> entry : map.getItems().entrySet()) {
            CacheItem item = entry.getValue();
            // AudioCacheLoader.read parses these field names, and it gets state back from its enum
            // name. A null filename leaves the field out, which the loader allows for by using
            // optString.
            array.put(new JSONObject().put("key", entry.getKey()).put("filename", item.filename)
                    .put("cached", item.cached).put("state", item.state.name())
                    .put("size", item.size).put("time", item.time));
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            // Closing in finally frees the stream even when the write fails, and a failure here
            // also ends as ERROR.
            out.close();
        }
    }
}
