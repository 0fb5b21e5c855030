/*
 * Fills the Audio208512 screen's track-info fields when a lookup for one item finishes. The item
 * supplies title and description, and the TrackInfo supplies artist, album and year, or empty
 * strings when it is null. Dialog 3 and the refresh button go first, then the menu is rebuilt and
 * dialog 2 opens with the scroll at the top.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208512_TrackInfoHandler implements TrackInfoCallback {
	final Audio208512 audio;
	final AudioItem item;
	
	Audio208512_TrackInfoHandler(final Audio208512 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
   		audio.removeDialog(3);
   		audio.hideRefreshButton();
   		audio.trackInfoTitle = this.item.title;
   		if ( info != null ) {
   			audio.trackInfoArtist = info.artist;
   			audio.trackInfoAlbum = info.album;
   			audio.trackInfoYear = info.year;
   		} else {
   			audio.trackInfoArtist = "";
   	   		audio.trackInfoAlbum = "";
   	   		audio.trackInfoYear = "";
   		}
		audio.trackInfoShoutcast = "";
   		audio.trackInfoDescription = this.item.description;
   		audio.trackInfoScrollY = 0;
   		audio.showingTrackInfo = true;
   		audio.invalidateOptionsMenu();
   		audio.showDialog(2);
	}
}
