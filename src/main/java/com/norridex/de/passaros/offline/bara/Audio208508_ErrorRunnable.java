package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208508_ErrorRunnable implements Runnable {

    final Audio208508 activity;

    Audio208508_ErrorRunnable(Audio208508 audio208508) {
        activity = audio208508;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
