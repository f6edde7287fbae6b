package com.welronor.com;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Audioplayer_1595257859_28d5df39cb player;
	final AudioItem item;

	TrackInfoReceiver(Audioplayer_1595257859_28d5df39cb player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// A null info clears artist, album and year. The Shoutcast text is always cleared. infoReady is set
		// only after the view is updated.
		player.removeDialog(3);
		player.resetTrackInfo();
		player.url = item.uri;
		if (info != null) {
			player.artist = info.artist;
			player.album = info.album;
			player.year = info.year;
		} else {
			player.artist = "";
			player.album = "";
			player.year = "";
		}
		player.shoutcast = "";
		player.itemName = item.title;
		player.updateTrackView();
		player.infoReady = true;
		player.hideProgress();
		player.showDialog(2);
	}
}
