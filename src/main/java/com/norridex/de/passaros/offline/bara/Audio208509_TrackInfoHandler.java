/*
 * Callback that displays fetched track info for an item on the owning Audio208509. Title and
 * description come from the item, and artist, album and year come from the info, blank when it is
 * null. Shoutcast stays empty and the scroll is reset. It then flags track info as showing,
 * refreshes the menu and swaps dialog 3 for dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208509_TrackInfoHandler implements TrackInfoCallback {
  final Audio208509 owner;
  final AudioItem item;

  Audio208509_TrackInfoHandler(Audio208509 anOwner, AudioItem anItem) {
    owner = anOwner;
    item = anItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    owner.hideRefreshAction();
    owner.trackInfoTitle = item.title;
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.invalidateOptionsMenu();
    owner.showDialog(2);
  }
}
