/*
 * Applies a finished track lookup for one item to Audio208528. It closes dialog 3, stops the
 * refresh animation and stores the title, description and the result's artist, album and year in
 * the owner's fields. It then refreshes the playlist adapter and opens dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208528_TrackInfoHandler implements TrackInfoCallback
{
    final Audio208528 owner;
    final AudioItem item;

    Audio208528_TrackInfoHandler(Audio208528 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year to empty strings instead of keeping
        // earlier values.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The playlist adapter is refreshed here, and trackInfoScrollY is not reset, so the owner
        // keeps whatever scroll value it already had.
        owner.refreshPlaylistAdapter();
        owner.showingTrackInfo = true;
        owner.invalidateOptionsMenu();
        owner.showDialog(2);
    }
}
