/*
 * When run, it removes dialog 3 from Audio208536 and shows a long toast with the
 * unable_to_get_track_info string, using Audio208536 as the toast's context.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208536_ErrorRunnable implements Runnable {

	final Audio208536 audio208536;

	Audio208536_ErrorRunnable(Audio208536 audio208536) {
		this.audio208536 = audio208536;
	}

	@Override
	public final void run() {
		audio208536.removeDialog(3);
		Toast.makeText(audio208536, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
