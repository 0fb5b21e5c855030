/*
 * Replaces dialog 3 with dialog 2, first filling the owner's info fields from item and trackInfo
 * and resetting the scroll position to the top.
 */
package com.norridex.de.passaros.offline.bara;

final class AudioItemInfoListener implements TrackInfoCallback {
    final Audio208529 owner;
    final AudioItem item;

    AudioItemInfoListener(Audio208529 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoScrollY = 0;
        owner.infoTitle = item.title;

        // A null trackInfo blanks artist, album and year instead of leaving values from the
        // previously shown track.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // The menu is invalidated and showingTrackInfo set before the dialog opens.
        owner.invalidateOptionsMenu();
        owner.showingTrackInfo = true;
        owner.stopRefreshAnimation();
        owner.showDialog(2);
    }
}
