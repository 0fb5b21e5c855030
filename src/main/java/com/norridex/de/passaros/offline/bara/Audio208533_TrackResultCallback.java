/*
 * Relays a track lookup for one item. A result goes with the item to owner.showTrackInfo. An error
 * with code -3 or -1 stores its text in owner.lastHtml, and other codes are ignored.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208533_TrackResultCallback
    implements com.norridex.de.passaros.offline.bara.HtmlTask.ItemCallback
{

    final Audio208533 owner;
    final AudioItem item;

    Audio208533_TrackResultCallback(Audio208533 audio208533, AudioItem audioitem)
    {
        owner = audio208533;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
            case -3:
            case -1:
                owner.lastHtml = s;
                break;
            default:
                break;
        }
    }
}
