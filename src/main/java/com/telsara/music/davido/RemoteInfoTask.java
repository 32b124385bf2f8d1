package com.telsara.music.davido;

/**
 * SKELETON (issue 5).
 */
class RemoteInfoTask extends TrackInfoTask<String> {

    interface Listener {
        void onStreamStats(StreamStats stats);
    }

    RemoteInfoTask(Listener listener) {
    }

    @Override
    protected Void doInBackground(String... uris) {
        return null;
    }
}
