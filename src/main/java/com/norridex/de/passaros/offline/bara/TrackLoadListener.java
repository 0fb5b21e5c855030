/*
 * Callback for an HtmlTask item request. A result goes with the item to the activity's
 * showStreamInfo; on statuses -3 and -1 the HTML is kept in lastBadHtml, and other statuses are
 * ignored.
 */
package com.norridex.de.passaros.offline.bara;

final class TrackLoadListener implements HtmlTask.ItemCallback {
    final Audio208520 activity;
    final AudioItem item;

    TrackLoadListener(Audio208520 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult trackInfo2) {
        activity.showStreamInfo(item, trackInfo2);
    }

    @Override
    public final void onError(final String html, final int status) {
        switch (status) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
        }
    }
}
