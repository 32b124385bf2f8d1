package com.telsara.music.davido;

/**
 * What keeps a cache map and hears of its items' state changes.
 */
interface CacheLoadTask {

    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
