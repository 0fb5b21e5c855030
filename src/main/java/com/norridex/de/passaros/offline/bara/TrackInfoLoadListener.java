/*
 * Callback that fills the activity's track info fields from a loaded result and the stored item,
 * then shows dialog 2. It first removes dialog 3 and stops the refresh animation. The shoutcast
 * field is always cleared, and the scroll position is reset to 0.
 */
package com.norridex.de.passaros.offline.bara;

final class TrackInfoLoadListener implements TrackInfoCallback {

  final Audio208507 audio;
  final AudioItem item;

  TrackInfoLoadListener(final Audio208507 audio, final AudioItem audioItem) {
    super();

    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    this.audio.stopRefreshAnimation();

    this.audio.trackInfoTitle = this.item.title;
    // A null result is accepted: artist, album and year become empty strings, so this path never
    // leaves null in those three fields.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    this.audio.trackInfoScrollY = 0;
    // showingTrackInfo is set before invalidateOptionsMenu, so a menu rebuilt from that call
    // already sees it as true.
    this.audio.showingTrackInfo = true;
    this.audio.invalidateOptionsMenu();

    this.audio.showDialog(2);
  }
} // class TrackInfoLoadListener
