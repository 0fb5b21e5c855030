/*
 * Receives a track's tags from a lookup and copies them, with the stored item's title and
 * description, into the Audio208511 track info fields, then shows dialog 2 with them.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208511_TrackInfoHandler implements TrackInfoCallback {
    final Audio208511 audio;
    final AudioItem item;
    
    Audio208511_TrackInfoHandler(Audio208511 outer, AudioItem itemP) {
        audio = outer;
        item = itemP;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog (id 3) is removed before the info dialog (id 2) is shown.
        audio.removeDialog(3);
        audio.hideRefreshing();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping an earlier track's
        // values.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each new info dialog starts scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.invalidateOptionsMenu();
        audio.showDialog(2);
    }
}
