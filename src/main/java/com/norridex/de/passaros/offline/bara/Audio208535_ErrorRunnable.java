/*
 * Runnable that reports track info as unavailable with a long toast on the activity. It sets no
 * track fields and opens no other dialog.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208535_ErrorRunnable implements Runnable {
    final Audio208535 activity;

    Audio208535_ErrorRunnable(final Audio208535 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
    	// Removes dialog 3 before showing the failure toast.
    	this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
