/*
 * Routes an item lookup back to Audio208524. A result goes to showTrackInfo with the item; an
 * error keeps the HTML only for codes -1 and -3.
 */
package com.norridex.de.passaros.offline.bara;

import com.norridex.de.passaros.offline.bara.HtmlTask.ItemCallback;

final class AudioItemLoadCallback implements ItemCallback {
	final Audio208524 outer;
	final AudioItem item;

	AudioItemLoadCallback(final Audio208524 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, final int errResCode) {
		switch (errResCode) {
			// Remember the returned HTML for these error codes
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
			// For any other code the HTML is dropped and lastBadHtml keeps its earlier value.
			default:
				break;
		}
	}
};
