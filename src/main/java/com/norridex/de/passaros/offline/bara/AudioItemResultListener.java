/*
 * Forwards one item's track lookup result to the activity for display. On an error of type -3 or
 * -1, it keeps the error value in the activity's lastBadHtml; other error types are ignored.
 */
package com.norridex.de.passaros.offline.bara;

final class AudioItemResultListener implements HtmlTask.ItemCallback {

    final Audio208531 activity;
    final AudioItem item;
    
    AudioItemResultListener(Audio208531 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String value, int type) {
        switch (type) {
            case -3:
            case -1:
                activity.lastBadHtml = value;
                break;
            default:
                break;
        }
    }
}
