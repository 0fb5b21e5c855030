/*
 * Passes an HtmlTask outcome for one item to the Audio208510 screen: a result goes to
 * showTrackInfo, and error codes -3 and -1 store the returned html in lastErrorHtml while other
 * codes are dropped.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208510_TrackResultCallback implements HtmlTask.ItemCallback {

	final Audio208510 audio;
	final AudioItem item;

	Audio208510_TrackResultCallback( Audio208510 audio,
			AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult( final TrackResult trackInfo ) {
		audio.showTrackInfo( item, trackInfo );
	}

	@Override
	public final void onError( final String html, final int result ) {
		switch ( result ) {
		case -3:
		case -1:
			audio.lastErrorHtml = html;
			break;
		default:
			break;
		}
	}

}
