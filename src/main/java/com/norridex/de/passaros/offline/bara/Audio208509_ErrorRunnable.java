/*
 * Runnable that dismisses dialog 3 on the owning Audio208509 and shows a long toast saying track
 * info could not be fetched.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208509_ErrorRunnable implements Runnable {
  final Audio208509 owner;

  Audio208509_ErrorRunnable(Audio208509 anOwner) {
    owner = anOwner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
