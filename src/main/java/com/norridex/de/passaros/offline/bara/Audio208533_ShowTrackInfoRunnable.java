/*
 * Shows track info using only the item: it removes dialog 3, hides the spinner, sets the title and
 * description from the item, blanks the other fields, resets the scroll offset and shows dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208533_ShowTrackInfoRunnable
    implements Runnable
{
    final Audio208533 owner;
    final AudioItem item;

    Audio208533_ShowTrackInfoRunnable(Audio208533 audio208533, AudioItem audioitem)
    {
        owner = audio208533;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
        owner.invalidateOptionsMenu();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
