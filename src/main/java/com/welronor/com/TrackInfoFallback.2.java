package com.welronor.com;

/**
 * Opens dialog 2 with only the item's title and description. Unlike TrackInfoLoadedCallback, it
 * calls access$5100 before setting the fields.
 */
final class TrackInfoFallback implements Runnable {
	final Audio93859 this$0;
	final AudioItem item;

	TrackInfoFallback(final Audio93859 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio93859.access$4900(this$0);
		Audio93859.access$5100(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio93859.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
