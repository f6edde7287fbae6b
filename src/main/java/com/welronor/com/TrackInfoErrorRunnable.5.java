package com.welronor.com;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio93859 this$0;

	TrackInfoErrorRunnable(final Audio93859 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
