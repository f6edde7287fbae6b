/*
 * Runnable that shows an item with no metadata: it sets the player's URL and title from the item,
 * blanks the other fields, refreshes the view, then opens dialog 2.
 */
package com.welronor.com;

final class ResetTrackInfoTask implements Runnable {
	final Audioplayer_1595257859_28d5df39cb player;
	final AudioItem item;

	ResetTrackInfoTask(Audioplayer_1595257859_28d5df39cb player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.resetTrackInfo();
		player.hideProgress();
		player.url = item.uri;
		player.artist = "";
		player.album = "";
		player.year = "";
		player.shoutcast = "";
		player.itemName = item.title;
		player.updateTrackView();
		// Set only after the view is refreshed and before dialog 2 opens.
		player.infoReady = true;
		player.showDialog(2);
	}

}
