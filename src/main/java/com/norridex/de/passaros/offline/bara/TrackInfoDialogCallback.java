/*
 * Copies a fetched TrackInfo's artist, album and year into the activity's track-info fields, then
 * refreshes the list, marks track info as showing and opens dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class TrackInfoDialogCallback implements TrackInfoCallback {

	final Audio208527 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(final Audio208527 callerToUse, final AudioItem select) {
		owner = callerToUse;
		item = select;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Remove loading dialog
		owner.removeDialog(3);
		owner.hideRefreshIcon();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank and only the
		// title and description filled.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.invalidateOptionsMenu();
		// Show track info dialog
		owner.showDialog(2);
	}

}
