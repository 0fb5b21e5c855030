/*
 * Shows the track info dialog (id 2) for an item using only its title and description, after
 * closing the progress dialog (id 3).
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208511_ShowDialogRunnable implements Runnable {
    final Audio208511 audio;
    final AudioItem item;
    
    Audio208511_ShowDialogRunnable(Audio208511 outer, AudioItem itemP) {
        audio = outer;
        item = itemP;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideRefreshing();
        audio.invalidateOptionsMenu();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that values from an earlier track do
        // not show.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
