/*
 * Application subclass that installs MultiDex before anything else and then, in onCreate, sets up
 * app-wide state. It counts started activities to tell a single static listener when the app comes
 * to the foreground or goes to the background. It keeps the resources and application context in
 * static fields and runs the startup tasks. It also configures the rating prompt and, in the
 * "android_rate_pref_file" preferences, records the install date once and raises a launch counter.
 */
package com.welronor.com;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

    /**
     * Null until onCreate assigns them, so getAppContext returns null for any caller that runs
     * earlier.
     */
    private static Resources resources;
    private static Context appContext;

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * There is only one listener slot; while it is null, start and stop transitions are counted
     * but nobody is told.
     */
    public static VisibilityListener visibilityListener;
    /**
     * Number of started activities minus stopped ones, so only the 0→1 and 1→0 changes matter.
     * Example: A starts (1, visible), B starts (2), A stops (1, silent), B stops (0, hidden).
     */
    public int activityStartCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The background path passes appContext, so this should only be called after onCreate has set
     * it.
     */
    static void setAppVisible(boolean visible) {
        if (visible) {
            AppVisibilityHandler.onForeground();
        }
        else {
            AppVisibilityHandler.onBackground(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here rather than in onCreate so classes in secondary dex files can load before
        // any application code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                activityStartCount++;
                if (activityStartCount == 1 && visibilityListener != null) {
                    visibilityListener.onVisibilityChanged(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityStartCount--;
                if (activityStartCount == 0 && visibilityListener != null) {
                    visibilityListener.onVisibilityChanged(false);
                }
            }
        });

        // Assigned before the startup calls, so anything they run sees non-null values through
        // getAppContext.
        resources = getResources();
        appContext = getApplicationContext();

        StartupTasks.run();
        ApplicationSetup.setup(this);

        // configure the rating prompt
        AppRate ratePrompt = AppRate.with(this);
        // These values go straight to the rating library's prompt conditions; the message comes
        // from a string resource.
        ratePrompt.setInstallDays(1);
        ratePrompt.setLaunchTimes(0);
        ratePrompt.setRemindInterval(5);
        ratePrompt.setMessage(R.string.rate_popup_text);

        // remember the install date on the first launch
        if (getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = getSharedPreferences("android_rate_pref_file", 0).edit();
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }

        // count this launch
        Context rateContext = this;
        // The stored launch count plus one is stored as the launch count, e.g. 4 becomes 5.
        int launchTimes = rateContext.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0) + 1;
        // onCreate runs once per process, so this counts process starts, not activity launches;
        // apply writes asynchronously.
        SharedPreferences.Editor editor = rateContext.getSharedPreferences("android_rate_pref_file", 0).edit();
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
}
