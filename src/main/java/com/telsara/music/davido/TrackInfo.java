package com.telsara.music.davido;

/**
 * The tags of a track that TrackInfoResultListener shows beside the playlist's title.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
