package com.telsara.music.davido;

/**
 * SKELETON (issue 5).
 */
class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(TrackInfoTask.Listener listener) {
    }

    @Override
    protected Void doInBackground(String... uris) {
        return null;
    }
}
