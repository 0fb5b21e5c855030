/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208533_TrackInfoErrorRunnable
    implements Runnable
{
    final Audio208533 owner;

    Audio208533_TrackInfoErrorRunnable(Audio208533 audio208533)
    {
        owner = audio208533;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
