package com.welronor.com;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handling shared by the app's screens.
 */
public final class ResourceHelper {
    private ResourceHelper() {
    }

    /**
     * Handles the app-wide menu items; returns false for the others. Home goes back.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
