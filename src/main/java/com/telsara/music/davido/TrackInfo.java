package com.telsara.music.davido;

/**
 * SKELETON (issue 5).
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
