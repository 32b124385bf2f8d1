/*
 * Reads the stored player type, or STREAM when none is saved; a stored name that matches no
 * PlayerType makes valueOf throw.
 */
package com.telsara.music.davido;

import android.content.Context;

/**
 * The app's player preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.telsara.music.davido.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
