package com.norridex.de.passaros.offline.bara;

/**
 * Shows the track info dialog for an item without any fetched track details.
 */
final class ShowTrackInfoTask implements Runnable {

	private final Audio208527 owner;
	private final AudioItem item;
	
	ShowTrackInfoTask(final Audio208527 callerToUse, final AudioItem select) {
		owner = callerToUse;
		item = select;
	}
	
	@Override
	public final void run() {
		// Remove loading dialog
		owner.removeDialog(3);
		owner.hideRefreshIcon();
		owner.invalidateOptionsMenu();
		owner.trackInfoTitle = item.title;
		// Blanked so details from an earlier track are not shown. Only title and description come
		// from the item.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		// Set before showDialog(2), matching the fetched-info path.
		owner.showingTrackInfo = true;
		// Show track info dialog
		owner.showDialog(2);
	}

}
