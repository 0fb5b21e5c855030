/*
 * Passes the outcome of an HtmlTask lookup for one item back to Audio208514. A result goes to the
 * static showTrackInfo, and an error may only record the text.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208514_TrackResultCallback implements HtmlTask.ItemCallback {
	final Audio208514 audio;
	final AudioItem item;

	Audio208514_TrackResultCallback(Audio208514 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult info) {
		Audio208514.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -1 and -3 store the text in lastBadHtml; any other code leaves the earlier
		// value in place.
		switch (code) {
		case -1:
		case -3:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
