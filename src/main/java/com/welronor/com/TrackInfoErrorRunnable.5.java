/*
 * Runnable that closes the owner's dialog 3 and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.welronor.com;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio93859 owner;

	TrackInfoErrorRunnable(final Audio93859 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
