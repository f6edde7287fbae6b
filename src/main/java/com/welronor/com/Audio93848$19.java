/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audio93848$19
  implements Runnable
{
  final com.welronor.com.Audio93848 audio;
  
  Audio93848$19(com.welronor.com.Audio93848 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
