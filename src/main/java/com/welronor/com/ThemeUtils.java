package com.welronor.com;

import android.content.Context;

/**
 * Theme and screen values for the app's views.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Whether grids widen their column count with the screen (R.bool.adaptive_columns).
     */
    public static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
