package com.welronor.com;

final class Audioplayer_1595585654_98cac4ab82$16 implements MetadataFetchTask.ResultListener {
	final Audioplayer_1595585654_98cac4ab82 this$0;
    final AudioItem val$playableItem;
    
    Audioplayer_1595585654_98cac4ab82$16(Audioplayer_1595585654_98cac4ab82 this$0, AudioItem playableItem) {
    	this.this$0 = this$0;
        val$playableItem = playableItem;
    }
    
    @Override
    public final void onResult(TrackMetadata metadata) {
    	this$0.showTrackInfo(val$playableItem, metadata);
    }
    
    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 update statusMessage. All other codes are ignored.
        if (i == -3 || i == -1) 
        	this$0.statusMessage = s;
    }
}
