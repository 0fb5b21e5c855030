/*
 * Handles a track info answer for one item on Audio208532. It closes dialog 3, hides the refresh
 * item and copies the item's title and description, plus any artist, album and year from
 * trackInfo. It then resets trackInfoScrollY and opens dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208532_TrackInfoHandler implements TrackInfoCallback {
  final Audio208532 outer;
  final AudioItem item;
  Audio208532_TrackInfoHandler(Audio208532 parent, AudioItem audioItem) {
              outer = parent;
              item = audioItem;
  }
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

      outer.removeDialog(3);
  
      outer.hideRefreshItem();

                outer.trackInfoTitle = item.title;

      // When trackInfo is null the dialog still opens, with empty artist, album and year.
      if (trackInfo != null) {
                  outer.trackInfoArtist = trackInfo.artist;
                  outer.trackInfoAlbum = trackInfo.album;
                  outer.trackInfoYear = trackInfo.year;


      } else {
                outer.trackInfoArtist = "";
								outer.trackInfoAlbum = "";
								outer.trackInfoYear = "";
      }

      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;

      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      // Invalidating the menu after showingTrackInfo is true lets a rebuild that reads the flag
      // see the new value.
      outer.invalidateOptionsMenu();
      outer.showDialog(2);					
        }
}
