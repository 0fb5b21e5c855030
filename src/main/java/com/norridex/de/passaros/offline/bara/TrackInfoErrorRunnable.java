/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

  final Audio208507 audio;

  TrackInfoErrorRunnable(final Audio208507 audio) {
    super();

    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
} // class TrackInfoErrorRunnable
