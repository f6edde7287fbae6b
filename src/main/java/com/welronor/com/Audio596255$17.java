package com.welronor.com;

final class Audio596255$17 implements TrackInfoCallback {
	final Audio596255 this$0;
	final AudioItem val$item;

	Audio596255$17(Audio596255 paramAudio596255, AudioItem paramAudioItem)
	{
		this.this$0 = paramAudio596255;
		this.val$item = paramAudioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo paramTrackInfo)	{
		// Closes dialog 3, fills the track info fields, then shows dialog 2.
		this.this$0.removeDialog(3);
		// The lookup is over, so its task and item are dropped.
		this.this$0.metadataTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// With null info, artist, album and year become empty strings, not null. Title and
		// description always come from the item.
		if (paramTrackInfo != null) {
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			this.this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		// Every field and showingTrackInfo are assigned before showDialog(2) is called.
		this.this$0.showDialog(2);
	}
}
