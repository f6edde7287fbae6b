package com.welronor.com;

import android.widget.Toast;

final class Audio93753$19 implements Runnable {
	final Audio93753 this$0;
	
	Audio93753$19(Audio93753 activity) {
		this.this$0 = activity;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Dismisses dialog 3 first; 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
