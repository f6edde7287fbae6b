/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audio93844$19
	implements Runnable
{

	Audio93844$19(Audio93844 nowPlayingActivity)
	{
		outer = nowPlayingActivity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audio93844 outer;
}
