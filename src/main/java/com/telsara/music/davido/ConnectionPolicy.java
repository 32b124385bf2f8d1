package com.telsara.music.davido;

/**
 * SKELETON (issue 7).
 */
final class ConnectionPolicy {

    private ConnectionPolicy() {
    }

    static boolean isAllowed() {
        return true;
    }

    static boolean canDownload() {
        return true;
    }
}
