/*
 * Robolectric test of Audio93754's track-info dialog, opened from a playlist row's context menu.
 * showTrackInfo builds that row's menu and selects its group-6 items. dialogText reads one field
 * of the latest dialog and returns null when the field is hidden. The bundled file's tags come
 * from Robolectric's media retriever shadow, and the stream's status page comes from
 * PlayerHarness's local server.
 */
package com.welronor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
 * A screen written for its helper files, Audio93754, shows its track-info dialog through them:
 * TrackInfoLoadedCallback for a file's tags, TrackMetadataListener for a live stream's status.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperTrackInfoTest {

    private static void showTrackInfo(Audio93754 screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        PlayerHarness.list(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only items in group 6 are selected; the row's other menu items are left alone.
            if (item.getGroupId() == 6) {
                // Robolectric prepares a managed dialog only when it creates it
                screen.removeDialog(2);
                assertTrue(screen.onContextItemSelected(item));
                // Idling lets callbacks posted to the main thread fill the dialog before the test
                // reads it.
                ShadowLooper.idleMainLooper();
            }
        }
    }

    private static String dialogText(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as null, so assertNull on a field means the dialog hid that line.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheTonesTagsAndTheStreamsStatus() throws Exception {
        // Every file-descriptor data source is mapped to the key "bundled tone", so the metadata
        // added under that key answers for the bundled file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled tone");
        ShadowMediaMetadataRetriever.addMetadata("bundled tone", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("bundled tone", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        PlayerHarness harness = new PlayerHarness();
        try {
            // The page's comma-separated values come out below as 3 listeners, peak 7, max 100, 2
            // unique and 128 kbit/s. The song title keeps its own comma, so everything after the
            // sixth comma ends up as "Song, live".
            harness.pages.put("/7.html", "<html><body>3,1,7,100,2,128,Song, live</body></html>");
            // Passing -1 opens the screen without the AutoPlayTrack extra.
            Audio93754 screen = harness.open(Audio93754.class, -1);
            showTrackInfo(screen, 0);
            assertEquals("Tone", dialogText(R.id.title_text));
            assertEquals("Ann", dialogText(R.id.artist_text));
            // No album tag was added for the tone, and a file has no stream status, so both of
            // those lines are hidden.
            assertNull(dialogText(R.id.album_text));
            assertEquals("1999", dialogText(R.id.year_text));
            assertNull(dialogText(R.id.shoutcast_text));
            assertEquals("A short tone bundled with the app", dialogText(R.id.description_text));

            // Row 2 is the live stream. Its title line joins the track title and the current song
            // with a blank line between them.
            showTrackInfo(screen, 2);
            assertEquals("Live stream\n\nSong, live", dialogText(R.id.title_text));
            assertNull(dialogText(R.id.artist_text));
            assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBit rate: 128 kbit/s", dialogText(R.id.shoutcast_text));
        } finally {
            harness.close();
        }
    }
}
