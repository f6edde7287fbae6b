/*
 * Forwards fetched track metadata to the owner together with the item; on error it keeps the
 * returned HTML on the owner only when the failure is a bad or missing status page.
 */
package com.welronor.com;

final class TrackInfoListener implements TrackMetadataFetcher.ResultListener {
	final Audio93859 owner;
	final AudioItem item;

	TrackInfoListener(final Audio93859 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata result) {
		Audio93859.access$3100(owner, item, result);
	}

	@Override
	public final void onError(final String html, final int what) {
		if ((what == MetadataFetchTask.BAD_STATUS_PAGE) || (what == MetadataFetchTask.NO_STATUS_PAGE)) {
			owner.lastBadHtml = html;
		}
	}
}
