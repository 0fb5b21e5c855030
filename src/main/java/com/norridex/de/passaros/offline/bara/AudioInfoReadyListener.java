/*
 * When track info arrives, closes dialog 3 and stops the refresh animation. Fills the Audio208524
 * track-info fields from the item's title and description and the info's artist, album and year,
 * then rebuilds the adapter and shows dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class AudioInfoReadyListener implements TrackInfoCallback {
	final Audio208524 outer;
	final AudioItem item;

	AudioInfoReadyListener(final Audio208524 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tk) {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.trackInfoTitle = item.title;
		if( tk != null ) {
			outer.trackInfoArtist = tk.artist;
			outer.trackInfoAlbum = tk.album;
			outer.trackInfoYear = tk.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.expandPlaylist();
		outer.showingTrackInfo = true;
		outer.setupAdapter();
		outer.showDialog(2);
	}
};
