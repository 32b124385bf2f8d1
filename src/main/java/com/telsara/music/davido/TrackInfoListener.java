package com.telsara.music.davido;

/**
 * SKELETON (issue 5).
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
