/*
 * Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	final Audio208513 activity;

	ShowTrackInfoErrorTask(final Audio208513 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
