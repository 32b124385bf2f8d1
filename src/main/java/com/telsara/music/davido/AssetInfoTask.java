package com.telsara.music.davido;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packaged with the app, from its opened asset, and closes the asset.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoTask.Listener listener;

    AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            // a file that holds no media has no tags
        }
        report(retriever, listener);
        try {
            file.close();
        } catch (IOException e) {
            // the asset was only read
        }
        return null;
    }
}
