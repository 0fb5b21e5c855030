/*
 * Shows dialog 2 for an item after closing dialog 3. Only the item's title and description are
 * used; artist, album, year and shoutcast fields are blanked before the playlist is expanded.
 */
package com.norridex.de.passaros.offline.bara;

final class ShowAudioInfoRunnable implements Runnable {
	final Audio208524 outer;
	final AudioItem item;

	ShowAudioInfoRunnable(final Audio208524 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.setupAdapter();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.expandPlaylist();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
};
