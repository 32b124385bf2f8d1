package com.telsara.music.davido;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background read of what the track info dialog shows about one track. The screen keeps the
 * running one in infoTask, so that cancelling the progress dialog cancels it.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Hands the title, album, artist and year tags of retriever's source to listener, on the task's
     * thread and only if the task was not cancelled. A source that could not be read has null tags.
     */
    final void report(MediaMetadataRetriever retriever, Listener listener) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing is left to free
        }
        if (!isCancelled()) {
            listener.onTrackInfo(title, album, artist, year);
        }
    }
}
