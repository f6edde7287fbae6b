package com.welronor.com;

final class Audio93753$18 implements Runnable {
	final Audio93753 this$0;
	final AudioItem item;
	
	Audio93753$18(Audio93753 activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio93753.resetTrackInfo(this.this$0);
		// Fallback that shows only the item's title and description. Here the dialog is prepared
		// before the fields are set, unlike in the metadata callback.
		Audio93753.prepareTrackInfoDialog(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Audio93753.updateTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
