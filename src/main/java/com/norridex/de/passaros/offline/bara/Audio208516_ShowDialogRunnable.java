/*
 * Runnable that replaces dialog 3 with dialog 2 for one item, showing only its title and
 * description and clearing the looked-up fields.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208516_ShowDialogRunnable
    implements Runnable
{

    final Audio208516 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        this$0.invalidateOptionsMenu();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Zeroed like the text fields, so nothing from an earlier item carries over.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio208516_ShowDialogRunnable(Audio208516 audio208516, AudioItem audioitem)
    {
        this$0 = audio208516;
        item = audioitem;
    }
}
