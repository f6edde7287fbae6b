/*
 * Runnable that removes dialog 3 and shows the "unable to get track info" string as a toast; the
 * literal 1 equals Toast.LENGTH_LONG.
 */
package com.welronor.com;

import android.widget.Toast;

final class Audio93856$19 implements Runnable {
   final Audio93856 owner;

   Audio93856$19(Audio93856 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
