/*
 * Runnable that closes dialog 3 on the activity and tells the user, in a long toast, that track
 * info could not be fetched.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208537_ErrorRunnable implements Runnable {

	  final Audio208537 audio;
	  
	  Audio208537_ErrorRunnable(Audio208537 audio) {
	    this.audio = audio;
	  }

	  @Override
	  public final void run()
	  {
	    audio.removeDialog(3);
	    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }

}
