package com.norridex.de.passaros.offline.bara;

final class Audio208538$17 implements TrackInfoListener {

	Audio208538$17(final Audio208538 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * The fields are filled before prepareDisplayTrackInfo and showDialog(2). A null trackInfo
	 * leaves artist, album and year empty instead of null.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.exitFullscreen();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareDisplayTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	private final Audio208538 activity;
	private final AudioItem item;
}
