/*
 * Runnable that removes the outer activity's dialog 3, then shows a long toast with the
 * unable_to_get_track_info string; no track field changes.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208516_ErrorRunnable
    implements Runnable
{

    final Audio208516 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio208516_ErrorRunnable(Audio208516 audio208516)
    {
        this$0 = audio208516;
    }
}
