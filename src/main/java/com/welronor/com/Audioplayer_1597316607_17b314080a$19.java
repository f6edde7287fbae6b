/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audioplayer_1597316607_17b314080a$19 implements Runnable {
    final Audioplayer_1597316607_17b314080a owner;

    Audioplayer_1597316607_17b314080a$19(final Audioplayer_1597316607_17b314080a audioplayer_1597316607_17b314080a) {
        this.owner = audioplayer_1597316607_17b314080a;
    }

    @Override
    public final void run() {
        // The dialog is removed before the toast is shown.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
