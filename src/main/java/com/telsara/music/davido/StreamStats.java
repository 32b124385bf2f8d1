package com.telsara.music.davido;

/**
 * SKELETON (issue 5).
 */
class StreamStats {
    private static final StreamStats EMPTY = new StreamStats();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static StreamStats empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return "";
    }
}
