/*
 * Completes a track info lookup for one item on Audio208536. Dialog 3 is removed and the refresh
 * indicator hidden. The title and description come from the item, and artist, album and year from
 * ti when it is present. The scroll value then resets, the menu is invalidated and dialog 2 opens.
 */
package com.norridex.de.passaros.offline.bara;

// -----------------------------------------------------------------------
// TrackInfoCallback Behaviour
// -----------------------------------------------------------------------
final class Audio208536_TrackInfoHandler implements TrackInfoCallback {

	final Audio208536 audio208536;
	final AudioItem item;

	Audio208536_TrackInfoHandler(Audio208536 audio208536, AudioItem item) {
		super();
		this.audio208536 = audio208536;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti) {
			audio208536.removeDialog(3);
			audio208536.hideRefreshIndicator();
			audio208536.trackInfoTitle = item.title;
			// When ti is null, empty strings replace artist, album and year so that an earlier
			// track's values do not carry over.
			if (ti != null) {
				audio208536.trackInfoArtist = ti.artist;
				audio208536.trackInfoAlbum = ti.album;
				audio208536.trackInfoYear = ti.year;
			} else {
				audio208536.trackInfoArtist = "";
				audio208536.trackInfoAlbum = "";
				audio208536.trackInfoYear = "";				
			}
			audio208536.trackInfoShoutcast = "";
			audio208536.trackInfoDescription = item.description;
			audio208536.trackInfoScrollY = 0;
			audio208536.showingTrackInfo = true;
			// showingTrackInfo is already true here, so a menu rebuild that reads it sees the new
			// value.
			audio208536.invalidateOptionsMenu();
			audio208536.showDialog(2);
	}
}
