package com.norridex.de.passaros.offline.bara;

/**
 * Shows the info dialog with only the item's title and description.
 */
final class ShowTrackInfoRunnable
    implements Runnable
{
    final Audio208533 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio208533 audio208533, AudioItem audioitem)
    {
        owner = audio208533;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // The other fields are cleared so values from a previously shown track do not linger.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
