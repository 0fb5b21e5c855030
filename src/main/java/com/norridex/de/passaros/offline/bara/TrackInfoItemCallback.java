package com.norridex.de.passaros.offline.bara;

/**
 * Relays the HtmlTask outcome for one item to the owning Audio208527.
 */
final class TrackInfoItemCallback implements HtmlTask.ItemCallback {

	final Audio208527 owner;
	final AudioItem item;

	TrackInfoItemCallback(final Audio208527 callerToUse, final AudioItem select) {
		owner = callerToUse;
		item = select;
	}

	/**
	 * Passes the result on to the owning activity for display.
	 * 
	 * @param trackInfo The fetched {@code TrackResult}.
	 */
	@Override
	public final void onResult(final TrackResult trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	/**
	 * Remembers the error text for the failure reasons -3 and -1.
	 * 
	 * @param errorString The error message from the handler.
	 * @param reason The handler's indicator of why the job failed.
	 */
	@Override
	public final void onError(final String errorString, final int reason) {
		// Any other reason leaves lastBadHtml unchanged.
		switch (reason) {
		case -3:
		case -1:
			owner.lastBadHtml = errorString;
			break;
		}
	}
	
}
