/*
 * Carries a track lookup's outcome back to the activity for one item. A result goes to
 * showTrackInfo with the item captured at construction, and an error only records its message.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208535_TrackResultCallback implements HtmlTask.ItemCallback {
    final Audio208535 activity;
    final AudioItem item;

    Audio208535_TrackResultCallback(final Audio208535 activity, final AudioItem item) {
        this.activity = activity;
		this.item = item;
    }
    
    @Override
    public final void onError(final String message, final int statusCode) {
        // Only status codes -3 and -1 keep the message in lastBadHtml. All other errors are
        // ignored.
        switch (statusCode) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = message;
                break;
            }
            default: {}
        }
    }
    
    @Override
    public final void onResult(final TrackResult trackInfo2) {
        // The item comes from the constructor, not from the result, so the dialog is built for the
        // item the lookup was started for.
        this.activity.showTrackInfo(this.item, trackInfo2);
    }
}
