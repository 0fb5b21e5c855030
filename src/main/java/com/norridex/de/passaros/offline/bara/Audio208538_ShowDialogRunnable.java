/*
 * When run, it closes dialog 3, hides the refresh action and invalidates the menu on Audio208538.
 * It then fills the mTrackInfo fields from the item's title and description alone and opens dialog
 * 2.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208538_ShowDialogRunnable implements Runnable {

	Audio208538_ShowDialogRunnable(final Audio208538 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.invalidateOptionsMenu();
		activity.mTrackInfoTitle = item.title;
		// Artist, album, year and shoutcast are cleared so that an earlier item's values do not
		// remain.
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		// mTrackInfoScrollY restarts at 0 each time this runs.
		activity.mTrackInfoScrollY = 0;
		activity.mShowingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Audio208538 activity;
	private final AudioItem item;
}
