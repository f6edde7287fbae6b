/*
 * Receives the results of a metadata fetch for one audio item: fetched metadata goes with the item
 * to the activity's startingShoutcast, and the HTML of a bad or missing status page is kept in
 * lastBadHtml.
 */
package com.welronor.com;

final class ShoutcastMetadataListener implements MetadataFetchTask.ResultListener {
	
	ShoutcastMetadataListener (final Audio598510 aActivityParam, final AudioItem anAudioItemParam) {
		mActivity = aActivityParam;
		mAudioItem = anAudioItemParam;
	}
	final Audio598510 mActivity;
	final AudioItem mAudioItem;
	@Override
	public final void onMetadataFetched(final TrackMetadata trackMetadata)
	{
		mActivity.startingShoutcast(mAudioItem, trackMetadata);
	}
	@Override
	public final void onResponse(final String html, final int responseCode)
	{
		// Other response codes leave lastBadHtml unchanged.
		if (responseCode == MetadataFetchTask.BAD_STATUS_PAGE || responseCode == MetadataFetchTask.NO_STATUS_PAGE)
			mActivity.lastBadHtml = html;
	}
}
