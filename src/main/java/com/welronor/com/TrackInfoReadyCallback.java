package com.welronor.com;

/**
 * When a track info object is ready, stores it in the activity's track info fields and
 * shows the track info dialog.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio93995 owner;
	final AudioItem item;
	
	
	TrackInfoReadyCallback(Audio93995 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never up together.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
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
		// Views are updated before showDialog so the dialog opens with the new values.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshPlayerState();
		owner.showDialog(2);
	}
}
