/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info message as a
 * toast.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audio596255$19 implements Runnable
{
	final Audio596255 owner;

	Audio596255$19(Audio596255 paramAudio596255)
	{
		this.owner = paramAudio596255;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
