package com.welronor.com;

final class Audioplayer_1595585654_98cac4ab82$18 implements Runnable {
	final Audioplayer_1595585654_98cac4ab82 this$0;
    final AudioItem val$playableItem;
    
    Audioplayer_1595585654_98cac4ab82$18(Audioplayer_1595585654_98cac4ab82 this$0, AudioItem playableItem) {
    	this.this$0 = this$0;
        val$playableItem = playableItem;
    }
    
    @Override
    public final void run() {
    	this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.infoTitle = val$playableItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$playableItem.description;
        this$0.updateTrackInfoViews();
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
