package com.norridex.de.passaros.offline.bara;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset, file or URL track. A tag the track doesn't carry is null.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the data source the retriever was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
