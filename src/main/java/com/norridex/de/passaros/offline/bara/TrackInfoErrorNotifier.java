/*
 * Removes dialog 3 on the activity and shows a long toast saying track info could not be fetched.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {

    final Audio208531 activity;
    
    TrackInfoErrorNotifier(Audio208531 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
