/*
 * Removes dialog 3 from Audio96237 and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.welronor.com;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio96237 outer;

    TrackInfoErrorRunnable(Audio96237 audio96237) {
        outer = audio96237;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
