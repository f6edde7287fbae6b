/*
 * Removes dialog 3 from the Audio93752 activity and shows a long toast with the
 * unable_to_get_track_info string resource.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audio93752$19 implements Runnable
{
    Audio93752$19(Audio93752 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio93752 activity;
}
