package com.welronor.com;

import android.widget.Toast;

/**
 * Removes the track info dialog and tells the user that the track info could not be
 * retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio93995 owner;
	
	
	TrackInfoErrorRunnable(Audio93995 owner) {
		this.owner = owner;
	}
	
	
	@Override
	public final void run() {
		// Removes dialog 3 so it does not stay open while the toast is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
