package com.welronor.com;

final class Audio89457$16 implements TrackMetadataFetcher.ResultListener
{
	final Audio89457 this$0;
	private final AudioItem val$currentItem;
	
	@Override
	final public void onMetadata(TrackMetadata result)
	{
		Audio89457.access$3100(this$0, val$currentItem, result);
	}

	@Override
	final public void onError(String html, int result) {
		// Only results -1 and -3 keep the returned html in lastBadHtml. Other error codes are
		// ignored.
		if (result == -1 || result == -3) {
			this$0.lastBadHtml = html;
		}
	}
	
	Audio89457$16(Audio89457 this$0, AudioItem audioitem) 
	{
		this.this$0 = this$0;
		val$currentItem = audioitem;
	}
}
