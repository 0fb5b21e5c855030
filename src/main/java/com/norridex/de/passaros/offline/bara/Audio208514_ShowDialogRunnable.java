/*
 * Runnable that opens dialog 2 for one item with only its title and description, blanking artist,
 * album, year and shoutcast.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208514_ShowDialogRunnable implements Runnable {
	final Audio208514 audio;
	final AudioItem item;

	Audio208514_ShowDialogRunnable(Audio208514 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackViews();
		// Called before the fields are filled, whereas the track-info handler calls it after
		// updateTrackInfoViews.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
