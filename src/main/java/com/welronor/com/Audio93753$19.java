/*
 * Closes the waiting dialog and shows a toast saying the track info could not be fetched.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audio93753$19 implements Runnable {
	final Audio93753 owner;
	
	Audio93753$19(Audio93753 activity) {
		this.owner = activity;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(Audio93753.DIALOG_WAITING_FOR_TRACK_INFO);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
