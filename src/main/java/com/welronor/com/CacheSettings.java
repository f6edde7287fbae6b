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

    /** Whether downloads left queued are started again without being asked for: no, a track is downloaded when the user asks. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
