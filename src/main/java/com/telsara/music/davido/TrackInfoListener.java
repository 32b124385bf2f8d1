package com.telsara.music.davido;

/**
 * Receives the tags read for a track, or null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
