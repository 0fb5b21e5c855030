/*
 * Routes an HtmlTask outcome for one item to Audio208532. A result is passed with the item to
 * showTrackInfo, and an error's text is kept only for two codes.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208532_TrackResultCallback implements HtmlTask.ItemCallback {
  final Audio208532 outer;
  final AudioItem item;
  Audio208532_TrackResultCallback(Audio208532 parent, AudioItem audioitem) {
    outer = parent;
    item = audioitem;
  }

      @Override
      public final void onResult(TrackResult track) {
         // The item captured at construction travels with the result, so the owner receives both
         // together.
         outer.showTrackInfo(item, track);
        }
        
        @Override
        public final void onError(String error, int code) {
                  // Each failure with code -3 or -1 replaces lastBadHtml, so the field holds the
                  // most recent such text; other codes leave it untouched.
                  switch (code) {
                  // Only these two codes keep the error text
                  case -3:
                  case -1:
                                outer.lastBadHtml = error;
                  break;
          default:
                  break;
                  }
      }
}
