package com.welronor.com;

final class Audio596255$18 implements Runnable {
	final Audio596255 this$0;
	final AudioItem val$item;

	Audio596255$18(Audio596255 paramAudio596255, AudioItem paramAudioItem)	{
		this.this$0 = paramAudio596255;
		this.val$item = paramAudioItem;
	}

	@Override
	public void run()
	{
		// Shows dialog 2 with only the item's title and description. Artist, album, year and the
		// Shoutcast field are empty strings.
		this.this$0.removeDialog(3);
		Audio596255.access$4900(this.this$0);
		Audio596255.access$5100(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio596255.access$4700(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		
	}

}
