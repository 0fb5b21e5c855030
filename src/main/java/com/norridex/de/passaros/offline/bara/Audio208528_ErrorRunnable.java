/*
 * Runnable that removes the owner's dialog 3, then shows a long toast with the
 * unable_to_get_track_info string, leaving track fields unchanged.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208528_ErrorRunnable implements Runnable
{
    final Audio208528 owner;

    Audio208528_ErrorRunnable(Audio208528 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
