package com.telsara.music.davido;

/**
 * SKELETON (issue 5).
 */
final class StreamStatsLoader {

    interface LoadListener {
        void onLoaded(StreamStats stats);

        void onError(String html, int error);
    }
}
