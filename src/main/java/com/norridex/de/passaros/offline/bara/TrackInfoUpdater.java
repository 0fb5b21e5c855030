/*
 * Shows track info for an item without any looked-up details: removes dialog 3, takes title and
 * description from the item and blanks the other fields. It resets scroll to 0, marks track info
 * as showing and opens dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class TrackInfoUpdater implements Runnable {

    final Audio208531 activity;
    final AudioItem item;
    
    TrackInfoUpdater(Audio208531 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.invalidateOptionsMenu();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2); 
    }

}
