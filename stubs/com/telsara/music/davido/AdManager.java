package com.telsara.music.davido;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project: it loads no banner and leaves the
 * ad layout empty, so that the screen runs without one.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }
}
