/*
 * Removes the Audio208512 screen's dialog 3, then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208512_ErrorRunnable implements Runnable {
	final Audio208512 audio;
	
	Audio208512_ErrorRunnable(final Audio208512 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
