/*
 * Runnable that closes the outer activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class Audio208532_ErrorRunnable implements Runnable {
  final Audio208532 outer;
  Audio208532_ErrorRunnable(Audio208532 parent) {
  outer = parent;
  }
  @Override
  public final void run() {
outer.removeDialog(3);
Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
