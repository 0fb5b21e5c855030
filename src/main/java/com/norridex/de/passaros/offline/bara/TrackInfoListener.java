/*
 * On a track info result, removes dialog 3 and fills the activity's track info fields from the
 * item and the result. It then resets the scroll position, flags track info as showing, refreshes
 * the options menu and opens dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio208531 activity;
    final AudioItem item;
    
    TrackInfoListener(Audio208531 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.invalidateOptionsMenu();
        activity.showDialog(2); 
    }

}
