/*
 * Routes an HtmlTask's answer for one AudioItem to the Audio208512 screen: a TrackResult goes to
 * showTrackInfo together with the item, and a failure can only record the response text in
 * lastErrorHtml.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208512_TrackResultCallback implements HtmlTask.ItemCallback {
	final Audio208512 audio;
	final AudioItem item;
 	
	Audio208512_TrackResultCallback(final Audio208512 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
   		this.audio.showTrackInfo(this.item, result);	
	}

	@Override
	public final void onError(String response, int errorCode) {
	 	
   		// Only these error codes keep the response
   		switch (errorCode) {
   		 case -3:
    	 case -1:
   		 {
				audio.lastErrorHtml = response;
				break;
		 }
   		 default:
   			break;
   		}
	}
}
