/*
 * Passes an HtmlTask lookup for one item back to the owning Audio208509. A result goes to
 * showTrackInfo with the item, and for codes -3 and -1 the message is kept in lastBadHtml.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208509_TrackResultCallback implements HtmlTask.ItemCallback {
  final Audio208509 owner;
  final AudioItem item;

  Audio208509_TrackResultCallback(Audio208509 anOwner, AudioItem anAudioItem) {
    owner = anOwner;
    item = anAudioItem;
  }
  
  @Override
  public final void onResult(TrackResult result) {
    owner.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String msg, int resultCode) {
    switch (resultCode) {
    case -3:
    case -1:
      owner.lastBadHtml = msg;
      break;
    default:
      break;
    }
}
}
