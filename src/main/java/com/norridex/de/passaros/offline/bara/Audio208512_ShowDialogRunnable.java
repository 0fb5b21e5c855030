/*
 * Shows title-only track info for one item: it removes dialog 3 and the refresh button, rebuilds
 * the menu, fills the screen's track-info fields from the item's title and description, blanks the
 * rest, resets the scroll and opens dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208512_ShowDialogRunnable implements Runnable {
	final Audio208512 audio;
	final AudioItem item;
	
	Audio208512_ShowDialogRunnable(final Audio208512 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshButton();
   		audio.invalidateOptionsMenu();
   		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
   		audio.trackInfoAlbum = "";
   		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
   		audio.trackInfoDescription = this.item.description;
   		audio.trackInfoScrollY = 0;
   		audio.showingTrackInfo = true;
   		audio.showDialog(2);
	}
}
