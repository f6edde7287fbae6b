package com.welronor.com;

final class Audio89457$17 implements TrackInfoCallback {

	final Audio89457 this$0;
	
	/**
	 * Title and description always come from the item. With no info, artist, album and year are
	 * blanked so that values from an earlier track do not show.
	 */
	@Override
	final public void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		Audio89457.access$4900(this$0);
		this$0.trackInfoTitle = item.title;  // current song title
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio89457.access$4700(this$0);
		this$0.showingTrackInfo = true;
		Audio89457.access$5100(this$0);
		this$0.showDialog(2);
	}
	
	Audio89457$17(Audio89457 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		item = audioitem;
	}

	final AudioItem item;
}
