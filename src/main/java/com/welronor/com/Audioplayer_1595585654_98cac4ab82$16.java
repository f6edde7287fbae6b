/*
 * Connects a metadata fetch for one item to its owner. A result is shown as track info for that
 * item. An error is kept as the owner's status message only when its code is BAD_STATUS_PAGE or
 * NO_STATUS_PAGE, and other error codes are dropped.
 */
package com.welronor.com;

final class Audioplayer_1595585654_98cac4ab82$16 implements MetadataFetchTask.ResultListener {
	final Audioplayer_1595585654_98cac4ab82 owner;
    final AudioItem playableItem;
    
    Audioplayer_1595585654_98cac4ab82$16(Audioplayer_1595585654_98cac4ab82 owner, AudioItem playableItem) {
    	this.owner = owner;
        this.playableItem = playableItem;
    }
    
    @Override
    public final void onResult(TrackMetadata metadata) {
    	owner.showTrackInfo(playableItem, metadata);
    }
    
    @Override
    public final void onError(String s, int i) {
        if (i == MetadataFetchTask.BAD_STATUS_PAGE || i == MetadataFetchTask.NO_STATUS_PAGE) 
        	owner.statusMessage = s;
    }
}
