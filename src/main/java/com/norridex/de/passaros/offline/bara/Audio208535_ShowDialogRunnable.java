/*
 * When run, it closes dialog 3, hides the refresh action and invalidates the options menu on
 * Audio208535. It then opens dialog 2 for one item, with only the title and description filled and
 * the other fields blanked.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208535_ShowDialogRunnable implements Runnable {
    final Audio208535 activity;
    final AudioItem item;

    Audio208535_ShowDialogRunnable(final Audio208535 activity, final AudioItem item) {
        this.activity = activity;
		this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshAction();
        this.activity.invalidateOptionsMenu();
        this.activity.trackInfoTitle = this.item.title;
        // This path has no track details, so artist, album, year and shoutcast are cleared instead
        // of keeping an earlier item's values.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // trackInfoScrollY goes back to 0 for each item shown.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
