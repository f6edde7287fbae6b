/*
 * Robolectric test that walks the dashboard's class list and, for each AndromoActivity subclass
 * except Html158538, opens the screen through a fresh PlayerHarness, clicks the first playlist row
 * and checks that AudioService is playing that item. Each screen's web playlist is served with one
 * track, so screens whose lists come from the server also have a row. The final count makes the
 * test fail if no screen qualified.
 */
package com.welronor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every player screen on the dashboard opens from its entry, lists its playlist and plays its first
 * track through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    @Test
    public void eachPlayerScreenOpensFromTheDashboardAndPlaysItsFirstTrack() throws Exception {
        int screens = 0;
        for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)) {
            Class<?> type = Class.forName("com.welronor.com." + name);
            // Html158538 passes the subclass check but is excluded by name.
            if (!AndromoActivity.class.isAssignableFrom(type) || type == Html158538.class) {
                continue;
            }
            // Each screen gets its own harness. Closing it in finally frees port 18453 and the
            // services before the next harness needs them.
            PlayerHarness harness = new PlayerHarness();
            try {
                // Serves /<name>/playlist.txt with a single line, track.mp3.
                harness.pages.put("/" + name + "/playlist.txt", "track.mp3\n");
                Activity screen = harness.open(type.asSubclass(Activity.class), -1);
                RecyclerView list = PlayerHarness.list(screen);
                assertTrue(name, list.getAdapter().getItemCount() > 0);
                list.getChildAt(0).performClick();
                // The click's requests reach AudioService only when runServices hands them over,
                // so the state is read after it.
                harness.runServices();
                assertEquals(name, AudioService.PlayerState.Playing, harness.audio.getState());
                assertTrue(name, AudioItem.areSame(((PlaylistAdapter) list.getAdapter()).getItem(0), harness.audio.getCurrentItem()));
                screens++;
            } finally {
                harness.close();
            }
        }
        assertTrue(screens > 0);
    }
}
