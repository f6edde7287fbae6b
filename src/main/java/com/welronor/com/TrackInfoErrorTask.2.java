package com.welronor.com;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audioplayer_1595257859_28d5df39cb player;

	TrackInfoErrorTask(Audioplayer_1595257859_28d5df39cb player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// Only closes the dialog and shows a toast; the player's track fields stay unchanged.
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
