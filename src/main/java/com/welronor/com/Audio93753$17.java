package com.welronor.com;

final class Audio93753$17 implements TrackInfoCallback {
	final Audio93753 this$0;
	final AudioItem item;
	
	Audio93753$17(Audio93753 activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown. A null result leaves artist, album and
		// year empty, while the title and description always come from the item.
		this.this$0.removeDialog(3);
		Audio93753.resetTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		if (result != null) {
			this.this$0.trackInfoArtist = result.artist;
			this.this$0.trackInfoAlbum = result.album;
			this.this$0.trackInfoYear = result.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Audio93753.updateTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio93753.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
