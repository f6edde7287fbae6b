package com.welronor.com;

import android.app.Activity;
import android.content.Context;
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
     * The string resource of the app's name (its label), for getAppName.
     */
    public static int getThemeId(Activity activity) {
        return activity.getApplicationInfo().labelRes;
    }

    /**
     * The app's name, from the resource that getThemeId gave.
     */
    public static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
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
