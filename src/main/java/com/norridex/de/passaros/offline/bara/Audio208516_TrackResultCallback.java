/*
 * Passes an HtmlTask lookup for one item back to the Audio208516 held in this$0. onResult hands
 * the item and the result to its showTrackInfo, and onError keeps the text only for two codes.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208516_TrackResultCallback
    implements com.norridex.de.passaros.offline.bara.HtmlTask.ItemCallback
    {

        final Audio208516 this$0;
        final AudioItem item;

        @Override
        public final void onResult(com.norridex.de.passaros.offline.bara.TrackResult trackresult)
        {
            this$0.showTrackInfo(item, trackresult);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Codes -3 and -1 overwrite lastBadHtml with s, so it holds the text of the latest
            // failure with one of those codes; every other code leaves it unchanged.
            switch (i)
            {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
            default:
                break;
            }
        }

        Audio208516_TrackResultCallback(Audio208516 audio208516, AudioItem audioitem)
        {
            this$0 = audio208516;
            item = audioitem;
        }
}
