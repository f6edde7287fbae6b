package com.welronor.com;

import android.widget.Toast;

final class Audio89457$19 implements Runnable {
	
	final Audio89457 this$0;

	Audio89457$19(Audio89457 this$0) {
		this.this$0 = this$0;
	}
	
	/**
	 * Dismisses dialog 3 and reports the failure with a long toast instead of opening the track
	 * info dialog.
	 */
	@Override
	public void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
