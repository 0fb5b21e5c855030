/*
 * When run, it shows dialog 2 on Audio208532 for one item with just its title and description,
 * after closing dialog 3, hiding the refresh item and invalidating the options menu.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208532_ShowDialogRunnable implements Runnable {
  final Audio208532 outer;
  final AudioItem item;
  Audio208532_ShowDialogRunnable(Audio208532 parent, AudioItem audioItem) {
  outer = parent;
  item = audioItem;
  }
  @Override
  public final void run() {
outer.removeDialog(3);
outer.hideRefreshItem();
outer.invalidateOptionsMenu();

                outer.trackInfoTitle = item.title;
                // Artist, album, year and shoutcast are set to empty strings so that values from
                // an earlier item do not show.
                outer.trackInfoArtist = "";
								outer.trackInfoAlbum = "";
								outer.trackInfoYear = "";


      

      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;

      // The scroll value starts again at 0 for the new item.
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);					
  }
}
