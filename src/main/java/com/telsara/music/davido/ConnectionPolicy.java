package com.telsara.music.davido;

import android.os.Environment;

/**
 * Whether the audio cache may be changed now. Its files are on external storage (see
 * AudioCacheMap.getDirectory), so downloads and deletes need that mounted for writing. No Context
 * is passed, so nothing else is asked.
 */
final class ConnectionPolicy {

    private ConnectionPolicy() {
    }

    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued downloads may start.
     */
    static boolean canDownload() {
        return isAllowed();
    }
}
