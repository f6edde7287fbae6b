package com.welronor.com;

/**
 * Passes loaded metadata to the owner's showTrackInfo together with the item captured at creation.
 */
final class Audio596255$16 implements MetadataFetchTask.ResultListener {
	final Audio596255 owner;
	final AudioItem item;

	Audio596255$16(Audio596255  paramAudio596255, AudioItem paramAudioItem)	{
		this.owner = paramAudio596255;
		this.item = paramAudioItem;
	}

	@Override
	public void onResult(TrackMetadata paramTrackMetadata) {
		this.owner.showTrackInfo(this.item, paramTrackMetadata);
	}

	@Override
	public void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 store the message in lastBadHtml. Other errors are ignored.
		if ((paramInt == MetadataFetchTask.BAD_STATUS_PAGE) || (paramInt == MetadataFetchTask.NO_STATUS_PAGE))
			this.owner.lastBadHtml = paramString;
	}
}
