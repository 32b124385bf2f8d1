package com.telsara.music.davido;

/**
 * A track's entry in the audio cache: whether its file is cached, the file's name, its state, its
 * size and the playback time its state was set at.
 */
class CacheItem {

    enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    boolean cached;
    String filename;
    CacheState state = CacheState.NONE;
    int size;
    int time;

    static CacheItem empty() {
        return new CacheItem();
    }
}
