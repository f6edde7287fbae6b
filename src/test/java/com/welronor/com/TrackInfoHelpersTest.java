package com.welronor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screens whose track-info callbacks are their own helper files: a bundled track's
 * "Track info" entry shows its tags, through the helper that takes the tag lookup's result.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoHelpersTest {
    private static final int TRACK_INFO = 6;

    @Test
    public void eachHelperDrivenScreenShowsAFilesTagsInItsTrackInfoDialog() throws Exception {
        Class<?>[] screens = {Audio93861.class, Audioplayer_1595169627_7728750437.class,
                Audioplayer_1595585654_98cac4ab82.class, Audioplayer_1595257859_28d5df39cb.class};
        for (Class<?> type : screens) {
            String name = type.getSimpleName();
            PlayerHarness harness = new PlayerHarness();
            try {
                DataSource.setFileDescriptorTransform((fd, offset) -> "bundled tone");
                ShadowMediaMetadataRetriever.addMetadata("bundled tone", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
                ShadowMediaMetadataRetriever.addMetadata("bundled tone", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
                Activity screen = harness.open(type.asSubclass(Activity.class), -1);
                ContextMenuBuilder menu = new ContextMenuBuilder(screen);
                PlayerHarness.list(screen).getChildAt(0).createContextMenu(menu);
                MenuItem trackInfo = null;
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getGroupId() == TRACK_INFO) {
                        trackInfo = menu.getItem(i);
                    }
                }
                assertTrue(name, screen.onContextItemSelected(trackInfo));
                ShadowLooper.idleMainLooper();
                assertTrue(name, ShadowDialog.getLatestDialog().isShowing());
                assertEquals(name, "Tone", dialogText(R.id.title_text));
                assertEquals(name, "Ann", dialogText(R.id.artist_text));
                assertEquals(name, null, dialogText(R.id.album_text));
                assertEquals(name, "1999", dialogText(R.id.year_text));
            } finally {
                harness.close();
            }
        }
    }

    private static String dialogText(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }
}
