/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audio93847$19 implements Runnable {

    final Audio93847 owner;

    @Override
    public final void run() {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio93847$19(Audio93847 audio93847) {
        super();
        owner = audio93847;
    }
}
