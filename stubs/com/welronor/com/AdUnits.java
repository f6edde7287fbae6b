package com.welronor.com;

/**
 * Stand-in for the ad SDK's ad unit names. Ads are not part of this build.
 */
public final class AdUnits {
    private AdUnits() {
    }

    public enum BannerSlot {
        CONTENT
    }
}
