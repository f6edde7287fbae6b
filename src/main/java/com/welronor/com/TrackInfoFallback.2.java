/*
 * Runnable that fills the owner's track-info fields from the audio item alone, taking its title
 * and description and blanking artist, album, year and shoutcast, then closes dialog 3, marks
 * track info as showing and opens dialog 2.
 */
package com.welronor.com;

final class TrackInfoFallback implements Runnable {
	final Audio93859 owner;
	final AudioItem item;

	TrackInfoFallback(final Audio93859 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio93859.access$4900(owner);
		Audio93859.access$5100(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio93859.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
