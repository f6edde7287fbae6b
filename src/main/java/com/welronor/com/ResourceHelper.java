package com.welronor.com;

import android.app.Activity;
import android.content.pm.PackageManager;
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

    /**
     * The theme the activity is declared with in the manifest, or 0 when it has none.
     */
    public static int resolveTheme(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
