/*
 * Runnable that replaces the owner's dialog 3 with dialog 2 for one item, without any looked-up
 * track data.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208528_ShowDialogRunnable implements Runnable
{
    final Audio208528 owner;
    final AudioItem item;

    Audio208528_ShowDialogRunnable(Audio208528 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    /**
     * This shows the item's title and description, with artist, album, year and shoutcast left
     * empty.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.invalidateOptionsMenu();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after the fields are set and before showingTrackInfo and showDialog(2), the same
        // place where the track-info handler calls it.
        owner.refreshPlaylistAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
