package com.welronor.com;

final class Audio93847$18 implements Runnable {

    final Audio93847 this$0;
    final AudioItem val$ai;

    @Override
    public final void run() {
    	// Same as the no-track-info case, with empty fields; only title and description come from
    	// the item.
    	this$0.removeDialog(3);
    	this$0.resetTrackInfo();
    	this$0.setTrackInfoListener();
        this$0.trackInfoTitle = val$ai.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$ai.description;
    	this$0.scaleTrackInfoTextSizes();
    	this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio93847$18(Audio93847 audio93847, AudioItem audioitem) {
        super();
        this$0 = audio93847;
        val$ai = audioitem;
    }
}
