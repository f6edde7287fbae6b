package com.welronor.com;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that the track info could not be read.
 */
final class Audioplayer_1597331642_f3b9f041de$19
    implements Runnable
{

    final Audioplayer_1597331642_f3b9f041de this$0;

    Audioplayer_1597331642_f3b9f041de$19(Audioplayer_1597331642_f3b9f041de audioplayer_1597331642_f3b9f041de)
    {
        this.this$0 = audioplayer_1597331642_f3b9f041de;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
