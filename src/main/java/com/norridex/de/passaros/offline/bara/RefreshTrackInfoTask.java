/*
 * Runnable that fills the Audio208513 activity's track-info fields from the item's own title and
 * description only, blanking artist, album, year and shoutcast, and then replaces dialog 3 with
 * dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class RefreshTrackInfoTask implements Runnable {
	final Audio208513 activity;
	final AudioItem item;

	RefreshTrackInfoTask(final Audio208513 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.invalidateOptionsMenu();

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
