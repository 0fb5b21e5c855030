/*
 * Closes the owner's track info progress dialog and shows the unable_to_get_track_info message as
 * a long toast.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208534_TrackInfoErrorRunnable implements Runnable {

    final Audio208534 owner;

    Audio208534_TrackInfoErrorRunnable(Audio208534 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // 3: track info progress dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
