/*
 * Closes dialog 3 and reports, in a long toast, that the track info could not be obtained.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audio93850$19 implements Runnable
{
    final Audio93850 owner;
    
    Audio93850$19(final Audio93850 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
