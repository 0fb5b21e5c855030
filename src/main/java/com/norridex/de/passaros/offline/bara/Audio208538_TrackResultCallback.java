/*
 * Sends an HtmlTask outcome for one item to Audio208538. A result goes to showTrackInfo with the
 * item, and an error may be kept in mLastBadHtml.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208538_TrackResultCallback implements HtmlTask.ItemCallback {

	Audio208538_TrackResultCallback(final Audio208538 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 store html; other codes leave mLastBadHtml unchanged.
		switch (errorCode) {
		case -3:
		case -1:
			activity.mLastBadHtml = html;
			break;
		default:
			break;
		}
	}

	private final Audio208538 activity;
	private final AudioItem item;
}
