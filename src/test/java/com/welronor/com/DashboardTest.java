package com.welronor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    static MainActivity startDashboard() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void dashboardListsTheScreensWithTheirTitles() {
        MainActivity activity = startDashboard();
        String[] names = activity.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView list = activity.findViewById(R.id.dashboard_list);
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(android.R.id.text1);
            String label = activity.getPackageManager().resolveActivity(new Intent().setClassName(activity,
                    activity.getPackageName() + "." + names[i]), 0).activityInfo.loadLabel(activity.getPackageManager()).toString();
            assertEquals(label, row.getText().toString());
        }
    }

    @Test
    public void shareItemSharesTheApp() {
        MainActivity activity = startDashboard();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
    }

    @Test
    public void eachStartCountsALaunch() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        int launches = prefs.getInt("android_rate_launch_times", 0);
        assertTrue(prefs.getLong("android_rate_install_date", 0) > 0);
        app.onCreate();
        assertEquals(launches + 1, prefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void ratingPromptShowsOnlyWhenDue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AppRate keeps the first Application it is given, which is an earlier test's when other
        // test classes ran first: start it again with this test's one.
        java.lang.reflect.Field rate = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        rate.setAccessible(true);
        rate.set(null, null);
        app.onCreate();
        startDashboard();
        assertNull("not due on the install day", ShadowDialog.getLatestDialog());

        app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        startDashboard();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
    }
}
