/*
 * Callback that closes dialog 3 and fills the owner's track-info fields from the item's title and
 * description plus, when a result is given, its artist, album and year. A null result blanks those
 * three fields, and shoutcast is always blanked before dialog 2 is shown.
 */
package com.welronor.com;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio93859 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(final Audio93859 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio93859.access$4900(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio93859.access$4700(owner);
		owner.showingTrackInfo = true;
		Audio93859.access$5100(owner);
		owner.showDialog(2);
	}
}
