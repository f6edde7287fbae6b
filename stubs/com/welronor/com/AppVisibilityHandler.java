package com.welronor.com;

import android.content.Context;

/**
 * Stand-in for the push SDK's foreground and background hooks. The push service is not part of
 * this build, so both do nothing.
 */
public final class AppVisibilityHandler {
    private AppVisibilityHandler() {
    }

    public static void onForeground() {
    }

    public static void onBackground(Context context) {
    }
}
