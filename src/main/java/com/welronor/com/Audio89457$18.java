/*
 * Shows track info for the captured item without fetched details. It removes dialog 3, blanks
 * artist, album, year and the shoutcast field, keeps the item's title and description, and shows
 * dialog 2.
 */
package com.welronor.com;

final class Audio89457$18 implements Runnable {
	final Audio89457 owner;
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio89457.access$4900(owner);
		Audio89457.access$5100(owner);
		owner.trackInfoTitle = item.title;  // current song title
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio89457.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	Audio89457$18(Audio89457 owner, AudioItem audioitem) {	
		this.owner = owner;
		item = audioitem; 
		
	}

	final AudioItem item;
}
