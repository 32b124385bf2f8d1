/*
 * Handles one request at a time from the IntentService queue. onStartCommand records each cancel's
 * time in cancelTimes right away on the main thread. On the worker thread, onHandleIntent skips
 * the queued cancel intent and runs each download, checking isCancelled before connecting and
 * again before every buffer is written. Every outcome goes through result, which copies the
 * request's extras onto a broadcast named after the outcome, and then through send.
 */
package com.telsara.music.davido;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on its worker thread and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR in local broadcasts that carry the request's extras. The CANCEL
 * action stops the downloads of its FROM_URI requested up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.telsara.music.davido.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.telsara.music.davido.extra.";

    /**
     * The latest cancel time of each uri, written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread. Queued behind the running download, it would
        // only be seen after that download ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel for the same uri replaces the earlier time. A cancel without
            // TIMESTAMP takes the current time, so it stops every request for that uri stamped up
            // to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A request is cancelled only if it was stamped no later than the cancel: a cancel at 1000
        // stops requests stamped 900 or 1000, but not one stamped 1100.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) { return; }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A request without TIMESTAMP gets 0, so any cancel recorded for its uri stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            send(result("CANCELLED", intent));
            return;
        }

        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            // This throws before out is set, so the catch sends ERROR and leaves the existing file
            // in place.
            if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException(file + " exists");
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 counts as an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Types match by prefix, so an entry "audio/" rejects "audio/mpeg". With no list or no
            // Content-Type, the check is skipped.
            for (int i = 0; unacceptable != null && type != null && i < unacceptable.size(); i++) {
                if (type.startsWith(unacceptable.get(i))) {
                    throw new IOException(type);
                }
            }
            // This is -1 when the response gives no length, and it is sent as TOTAL_BYTES
            // unchanged.
            long totalBytes = connection.getContentLength();
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            // Sent only once the output file is open, so a failed connection gives ERROR with no
            // DOWNLOADING before it.
            send(result("DOWNLOADING", intent));

            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            // Starting at 0 makes the first chunk send a PROGRESS report at once.
            long progressTime = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (isCancelled(fromUri, timestamp)) {
                    out.close();
                    file.delete();
                    send(result("CANCELLED", intent));
                    return;
                }
                out.write(buffer, 0, n);
                progressBytes += n;
                // At most two progress reports a second.
                if (System.currentTimeMillis() - progressTime >= 500) {
                    progressTime = System.currentTimeMillis();
                    send(result("PROGRESS", intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                }
            }
            out.close();
            send(result("DOWNLOADED", intent));
        } catch (IOException e) {
            // A partly written file is removed; one that was there before is left alone.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException closing) { }
                file.delete();
            }
            // The message names the uri; the exception's own text is not passed on.
            send(result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.unable_to_download, fromUri)));
        } finally {
            if (connection != null) {
                // Runs on every path through the try, including the return after a cancel
                // mid-download.
                connection.disconnect();
            }
        }
    }

    private static Intent result(String name, Intent request) {
        Intent broadcast = new Intent("com.telsara.music.davido.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell outcomes apart by the action's last segment, and the request's extras,
        // such as FROM_URI and TO_PATH, come along with it.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
