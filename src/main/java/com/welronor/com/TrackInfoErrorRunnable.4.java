package com.welronor.com;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio93754 activity) {
        _activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 first, then reports the failure with a long toast.
        _activity.removeDialog(3);
        Toast.makeText(_activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private Audio93754 _activity;
}
