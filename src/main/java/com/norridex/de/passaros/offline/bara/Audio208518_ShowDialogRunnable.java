/*
 * When run, it closes dialog 3, stops the refresh spinner and invalidates the options menu on
 * Audio208518, then opens dialog 2 with only the item's title and description.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208518_ShowDialogRunnable implements Runnable
{
  final Audio208518 owner;
  final AudioItem item;
  
  Audio208518_ShowDialogRunnable(Audio208518 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.stopRefreshSpinner();
    owner.invalidateOptionsMenu();
    owner.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are blanked so that no value from an earlier item remains.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // trackInfoScrollY restarts at 0 for each item shown.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
