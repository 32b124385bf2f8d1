package com.telsara.music.davido;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (a track's uri), at most maxSize of them: one more drops the least
 * recently used item and deletes its cached file, which deleteListener hears of. Every setter
 * tracks its key, and a changed state is reported to statusListener. The files are in one folder
 * and an item keeps only its file's name. The methods are synchronized, since the loader, saver and
 * updater use maps on their worker threads.
 */
class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String key, String filename, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheLoadTask.Listener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // In access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) { return false; }
                if (eldest.getValue().cached) {
                    deleteFile(eldest.getKey(), pathOf(eldest.getValue().filename));
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new DeleteFileTask(new DeleteFileTask.Callback() {
            @Override
            public void onComplete(boolean success) {
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * The other map's items are added, and replace this map's items of the same keys.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        items.putAll(other.getItems());
    }

    /**
     * A copy of the items, least recently used first.
     */
    synchronized Map<String, CacheItem> getItems() {
        return new LinkedHashMap<>(items);
    }

    synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized boolean isItemTracked(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The path of the key's file, "" when it has none. A name that is no key is taken as a file
     * name in the folder: the screen's cache check passes an item's filename.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return pathOf((item != null) ? item.filename : key);
    }

    /**
     * The path a download of the key writes to: its file while that is not cached yet, else "".
     */
    synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return (item != null && !item.cached) ? pathOf(item.filename) : "";
    }

    private String pathOf(String name) {
        return (name != null && name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * The app's folder on external storage, as Context.getExternalFilesDir names it (no Context is
     * at hand here).
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.telsara.music.davido/files/audio_cache").getPath();
    }

    /**
     * A new path in the folder for the key's download, named after the uri's last segment, with a
     * number added while a file or another item has that name.
     */
    synchronized String reserveTempPath(String key) {
        String name = AudioCacheService.getFileNameOf(key);
        int dot = (name.lastIndexOf('.') >= 0) ? name.lastIndexOf('.') : name.length();
        String candidate = name;
        for (int i = 1; new File(getDirectory(), candidate).exists() || isNameTaken(candidate, key); i++) {
            candidate = name.substring(0, dot) + "-" + i + name.substring(dot);
        }
        return pathOf(candidate);
    }

    private boolean isNameTaken(String name, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().filename) && !key.equals(entry.getKey())) { return true; }
        }
        return false;
    }

    /**
     * Only the file's name is kept; the file is in the folder.
     */
    synchronized void setItemPath(String key, String path) {
        item(key).filename = new File(path).getName();
    }

    synchronized void setItemFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    synchronized void setItemStatus(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    /**
     * time is the playback position, in ms, that the state was set at.
     */
    synchronized void setItemStatusAt(String key, int time, CacheItem.CacheState state) {
        item(key).time = time;
        setItemStatus(key, state);
    }

    /**
     * The key's item, added when the key is not tracked yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
