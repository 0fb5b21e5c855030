/*
 * Hands an HtmlTask outcome for one item to Audio208518. A result goes to showTrackInfoPost with
 * the item, and an error may be recorded in lastHtml.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208518_TrackResultCallback implements HtmlTask.ItemCallback
{
  final Audio208518 owner;
  final AudioItem item;
  
  Audio208518_TrackResultCallback(Audio208518 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onResult(TrackResult tr)
  {
    owner.showTrackInfoPost(item, tr);
  }
  
  @Override
  public final void onError(String url, int error)
  {
    // The url argument is stored in lastHtml only for codes -3 and -1; other codes change nothing.
    switch (error)
    {
    case -3:
    case -1:
      owner.lastHtml = url;
      break;
    default:
      break;
    }
  }
}
