package com.norridex.de.passaros.offline.bara;

/**
 * Opens the track info dialog from the item alone, with every looked-up field blank.
 */
final class ShowTrackDetailsTask implements Runnable {
    final Audio208520 activity;
    final AudioItem item;

    ShowTrackDetailsTask(Audio208520 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // wait dialog
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.invalidateOptionsMenu();

        // Fields are reset before the dialog opens so nothing from an earlier track shows.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;

        // track info dialog
        activity.showDialog(2);
    }
}
