/*
 * Runnable that shows track info built only from an item on the owning Audio208509. Artist, album,
 * year and Shoutcast are left empty and the scroll position is reset to the top. It then refreshes
 * the options menu and replaces dialog 3 with dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208509_ShowDialogRunnable implements Runnable {
  final Audio208509 owner;
  final AudioItem item;

  Audio208509_ShowDialogRunnable(Audio208509 anOwner, AudioItem anItem) {
    owner = anOwner;
    item = anItem;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.hideRefreshAction();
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
