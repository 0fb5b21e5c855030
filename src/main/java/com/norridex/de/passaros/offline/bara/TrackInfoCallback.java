package com.norridex.de.passaros.offline.bara;

/**
 * Receives, on the main thread, the tags an AssetTrackInfoTask or FileTrackInfoTask read.
 */
interface TrackInfoCallback {

    /** The track's tags, or null when the track could not be read. */
    void onTrackInfo(TrackInfo info);
}
