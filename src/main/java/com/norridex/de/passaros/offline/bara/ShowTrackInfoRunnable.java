package com.norridex.de.passaros.offline.bara;

/**
 * Same flow as TrackInfoLoadListener without metadata, so artist, album and year are always blank.
 * Here invalidateOptionsMenu runs before showingTrackInfo is set.
 */
final class ShowTrackInfoRunnable implements Runnable {

  final Audio208507 audio;
  final AudioItem item;

  ShowTrackInfoRunnable(final Audio208507 audio, final AudioItem audioItem) {
    super();

    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.stopRefreshAnimation();
    this.audio.invalidateOptionsMenu();

    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;

    this.audio.showDialog(2);
  }
} // class ShowTrackInfoRunnable
