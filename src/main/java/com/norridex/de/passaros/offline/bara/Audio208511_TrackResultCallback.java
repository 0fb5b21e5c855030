/*
 * Pairs one AudioItem with an HTML fetch: a result goes with that item to showTrackInfo, and
 * errors are filtered by status.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208511_TrackResultCallback implements HtmlTask.ItemCallback {
    final Audio208511 audio;
    final AudioItem item;
    
    Audio208511_TrackResultCallback(Audio208511 outer, AudioItem itemP) {
        audio = outer;
        item = itemP;
    }

    @Override
    public final void onResult(final TrackResult trackInfo) {
        // The stored item, not the result, decides which track the info is shown for.
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 record the HTML. Any other status is ignored.
        switch (status) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
            break;
        }
    }
}
