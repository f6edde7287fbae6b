package com.welronor.com;

import android.content.Context;

/**
 * The player settings of the app.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The app has no podcast settings, so its screens stream.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
