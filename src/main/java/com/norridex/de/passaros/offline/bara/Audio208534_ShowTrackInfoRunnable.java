/*
 * Fills the owner's track info fields from the AudioItem alone, clearing artist, album, year and
 * shoutcast, then replaces the progress dialog with the track info dialog.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208534_ShowTrackInfoRunnable implements Runnable {

    final Audio208534 owner;
    final AudioItem item;

    Audio208534_ShowTrackInfoRunnable(Audio208534 owner, AudioItem item) {
        this.owner = owner; this.item = item;
    }

    @Override
    public final void run() {
        // 3: track info progress dialog, 2: track info dialog
        owner.removeDialog(3);
        owner.stopRefresh();
        owner.invalidateOptionsMenu();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Resetting the scroll offset makes the dialog start at the top instead of where earlier
        // track info was scrolled.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
