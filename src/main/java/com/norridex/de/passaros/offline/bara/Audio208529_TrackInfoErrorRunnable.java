/*
 * Closes dialog 3 on the owning Audio208529 and shows a long toast saying track info could not be
 * fetched.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208529_TrackInfoErrorRunnable implements Runnable {
    final Audio208529 owner;

    Audio208529_TrackInfoErrorRunnable(Audio208529 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
