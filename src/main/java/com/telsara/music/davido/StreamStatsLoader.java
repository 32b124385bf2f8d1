package com.telsara.music.davido;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the statistics of the Shoutcast-style server that streams a uri, from the /7.html page on
 * the stream's host and port.
 */
final class StreamStatsLoader {
    /**
     * The server answered with no statistics page: not HTTP 200, or no body.
     */
    static final int NOT_STATISTICS = -1;
    /**
     * The server could not be reached, or did not answer in time.
     */
    static final int NO_ANSWER = -2;
    /**
     * The page's body is not a statistics line.
     */
    static final int BAD_STATISTICS = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    interface LoadListener {
        void onLoaded(StreamStats stats);

        /**
         * uri is the stream whose statistics page failed, error one of the codes above.
         */
        void onError(String uri, int error);
    }

    private StreamStatsLoader() {
    }

    /**
     * The statistics of the server that streams uri. On a failure listener.onError is told the uri
     * and the error code, and the result is StreamStats.empty().
     */
    static StreamStats load(String uri, LoadListener listener) {
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onError(uri, NOT_STATISTICS);
                    return StreamStats.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                html = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onError(uri, NO_ANSWER);
            return StreamStats.empty();
        }
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            listener.onError(uri, NOT_STATISTICS);
            return StreamStats.empty();
        }
        try {
            return new StreamStats(html.substring(start + "<body>".length(), end));
        } catch (IllegalArgumentException e) {
            listener.onError(uri, BAD_STATISTICS);
            return StreamStats.empty();
        }
    }
}
