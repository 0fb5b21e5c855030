/*
 * Closes dialog 3 and stops the spinner on Audio208518, fills its track info fields from the item
 * and the TrackInfo, then opens dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208518_TrackInfoHandler implements TrackInfoCallback
{
  final Audio208518 owner;
  final AudioItem item;
  
  Audio208518_TrackInfoHandler(Audio208518 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo ti)
  {
    owner.removeDialog(3);
    owner.stopRefreshSpinner();
    owner.trackInfoTitle = item.title;
    // With no info, artist, album and year become empty strings, so none of an earlier item's
    // values remain.
    if (ti != null)
    {
      owner.trackInfoArtist = ti.artist;
      owner.trackInfoAlbum = ti.album;
      owner.trackInfoYear = ti.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // The menu is invalidated only after showingTrackInfo is true, so a rebuild that reads the
    // flag sees the new value.
    owner.invalidateOptionsMenu();
    owner.showDialog(2);
  }
}
