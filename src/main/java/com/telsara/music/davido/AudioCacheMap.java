package com.telsara.music.davido;

/**
 * SKELETON (issue 7): the cache's items by key.
 */
class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String key, String filename, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheLoadTask.Listener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void mergeFrom(AudioCacheMap other) {
    }

    boolean hasCachedFile(String key) {
        return false;
    }

    boolean isItemTracked(String key) {
        return false;
    }

    CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    CacheItem.CacheState getState(String key) {
        return CacheItem.CacheState.NONE;
    }

    String getFilePath(String key) {
        return "";
    }

    String getTempPath(String key) {
        return "";
    }

    String getDirectory() {
        return "";
    }

    String reserveTempPath(String key) {
        return "";
    }

    void setItemPath(String key, String path) {
    }

    void setItemFlag(String key, boolean cached) {
    }

    void setItemSize(String key, int size) {
    }

    void setItemStatus(String key, CacheItem.CacheState state) {
    }

    void setItemStatusAt(String key, int time, CacheItem.CacheState state) {
    }
}
