package com.welronor.com;

final class Audio89457$18 implements Runnable {
	final Audio89457 this$0;
	/**
	 * Fallback with no track info: only the item's title and description are filled, and every
	 * other field is blanked before dialog 2 opens.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio89457.access$4900(this$0);
		Audio89457.access$5100(this$0);
		this$0.trackInfoTitle = item.title;  // current song title
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio89457.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
	Audio89457$18(Audio89457 this$0, AudioItem audioitem) {	
		this.this$0 = this$0;
		item = audioitem; 
		
	}

	final AudioItem item;
}
