/*
 * A metadata-fetch listener tied to one activity and item: success shows that item's track info,
 * and a bad or missing status page keeps the returned text in lastBadHtml.
 */
package com.welronor.com;

final class Audio93753$16 implements TrackMetadataFetcher.ResultListener {
	final Audio93753 owner;
	final AudioItem item;
	
	Audio93753$16(Audio93753 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		Audio93753.showTrackInfo(this.owner, this.item, metadata);
	}
	
	@Override
	public final void onFetchFailed(String result, int errorCode) {
		if ((errorCode == MetadataFetchTask.BAD_STATUS_PAGE) || (errorCode == MetadataFetchTask.NO_STATUS_PAGE)) {
			this.owner.lastBadHtml = result;
		}
	}
}
