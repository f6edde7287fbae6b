package com.welronor.com;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio93861 owner;

    TrackInfoErrorTask(Audio93861 audio93861)
    {
        owner = audio93861;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dismisses dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
