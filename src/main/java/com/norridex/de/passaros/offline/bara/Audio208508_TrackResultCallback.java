package com.norridex.de.passaros.offline.bara;

final class Audio208508_TrackResultCallback implements HtmlTask.ItemCallback {

    final Audio208508 activity;

    final AudioItem item;

    Audio208508_TrackResultCallback(Audio208508 audio208508, AudioItem audioitem) {
        activity = audio208508;
        item = audioitem;
    }


    @Override
    public final void onResult(TrackResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 keep the error page; all other codes are ignored.
        switch (code) {
            case -1:
            case -3:
                activity.lastErrorHtml = html;
                break;
        }
    }
}
