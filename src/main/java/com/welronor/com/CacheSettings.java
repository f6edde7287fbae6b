package com.welronor.com;

/**
 * The app's audio cache settings.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Whether tracks may be downloaded into the cache and deleted from it. The cache lives in internal storage, so it is always usable. */
    public static boolean isCacheEnabled() {
        return true;
    }
}
