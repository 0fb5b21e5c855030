/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio208523 owner;

	TrackInfoErrorTask(Audio208523 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}
