/*
 * Shows the outcome of a track info request for one item on Audio208537. It closes dialog 3, stops
 * the refresh animation and sets the title and description from the item. Artist, album and year
 * come from trackInfo or are set to empty strings, and then dialog 2 opens.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208537_TrackInfoHandler implements TrackInfoCallback {

	  final Audio208537 audio;
	  final AudioItem item;

	  Audio208537_TrackInfoHandler(Audio208537 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo)
	  {
	    audio.removeDialog(3);
	    audio.stopRefreshAnimation();
	    audio.trackInfoTitle = item.title;
	    // A null trackInfo still leads to dialog 2, only with blank artist, album and year.
	    if (trackInfo != null) 
	    {
	      audio.trackInfoArtist = trackInfo.artist;
	      audio.trackInfoAlbum = trackInfo.album;
	      audio.trackInfoYear = trackInfo.year;
	    } else 
	    {
	      audio.trackInfoArtist = "";
	      audio.trackInfoAlbum = "";
	      audio.trackInfoYear = "";
	    }
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.trackInfoScrollY = 0;
	    audio.showingTrackInfo = true;
	    // This is called after showingTrackInfo is true, so a menu rebuild that reads the flag
	    // sees it.
	    audio.invalidateOptionsMenu();
	    audio.showDialog(2);
	  }

}
