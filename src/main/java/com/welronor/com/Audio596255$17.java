/*
 * Callback bound to an owner and an item that ends a track lookup. It removes dialog 3, clears the
 * owner's pending task and item, and copies artist, album and year from the result into the
 * owner's fields. When the result is null those fields are set to empty strings. It then resets
 * the scroll position, sets showingTrackInfo and shows dialog 2.
 */
package com.welronor.com;

final class Audio596255$17 implements TrackInfoCallback {
	final Audio596255 owner;
	final AudioItem item;

	Audio596255$17(Audio596255 paramAudio596255, AudioItem paramAudioItem)
	{
		this.owner = paramAudio596255;
		this.item = paramAudioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo paramTrackInfo)	{
		this.owner.removeDialog(3);
		// The lookup is over, so its task and item are dropped.
		this.owner.metadataTask = null;
		this.owner.pendingTrackItem = null;
		// Title and description always come from the item, never from the lookup result.
		this.owner.trackInfoTitle = this.item.title;
		if (paramTrackInfo != null) {
			this.owner.trackInfoArtist = paramTrackInfo.artist;
			this.owner.trackInfoAlbum = paramTrackInfo.album;
			this.owner.trackInfoYear = paramTrackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
