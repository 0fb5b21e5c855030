/*
 * Fills the owner's track info fields from the AudioItem title and description plus the artist,
 * album and year of the TrackInfo, clears the shoutcast field, then replaces the progress dialog
 * with the track info dialog scrolled to the top.
 */
package com.norridex.de.passaros.offline.bara;

final class TrackMetadataCallback implements TrackInfoCallback {

    final Audio208534 owner;
    final AudioItem item;

    TrackMetadataCallback(Audio208534 owner, AudioItem item) {

        this.owner = owner; this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // 3: track info progress dialog, 2: track info dialog
        owner.removeDialog(3);
        owner.stopRefresh();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackInfo!=null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.invalidateOptionsMenu();
        owner.showDialog(2);
    }
}
