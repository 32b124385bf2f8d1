package com.telsara.music.davido;

import android.os.AsyncTask;

/**
 * SKELETON (issue 5).
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }
}
