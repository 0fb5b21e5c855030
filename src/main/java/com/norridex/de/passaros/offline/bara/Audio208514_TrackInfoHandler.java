/*
 * Receives track details for one item and applies them to its Audio208514 owner. It closes dialog
 * 3, fills the owner's track info fields from the item and the result, updates the views and opens
 * dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class Audio208514_TrackInfoHandler implements TrackInfoCallback {
	final Audio208514 audio;
	final AudioItem item;

	Audio208514_TrackInfoHandler(Audio208514 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.resetTrackViews();
		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with empty artist, album and year, so no values from
		// an earlier track are left in those fields.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// The fields are set and the views updated before this call and showDialog(2), so both
		// calls see the new item's values.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
