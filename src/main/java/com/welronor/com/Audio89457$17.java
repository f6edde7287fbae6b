/*
 * Fills the owner's track-info fields from a callback: title and description come from the
 * captured item, and artist, album and year come from the info or are blank when it is null. It
 * then shows dialog 2 in place of dialog 3.
 */
package com.welronor.com;

final class Audio89457$17 implements TrackInfoCallback {

	final Audio89457 owner;
	
	@Override
	final public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio89457.access$4900(owner);
		owner.trackInfoTitle = item.title;  // current song title
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio89457.access$4700(owner);
		owner.showingTrackInfo = true;
		Audio89457.access$5100(owner);
		owner.showDialog(2);
	}
	
	Audio89457$17(Audio89457 owner, AudioItem audioitem) {
		this.owner = owner;
		item = audioitem;
	}

	final AudioItem item;
}
