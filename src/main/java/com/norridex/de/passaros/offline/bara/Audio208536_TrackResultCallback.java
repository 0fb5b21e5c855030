/*
 * Carries an HtmlTask outcome for one item back to Audio208536. onResult hands the item and
 * trackResult to showTrackInfo, and onError may store the html.
 */
package com.norridex.de.passaros.offline.bara;

// -----------------------------------------------------------------------
// ItemCallback Behaviour
// -----------------------------------------------------------------------
final class Audio208536_TrackResultCallback implements HtmlTask.ItemCallback {

	final Audio208536 audio208536;
	final AudioItem item;

	Audio208536_TrackResultCallback(Audio208536 audio208536, AudioItem item) {
		super();
		this.audio208536 = audio208536;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onResult(TrackResult trackResult) {
		// The item captured at construction is passed along with the lookup's result.
		audio208536.showTrackInfo(item, trackResult);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onError(String html, int warningCode) {
		// Codes -3 and -1 overwrite lastBadHtml and all other codes are ignored, so the field
		// keeps the text of the latest failure with either of those codes.
		switch (warningCode) {
			case -3:
			case -1:
				// Keep the HTML that is giving problems
				audio208536.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
