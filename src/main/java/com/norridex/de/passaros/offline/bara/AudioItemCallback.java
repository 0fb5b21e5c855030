/*
 * Forwards a TrackResult for item to owner.showTrackInfo; on error codes -3 or -1 it keeps the
 * rejected HTML in owner.lastBadHtml, and any other code is ignored.
 */
package com.norridex.de.passaros.offline.bara;

final class AudioItemCallback implements HtmlTask.ItemCallback {
    final Audio208529 owner;
    final AudioItem item;

    AudioItemCallback(Audio208529 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int error) {
        switch (error) {
            case -3:
            case -1:
                owner.lastBadHtml = badHtml;
                break;
            default:
                break;
        }
    }
}
