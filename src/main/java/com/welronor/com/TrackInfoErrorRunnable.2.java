/*
 * Removes dialog 3 from Audio89440 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.welronor.com;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{
    final Audio89440 audio;
    
    TrackInfoErrorRunnable(Audio89440 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
