package com.telsara.music.davido;

/**
 * Reads a live stream's statistics from its server's /7.html page.
 */
class RemoteInfoTask extends TrackInfoTask<String> {
    private final StreamStatsLoader.LoadListener listener;

    RemoteInfoTask(StreamStatsLoader.LoadListener listener) {
        this.listener = listener;
    }

    /**
     * The statistics go to the listener on the task's thread, unless the task was cancelled; a
     * failed load has told the listener its error and hands on StreamStats.empty().
     */
    @Override
    protected Void doInBackground(String... uris) {
        StreamStats stats = StreamStatsLoader.load(uris[0], listener);
        if (!isCancelled()) {
            listener.onLoaded(stats);
        }
        return null;
    }
}
