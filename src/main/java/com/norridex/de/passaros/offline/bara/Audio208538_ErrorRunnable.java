/*
 * When run, it removes dialog 3 from Audio208538 and shows a long toast with
 * unable_to_get_track_info, with the activity serving as the toast's context.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208538_ErrorRunnable implements Runnable {

	Audio208538_ErrorRunnable(final Audio208538 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	private final Audio208538 activity;
}
