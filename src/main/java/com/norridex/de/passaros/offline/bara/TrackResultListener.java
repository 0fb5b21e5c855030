/*
 * Passes an HTML task's outcome to the activity. A result goes to showTrackInfo together with the
 * stored item, and an error can only record its message.
 */
package com.norridex.de.passaros.offline.bara;

final class TrackResultListener implements HtmlTask.ItemCallback {

  final Audio208507 audio;
  final AudioItem item;

  TrackResultListener(final Audio208507 audio, final AudioItem audioItem) {
    super();

    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(final TrackResult trackInfo) {
    this.audio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(final String message, final int status) {
    // Case -3 has no break and falls through into -1, so both statuses store the message in
    // lastBadHtml. Any other status leaves everything unchanged.
    switch (status) {
      case -3: {}
      case -1: {
        this.audio.lastBadHtml = message;
      }

      default: {}
    } // switch (status)
  }
} // class TrackResultListener
