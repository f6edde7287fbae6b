/*
 * A track-info callback that swaps the waiting dialog for the loaded dialog. It resets the info,
 * takes title and description from the item and artist, album and year from the result, using
 * empty strings when the result is null, and then refreshes the views.
 */
package com.welronor.com;

final class Audio93753$17 implements TrackInfoCallback {
	final Audio93753 owner;
	final AudioItem item;
	
	Audio93753$17(Audio93753 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.owner.removeDialog(Audio93753.DIALOG_WAITING_FOR_TRACK_INFO);
		Audio93753.resetTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (result != null) {
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio93753.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		Audio93753.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(Audio93753.DIALOG_TRACK_INFO_LOADED);
	}
}
