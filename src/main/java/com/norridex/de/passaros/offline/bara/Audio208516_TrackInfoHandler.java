/*
 * TrackInfoCallback that swaps dialog 3 for dialog 2 for one item and fills the outer activity's
 * fields first. Title and description come from the item, and artist, album and year come from the
 * TrackInfo, or are blanked when it is null.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208516_TrackInfoHandler
    implements TrackInfoCallback
{

    final Audio208516 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        this$0.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared here, whatever trackinfo holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Called after showingTrackInfo is set, unlike the show-dialog runnable, which invalidates
        // the menu before setting any field.
        this$0.invalidateOptionsMenu();
        this$0.showDialog(2);
    }

    Audio208516_TrackInfoHandler(Audio208516 audio208516, AudioItem audioitem)
    {
        this$0 = audio208516;
        item = audioitem;
    }
}
