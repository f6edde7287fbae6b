package com.welronor.com;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK's banner and interstitial manager. Ads are not part of this build, so
 * nothing is loaded or shown.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    public static void showBanner(Activity activity, LinearLayout contentAdLayout, AdUnits.BannerSlot slot) {
    }

    public static void onActivityCreated() {
    }

    public static void reset() {
    }
}
