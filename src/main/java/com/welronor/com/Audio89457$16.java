/*
 * Receives the metadata result for one captured audio item and passes the metadata with that item
 * to its owner. On a missing or bad status page it keeps that HTML on the owner.
 */
package com.welronor.com;

final class Audio89457$16 implements TrackMetadataFetcher.ResultListener
{
	final Audio89457 owner;
	private final AudioItem currentItem;
	
	@Override
	final public void onMetadata(TrackMetadata result)
	{
		Audio89457.access$3100(owner, currentItem, result);
	}

	@Override
	final public void onError(String html, int result) {
		// All other error codes are ignored.
		if (result == MetadataFetchTask.NO_STATUS_PAGE || result == MetadataFetchTask.BAD_STATUS_PAGE) {
			owner.lastBadHtml = html;
		}
	}
	
	Audio89457$16(Audio89457 owner, AudioItem audioitem) 
	{
		this.owner = owner;
		currentItem = audioitem;
	}
}
