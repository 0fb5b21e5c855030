/*
 * Runnable that closes dialog 3 on the given Audio208510 context and shows a long toast saying
 * track info could not be fetched.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208510_ErrorRunnable implements Runnable {

	final Audio208510 audio;

	Audio208510_ErrorRunnable( Audio208510 audio ) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
