/*
 * When run, removes dialog 3 and shows dialog 2, after setting the owner's track info to the
 * item's title and description and blanking the artist, album, year and shoutcast fields.
 */
package com.welronor.com;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio93995 owner;
	final AudioItem item;
	
	
	TrackInfoFallbackRunnable(Audio93995 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshPlayerState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs only after every field above is assigned, so the views get the new values before
		// dialog 2 opens.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
