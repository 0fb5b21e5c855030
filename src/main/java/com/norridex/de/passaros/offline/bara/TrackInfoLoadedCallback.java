/*
 * Fills the owner's track info fields for one item when a TrackInfo lookup returns, then shows
 * dialog 2. The title and description come from the item, and the artist, album and year from the
 * TrackInfo.
 */
package com.norridex.de.passaros.offline.bara;

final class TrackInfoLoadedCallback
    implements com.norridex.de.passaros.offline.bara.TrackInfoCallback
{
    final Audio208533 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio208533 audio208533, AudioItem audioitem)
    {
        owner = audio208533;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blanked so values
        // from an earlier track do not remain.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = (trackinfo).artist;
            owner.trackInfoAlbum = (trackinfo).album;
            owner.trackInfoYear = (trackinfo).year;
        } else
        {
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
