package com.welronor.com;

import android.widget.Toast;

final class Audio596255$19 implements Runnable
{
	final Audio596255 this$0;

	Audio596255$19(Audio596255 paramAudio596255)
	{
		this.this$0 = paramAudio596255;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
