/*
 * Receives the result of a metadata fetch for one item on behalf of an Audio93844 activity.
 */
package com.welronor.com;

final class Audio93844$16
	implements MetadataFetchTask.ResultListener
{	
	Audio93844$16(Audio93844 nowPlayingActivity, AudioItem audioitem)
	{
		outer = nowPlayingActivity;
		item = audioitem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata trackmetadata)
	{   
		Audio93844.access$3100(outer, item, trackmetadata);
	}

	@Override
	public final void onFetchFailed(String response, int errorCode)
	{
		// Only the two status-page error codes keep the response text, in lastBadHtml; other
		// failures are ignored.
		if (errorCode == MetadataFetchTask.BAD_STATUS_PAGE || errorCode == MetadataFetchTask.NO_STATUS_PAGE)
			outer.lastBadHtml = response;
	}

	private final Audio93844 outer;
	private final AudioItem item;
}
