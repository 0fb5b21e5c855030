/*
 * Returns an HtmlTask outcome for one item to Audio208537. A result goes to showTrackInfo with the
 * item, and an error can set lastBadHtml.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208537_TrackResultCallback implements HtmlTask.ItemCallback {

	  final Audio208537 audio;
	  final AudioItem item;

	  Audio208537_TrackResultCallback(Audio208537 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void onResult(TrackResult trackResult) 
	  {
		audio.showTrackInfo(item, trackResult);
	  }

	  @Override
	  public final void onError(String bad, int prevLen)
	  {
		// Only codes -1 and -3 keep the text.
		switch (prevLen)
		{
	      // Any other code falls out of the switch with no effect and leaves lastBadHtml as it
	      // was.
	      case -1:
	      case -3:
	      {
	    	audio.lastBadHtml = bad;
	        break;
	      }
		}
	  }

}
