package com.norridex.de.passaros.offline.bara;

final class Audio208508_TrackInfoHandler implements TrackInfoCallback {

    final Audio208508 activity;

    final AudioItem item;

    Audio208508_TrackInfoHandler(Audio208508 audio208508, AudioItem audioitem) {
        activity = audio208508;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        // With no info, the fields are cleared so the dialog shows no values left from an earlier
        // track.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.expandPlaylist();
        // The flag is set before refreshPlaylistView so the refreshed view already reflects it.
        activity.showingTrackInfo = true;
        activity.refreshPlaylistView();
        activity.showDialog(2);
    }
}
