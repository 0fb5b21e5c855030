package com.norridex.de.passaros.offline.bara;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the descriptor the screen opened (and closes it), then
 * hands them to the callback.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        final AssetFileDescriptor asset = assets[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            return readTags(retriever, () -> retriever.setDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength()));
        } finally {
            try {
                asset.close();
            } catch (IOException e) {
                // nothing more to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
