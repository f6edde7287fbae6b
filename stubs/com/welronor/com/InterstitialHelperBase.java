package com.welronor.com;

import android.app.Activity;

/**
 * Stand-in for the ad SDK's interstitial plumbing. Ads are not part of this build; the helpers
 * that extend it answer that they are never enabled or ready.
 */
public abstract class InterstitialHelperBase {
    public String getNetworkName() {
        return "none";
    }

    protected abstract int getAdType();

    protected abstract boolean isEnabled();

    protected abstract boolean isReady();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract void onClose();
}
