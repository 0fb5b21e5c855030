/*
 * Takes the result of a track info request for one item and shows it through Audio208535. Dialog 3
 * is closed and the refresh action hidden. The title and description come from the item, and
 * artist, album and year from trackInfo when it is present; then dialog 2 opens.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208535_TrackInfoHandler implements TrackInfoCallback {
    final Audio208535 activity;
    final AudioItem item;

    Audio208535_TrackInfoHandler(final Audio208535 activity, final AudioItem item) {
    	this.activity = activity;
		this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshAction();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so a previous track's values are not
        // left in them.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is cleared on both paths, whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The menu is invalidated after showingTrackInfo becomes true, so a rebuild that reads the
        // flag sees it set.
        this.activity.invalidateOptionsMenu();
        this.activity.showDialog(2);
    }
}
