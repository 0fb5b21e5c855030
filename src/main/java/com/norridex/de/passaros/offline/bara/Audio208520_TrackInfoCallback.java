package com.norridex.de.passaros.offline.bara;

/**
 * Fills and opens the track info dialog for one item from a lookup result.
 */
final class Audio208520_TrackInfoCallback implements TrackInfoListener {
    final Audio208520 activity;
    final AudioItem item;

    Audio208520_TrackInfoCallback(Audio208520 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        // wait dialog
        activity.removeDialog(3);
        activity.stopLoading();

        // Title and description always come from the item, never from the result.
        activity.trackInfoTitle = item.title;

        // A null result still opens the dialog, with blank fields rather than values from an
        // earlier track.
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.hideTrackInfoDetailsTable();

        // track info dialog
        activity.showDialog(2);
    }
}
