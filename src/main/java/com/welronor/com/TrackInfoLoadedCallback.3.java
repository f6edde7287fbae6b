package com.welronor.com;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio93859 this$0;
	final AudioItem item;

	TrackInfoLoadedCallback(final Audio93859 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio93859.access$4900(this$0);
		this$0.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with empty artist, album and year, so the title
		// and description are always shown.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio93859.access$4700(this$0);
		this$0.showingTrackInfo = true;
		Audio93859.access$5100(this$0);
		this$0.showDialog(2);
	}
}
