/*
 * A fallback that closes the waiting dialog and shows the track-info dialog for one item with only
 * its title and description. Artist, album, year and shoutcast stay empty, and the dialog is
 * prepared before the fields are set.
 */
package com.welronor.com;

final class Audio93753$18 implements Runnable {
	final Audio93753 owner;
	final AudioItem item;
	
	Audio93753$18(Audio93753 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(Audio93753.DIALOG_WAITING_FOR_TRACK_INFO);
		Audio93753.resetTrackInfo(this.owner);
		Audio93753.prepareTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio93753.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio93753.DIALOG_TRACK_INFO_LOADED);
	}
}
