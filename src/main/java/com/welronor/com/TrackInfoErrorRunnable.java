/*
 * Removes the activity's dialog with id 3 and shows a long toast saying that track info could not
 * be obtained.
 */
package com.welronor.com;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(final Audio598510 aActivityParam) {
		mActivity = aActivityParam;
	}
	final Audio598510 mActivity;
	@Override
	public final void run()
	{
		mActivity.removeDialog(3);
		Toast.makeText(mActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} //  run
} //  runnable class
