package com.norridex.de.passaros.offline.bara;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks: the tags of a track, or a station's status. A screen keeps the
 * one running and cancels it; a cancelled task calls back no one.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The tags of the retriever's data source, or null when it is not a readable track. */
    static TrackInfo readTags(MediaMetadataRetriever retriever, Runnable setSource) {
        try {
            setSource.run();
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // released anyway
            }
        }
    }
}
