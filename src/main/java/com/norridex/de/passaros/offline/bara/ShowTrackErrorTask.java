/*
 * When run, removes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class ShowTrackErrorTask implements Runnable {
    final Audio208520 activity;

    ShowTrackErrorTask(Audio208520 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // wait dialog
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
