/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audio89457$19 implements Runnable {
	
	final Audio89457 owner;

	Audio89457$19(Audio89457 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
