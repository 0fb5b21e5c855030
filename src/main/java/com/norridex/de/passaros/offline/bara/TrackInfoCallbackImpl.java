/*
 * Callback that fills the activity's track-info fields from the item plus any received TrackInfo,
 * then refreshes the options menu and shows dialog 2 in place of dialog 3.
 */
package com.norridex.de.passaros.offline.bara;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audio208513 activity;
	final AudioItem item;

	TrackInfoCallbackImpl(final Audio208513 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.trackTitle = item.title;

		// A null TrackInfo still shows the dialog, with artist, album and year set blank rather
		// than left over from an earlier track.
		if (ti != null) {
			activity.trackArtist = ti.artist;
			activity.trackAlbum = ti.album;
			activity.trackYear = ti.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.invalidateOptionsMenu();
		activity.showDialog(2);
	}

}
