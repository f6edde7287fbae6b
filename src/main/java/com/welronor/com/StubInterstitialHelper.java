/*
 * Supplies a no-op interstitial helper with the shared ad type, answering false to every enabled,
 * ready, can-show and show check.
 */
package com.welronor.com;

import android.app.Activity;

public final class StubInterstitialHelper extends InterstitialHelperBase {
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
   * Left empty because nothing is ever shown.
   */
  @Override
  protected final void onClose() {
  }
}
