package com.norridex.de.passaros.offline.bara;

final class Audio208508_ShowDialogRunnable implements Runnable {

    final Audio208508 activity;

    final AudioItem item;

    Audio208508_ShowDialogRunnable(Audio208508 audio208508, AudioItem audioitem) {
        activity = audio208508;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        // The view refreshes here before showingTrackInfo is set, unlike the callback that
        // received track info.
        activity.refreshPlaylistView();
        activity.trackInfoTitle = item.title;
        // Nothing was fetched, so only the item's own title and description are shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.expandPlaylist();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
