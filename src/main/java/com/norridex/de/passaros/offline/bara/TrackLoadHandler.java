package com.norridex.de.passaros.offline.bara;

final class TrackLoadHandler implements HtmlTask.ItemCallback
{

	final Audio208523 owner;

	/**
	 * The {@link AudioItem} related to this result.
	 */
	private final AudioItem item;

	TrackLoadHandler(Audio208523 owner, AudioItem item)
	{
		this.owner =owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		// Hand the result to the activity
		owner.showTrackInfo(item, result);	
	}

	@Override
	public final void onError(String message, int statusCode)
	{
		switch (statusCode)
		{
		// Only codes -3 and -1 keep their message in lastInfoHtml. Every other code is ignored.
		case -3:
		case -1:
			// Keep the message for these error codes
			owner.lastInfoHtml = message;
			break;

		default:
			break;
		}
	}
	
}
