/*
 * HtmlTask.ItemCallback tied to one item: onResult passes that item and the result to the owner's
 * showTrackInfo, and onError shows nothing to the user.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208528_TrackResultCallback implements HtmlTask.ItemCallback
{
    final Audio208528 owner;
    final AudioItem item;

    Audio208528_TrackResultCallback(Audio208528 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackInfo2)
    {
        // The item is fixed at construction, so one instance serves only one item.
        owner.showTrackInfo(item, trackInfo2);
    }

    /**
     * Only codes -3 and -1 store the HTML in owner.lastHtml. Every other code is ignored.
     */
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
