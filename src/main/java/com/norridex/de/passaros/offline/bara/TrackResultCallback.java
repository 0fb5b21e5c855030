/*
 * Item callback that passes a track result to the activity's showTrackInfo and keeps the HTML from
 * some failures.
 */
package com.norridex.de.passaros.offline.bara;

final class TrackResultCallback implements HtmlTask.ItemCallback {
	final Audio208513 activity;
	final AudioItem item;

	TrackResultCallback(final Audio208513 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only error codes -1 and -3 store the HTML in lastBadHtml; any other code is ignored.
		switch (errorCode) {
			case -3:
			case -1: {
				activity.lastBadHtml = html;
				break;
			}
			default: {
				// No action required.
			}
		}
	}

}
