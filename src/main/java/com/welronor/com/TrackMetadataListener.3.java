package com.welronor.com;

final class TrackMetadataListener implements MetadataFetchTask.ResultListener {
	final Audioplayer_1595257859_28d5df39cb player;
	final AudioItem item;

	TrackMetadataListener(Audioplayer_1595257859_28d5df39cb player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		player.applyTrackMetadata(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only these two codes record the URL in player.errorMessage; all other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			player.errorMessage = url;
		}
	}

}
