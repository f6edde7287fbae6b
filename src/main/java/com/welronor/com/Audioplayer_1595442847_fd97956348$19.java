/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audioplayer_1595442847_fd97956348$19 implements Runnable
{
    final Audioplayer_1595442847_fd97956348 owner;

    Audioplayer_1595442847_fd97956348$19(Audioplayer_1595442847_fd97956348 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
