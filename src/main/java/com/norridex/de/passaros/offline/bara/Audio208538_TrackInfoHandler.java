/*
 * Callback that turns a track-info lookup into the activity's track-info dialog. It closes dialog
 * 3 and the refresh action, then fills the dialog fields: title and description from the item,
 * artist, album and year from the lookup. Finally it shows dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208538_TrackInfoHandler implements TrackInfoCallback {

	Audio208538_TrackInfoHandler(final Audio208538 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * The fields are filled before prepareDisplayTrackInfo and showDialog(2). A null trackInfo
	 * leaves artist, album and year empty instead of null.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.mTrackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.mTrackInfoArtist = trackInfo.artist;
			activity.mTrackInfoAlbum = trackInfo.album;
			activity.mTrackInfoYear = trackInfo.year;
		} else {
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
		}
		// Shoutcast is blanked and the scroll position reset to 0 on every call, whether or not a
		// lookup result arrived.
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		activity.mTrackInfoScrollY = 0;
		activity.mShowingTrackInfo = true;
		activity.invalidateOptionsMenu();
		activity.showDialog(2);
	}

	private final Audio208538 activity;
	private final AudioItem item;
}
