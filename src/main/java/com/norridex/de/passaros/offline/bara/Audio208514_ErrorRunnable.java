/*
 * Runnable that removes the owner's dialog 3, then shows a long toast with the
 * unable_to_get_track_info string, leaving the track fields unchanged.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208514_ErrorRunnable implements Runnable {
	final Audio208514 audio;

	Audio208514_ErrorRunnable(Audio208514 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Closes dialog 3.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
