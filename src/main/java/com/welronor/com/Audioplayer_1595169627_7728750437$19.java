/*
 * Runnable that removes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) saying the
 * track info could not be obtained.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audioplayer_1595169627_7728750437$19
  implements Runnable
{
  final Audioplayer_1595169627_7728750437 outer;
  
  Audioplayer_1595169627_7728750437$19(Audioplayer_1595169627_7728750437 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
