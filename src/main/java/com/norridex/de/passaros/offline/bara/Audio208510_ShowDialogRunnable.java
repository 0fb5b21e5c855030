/*
 * Runnable that closes dialog 3, fills the track-info fields of Audio208510 from one AudioItem,
 * and then opens dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208510_ShowDialogRunnable implements Runnable {

	final Audio208510 audio;
	final AudioItem item;

	Audio208510_ShowDialogRunnable( Audio208510 audio,
			AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog( 3 );
		audio.clearTrackInfo();
		// Here resetTrackInfoFields runs before the fields are assigned, whereas the callback
		// handler calls it afterwards.
		audio.resetTrackInfoFields();
		audio.trackInfoTitle = item.title;
		// No looked-up metadata exists on this path, so artist, album, year and Shoutcast are
		// blanked.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistAdapter();
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}

}
