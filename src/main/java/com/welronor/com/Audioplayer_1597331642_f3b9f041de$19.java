/*
 * Closes the waiting dialog and tells the user that the track info could not be fetched.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audioplayer_1597331642_f3b9f041de$19
    implements Runnable
{

    final Audioplayer_1597331642_f3b9f041de owner;

    Audioplayer_1597331642_f3b9f041de$19(Audioplayer_1597331642_f3b9f041de audioplayer_1597331642_f3b9f041de)
    {
        this.owner = audioplayer_1597331642_f3b9f041de;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1597331642_f3b9f041de.DIALOG_WAITING_FOR_TRACK_INFO);
        // A duration of 1 equals Toast.LENGTH_LONG, and the owner serves as the Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
