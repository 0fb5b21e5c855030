/*
 * When run on Audio208536, it closes dialog 3, hides the refresh indicator and invalidates the
 * options menu before it sets the track info fields and opens dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

/**
 * Shows the track info dialog with only the title and description of the item.
 */
final class Audio208536_ShowDialogRunnable implements Runnable {

	final Audio208536 audio208536;
	final AudioItem item;
	
	Audio208536_ShowDialogRunnable(Audio208536 audio208536, AudioItem item) {
		this.audio208536 = audio208536;
		this.item = item;
	}

	@Override
	public final void run() {
		audio208536.removeDialog(3);
		audio208536.hideRefreshIndicator();
		audio208536.invalidateOptionsMenu();
		audio208536.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are cleared so that nothing from an earlier item
		// remains.
		audio208536.trackInfoArtist = "";
		audio208536.trackInfoAlbum = "";
		audio208536.trackInfoYear = "";
		audio208536.trackInfoShoutcast = "";
		audio208536.trackInfoDescription = item.description;
		// The scroll value starts again at 0 for every item.
		audio208536.trackInfoScrollY = 0;
		audio208536.showingTrackInfo = true;
		audio208536.showDialog(2);
	}
}
