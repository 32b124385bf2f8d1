package com.telsara.music.davido;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its uri.
 */
class StreamInfoTask extends TrackInfoTask<String> {
    private final TrackInfoTask.Listener listener;

    StreamInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // a file that can't be reached or read has no tags
        }
        report(retriever, listener);
        return null;
    }
}
