/*
 * Supplies a switched-off interstitial provider under the name "appbrain" with the shared ad type:
 * it reports itself as never enabled, never ready and never able to show, so every show attempt
 * returns false.
 */
package com.welronor.com;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
  @Override
  public final String getNetworkName() {
    return "appbrain";
  }

  @Override
  protected final int getAdType() {
    return AdConstants.AD_TYPE;
  }

  @Override
  protected final boolean isEnabled() {
    return false;
  }

  @Override
  protected final boolean isReady() {
    return false;
  }

  @Override
  protected final boolean canShow(Activity activity) {
    return false;
  }

  @Override
  protected final boolean showInterstitial(Activity activity) {
    return false;
  }

  /**
   * Nothing is ever shown, so closing has nothing to undo.
   */
  @Override
  protected final void onClose() {
  }
}
