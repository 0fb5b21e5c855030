/*
 * Shows dialog 2 for item using only its title and description after closing dialog 3, resetting
 * the scroll position and stopping the refresh animation.
 */
package com.norridex.de.passaros.offline.bara;

final class AudioItemShowRunnable implements Runnable {
    final Audio208529 owner;
    final AudioItem item;
    AudioItemShowRunnable(Audio208529 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
       owner.removeDialog(3);
       owner.infoScrollY = 0;
       owner.stopRefreshAnimation();
       owner.infoTitle = item.title;
       // Blanking these fields keeps an earlier track's artist, album, year and shoutcast values
       // out of the dialog.
       owner.infoArtist = "";
       owner.infoAlbum = "";
       owner.infoYear = "";
       owner.infoShoutcast = "";
       owner.infoDescription = item.description;
       owner.invalidateOptionsMenu();
       owner.showingTrackInfo = true;
       owner.showDialog(2);
    }
}
