/*
 * Passes an HtmlTask result for one AudioItem on to the owner's showTrackInfo. On error it stores
 * the returned HTML on the owner as lastBadHtml only for codes -3 and -1, and ignores every other
 * code.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208534_TrackInfoListener implements HtmlTask.ItemCallback {

    final Audio208534 owner;
    final AudioItem item;

    Audio208534_TrackInfoListener(Audio208534 owner, AudioItem item) {
        this.owner = owner; this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int retcode) {
        switch (retcode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
