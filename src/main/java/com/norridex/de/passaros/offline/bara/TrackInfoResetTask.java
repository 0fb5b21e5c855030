package com.norridex.de.passaros.offline.bara;

final class TrackInfoResetTask implements Runnable
{
	final Audio208523 owner;

	final AudioItem item;

	TrackInfoResetTask(Audio208523 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopRefreshSpinner();
		// Here invalidateOptionsMenu runs before the fields are reset, whereas
		// TrackInfoHandler calls it after setting them.
		owner.invalidateOptionsMenu();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.scrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}
}
