package com.welronor.com;

/**
 * Passes fetched track metadata on to the activity and keeps the error text for some
 * failure codes.
 */
final class TrackInfoFetchListener implements ResultListener {
	final Audio93995 owner;
	final AudioItem item;

	
	TrackInfoFetchListener(Audio93995 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio93995.showTrackInfo(owner, item, metadata);
	}

	
	@Override
	public final void onFailure(String html, int responseCode) {
		// Only codes -3 and -1 store the HTML on the owner; for other codes lastErrorHtml keeps
		// its previous value.
		switch (responseCode) {
			case -3:
			case -1:
				owner.lastErrorHtml = html;
				break;
			default:
				break;
		}
	}
}
