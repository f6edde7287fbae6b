/*
 * Removes dialog 3 and shows a long toast (duration 1) saying track info could not be retrieved.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audio91959$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio91959 owner;

    Audio91959$19(Audio91959 audio91959)
    {
        owner = audio91959;
    }
}
