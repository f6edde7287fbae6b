/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audio93853$19
    implements Runnable
{

    final Audio93853 activity;

    Audio93853$19(Audio93853 audio93853)
    {
        activity = audio93853;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
