/*
 * Closes the progress dialog (id 3) wherever it is run, then reports in a long toast that track
 * info could not be fetched.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208511_ErrorRunnable implements Runnable {
    final Audio208511 audio;
    
    Audio208511_ErrorRunnable(Audio208511 outer) {
        audio = outer;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();            
    }
}
