/*
 * Closes the owner's dialog 3, copies track info for one item into its track-info fields, then
 * redraws the menu and shows dialog 2.
 */
package com.norridex.de.passaros.offline.bara;

final class TrackInfoHandler implements TrackInfoCallback
{

	final Audio208523 owner;

	final AudioItem item;

	TrackInfoHandler(Audio208523 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);	
		owner.stopRefreshSpinner();
		owner.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings rather than keeping earlier
		// values.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;	
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";	
		}

		// Title and description always come from the item, not the callback.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The fields are set before invalidateOptionsMenu and showDialog run.
		owner.scrollY = 0;
		owner.showingTrackInfo = true;
		owner.invalidateOptionsMenu();
		owner.showDialog(2);

	}

}
