/*
 * Deletes each given path on a background thread, then passes one combined success flag to the
 * callback on the main thread.
 */
package com.telsara.music.davido;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether all of them went.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still deletes the remaining paths after a failure; with no
            // paths the result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
