/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio208524 outer;

	ShowTrackInfoErrorRunnable(final Audio208524 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
