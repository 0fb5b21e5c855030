/*
 * Callback that receives a TrackInfo lookup result for one AudioItem. It closes dialog 3, takes
 * the title and description from the item and the artist, album and year from the result, and then
 * opens dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208510_TrackInfoHandler implements TrackInfoCallback {

	final Audio208510 audio;
	final AudioItem item;

	Audio208510_TrackInfoHandler( Audio208510 audio,
			AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( final TrackInfo info ) {
		audio.removeDialog( 3 );
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result means no lookup data, so the three metadata fields fall back to empty
		// strings.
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
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistAdapter();
		audio.showingTrackInfo = true;
		// Here resetTrackInfoFields runs after the assignments and just before the dialog opens.
		audio.resetTrackInfoFields();
		audio.showDialog( 2 );
	}

}
