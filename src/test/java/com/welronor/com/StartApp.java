package com.welronor.com;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Starts the app: launches the activity declared with MAIN/LAUNCHER in the manifest, prints what
 * its dashboard lists and saves a screenshot. Not part of the normal suite (its name does not match
 * Surefire's default includes); run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        String className = launch.getComponent().getClassName();
        System.out.println("launcher activity: " + className);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("title: " + activity.getTitle());
        File png = Screenshots.capture(activity, "start-" + cls.getSimpleName());
        RecyclerView list = activity.findViewById(R.id.dashboard_list);
        // every entry laid out, not only those the screen's height shows
        list.layout(0, 0, list.getWidth(), 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("dashboard entry: " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
