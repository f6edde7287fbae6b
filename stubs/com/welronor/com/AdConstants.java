package com.welronor.com;

/**
 * Stand-in for the ad SDK's constants. Ads are not part of this build.
 */
public final class AdConstants {
    private AdConstants() {
    }

    public static final int AD_TYPE = 0;
}
