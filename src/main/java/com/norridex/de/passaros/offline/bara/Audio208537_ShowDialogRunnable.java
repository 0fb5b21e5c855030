/*
 * When run, it replaces dialog 3 with dialog 2 on Audio208537, stopping the refresh animation and
 * invalidating the menu. It fills the track fields from the item's title and description only.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208537_ShowDialogRunnable implements Runnable {

	  final Audio208537 audio;
	  final AudioItem item;
	  
	  Audio208537_ShowDialogRunnable(Audio208537 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void run()
	  {
	    audio.removeDialog(3);
	    audio.stopRefreshAnimation();
	    audio.invalidateOptionsMenu();
	    audio.trackInfoTitle = item.title;
	    // Artist, album, year and shoutcast become empty strings, which clears any earlier item's
	    // values.
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    // The scroll value is set back to 0 for the new item.
	    audio.trackInfoScrollY = 0;
	    audio.showingTrackInfo = true;
	    audio.showDialog(2);
	  }

}
