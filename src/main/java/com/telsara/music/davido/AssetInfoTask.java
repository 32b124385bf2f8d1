package com.telsara.music.davido;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON (issue 5).
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoTask.Listener listener) {
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
