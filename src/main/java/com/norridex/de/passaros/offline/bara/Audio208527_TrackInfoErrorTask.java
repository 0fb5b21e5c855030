/*
 * Runnable that, when run on the owning activity, dismisses dialog 3 and shows a long toast saying
 * that track info could not be fetched.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208527_TrackInfoErrorTask implements Runnable {
	
	private final Audio208527 owner;

	Audio208527_TrackInfoErrorTask(final Audio208527 callerToUse) {
		owner = callerToUse;
	}
	
	@Override
	public final void run() {
		// Remove loading dialog
		owner.removeDialog(3);
		// Notify user of the error
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
