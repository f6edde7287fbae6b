/*
 * Drives Audio93853 end to end through PlayerHarness, which serves the pages map over HOST and
 * runs the started services on request. It also exposes the AudioService and AudioCacheService the
 * screen binds. Each test opens the screen through open, which also stores the ActivityController
 * used for recreate and teardown, so open must come before any controller call. Actions that start
 * services need runServices before their effects can be asserted. Context menu entries are found
 * by the group ids the adapter and screen give them and fed back through onContextItemSelected, as
 * a long press and a pick would.
 */
package com.welronor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the first player screen, Audio93853, each started from its dashboard entry, with
 * its services run as Android would run them and its remote tracks served from 127.0.0.1 (the
 * address its track list names).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93853Test {
    private static final String HOST = PlayerHarness.HOST;
    private static final String TRACK = HOST + "Audio93853/track.mp3";
    /**
     * The group of the context-menu entry that opens the track-info dialog.
     */
    private static final int TRACK_INFO = 6;

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerHarness harness;
    private Map<String, String> pages;
    /**
     * Taken from the harness so assertions see the same service instances the screen binds to.
     */
    private AudioCacheService cache;
    private AudioService audio;
    /**
     * Set by each open call, so it always refers to the most recently opened screen.
     */
    private ActivityController<Audio93853> controller;

    @Before
    public void setUp() throws IOException {
        harness = new PlayerHarness();
        pages = harness.pages;
        cache = harness.cache;
        audio = harness.audio;
        // The web playlist names track.mp3 relative to its own folder, so it expands to TRACK, the
        // second row.
        pages.put("/Audio93853/playlist.txt", "track.mp3\n");
        pages.put("/Audio93853/track.mp3", "an mp3 track");
        // The live stream's status page, read in the familiar SHOUTcast field order. Here that is
        // 3 current listeners, status 1 (online), peak 7, max 100, 2 unique, 128 kbit/s and then
        // the song, which keeps its own comma because it is the last field.
        pages.put("/7.html", "<html><body>3,1,7,100,2,128,Song, live</body></html>");
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private Audio93853 open() {
        // The ordinary opening, without the track index that autoPlayTrackExtraPlaysThatTrack
        // passes.
        return open(-1);
    }

    @SuppressWarnings("unchecked")
    private Audio93853 open(int autoPlayTrack) {
        Audio93853 screen = harness.open(Audio93853.class, autoPlayTrack);
        // The harness keeps the controller untyped, so it is cast back to this screen's type for
        // recreate and the lifecycle calls.
        controller = (ActivityController<Audio93853>) harness.controller;
        return screen;
    }

    /** Opens the screen and taps its first row, the tone. */
    private Audio93853 openPlayingTheTone() {
        Audio93853 screen = open();
        // The click reaches the adapter's RowHolder, and the screen then asks AudioService to play
        // row 0. runServices lets that start command be handled before the caller asserts.
        list(screen).getChildAt(0).performClick();
        runServices();
        return screen;
    }

    private void runServices() {
        harness.runServices();
    }

    private static RecyclerView list(Audio93853 screen) {
        return PlayerHarness.list(screen);
    }

    private static String rowText(Audio93853 screen, int row) {
        return ((TextView) list(screen).getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    /** The entry of the given group in the row's context menu, as a long press builds it. */
    private static MenuItem contextItem(Audio93853 screen, int row, int group) {
        // The row's own createContextMenu runs its listener, so the menu holds the screen's
        // entries and the adapter's groups just as a long press builds them.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Null when no entry has the group, which lets tests assert that an entry is absent.
        return null;
    }

    private static void select(Audio93853 screen, int row, int group) {
        // Robolectric prepares a managed dialog only when it creates it, Android each time it shows
        screen.removeDialog(2);
        // The screen must report the entry as handled. Idling the main looper then lets the
        // dialogs, toasts and task results it posts take effect.
        assertTrue(screen.onContextItemSelected(contextItem(screen, row, group)));
        ShadowLooper.idleMainLooper();
    }

    private static Menu optionsMenu(Audio93853 screen) {
        // Creating and then preparing the menu mirrors the system, so checked states and action
        // views match what the user would see.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void click(Audio93853 screen, int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private static String text(Audio93853 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view reads as null, so tests can tell a missing tag from an empty one.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private Intent startedService(Class<?> type) {
        // Each intent taken from the queue is consumed, matching or not, so repeated calls return
        // successive starts of a type in order; null means none is left.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void listShowsThePlaylistWithTheWebPlaylistExpanded() {
        Audio93853 screen = open();
        // Three rows: the bundled tone, the one track from the expanded web playlist, and the live
        // stream.
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Tone", rowText(screen, 0));
        assertEquals(TRACK, rowText(screen, 1));
        assertEquals("Live stream", rowText(screen, 2));
        // the screen's controls take the theme's primary colour
        assertEquals(ThemeUtils.getAttrColor(screen, R.attr.colorPrimary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void tappingARowPlaysItThroughTheService() {
        Audio93853 screen = openPlayingTheTone();
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals("tone.wav", audio.getCurrentItem().uri);
        assertTrue(list(screen).getChildAt(0).isActivated());
        assertFalse(list(screen).getChildAt(1).isActivated());
        assertEquals("Tone", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Stopped after its services' process died, the screen leaves no binding behind
        List<ServiceConnection> connections = new ArrayList<>();
        // Only connections whose class belongs to the screen's own classes are taken, and each is
        // told its service has gone.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connection.getClass().getName().startsWith(Audio93853.class.getName())) {
                connections.add(connection);
                connection.onServiceDisconnected(null);
            }
        }
        // The screen holds exactly two bindings while playing.
        assertEquals(2, connections.size());
        controller.pause().stop().destroy();
        harness.controller = null;
        // removeAll returns false only if none of those connections is still bound after destroy.
        assertFalse(shadowOf(app).getBoundServiceConnections().removeAll(connections));
    }

    @Test
    public void controlsPauseResumeSkipAndStop() {
        Audio93853 screen = openPlayingTheTone();
        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // the time blinks while paused
        View time = screen.findViewById(R.id.time_current);
        // Half a second after pausing, the blinking current-time view is in its hidden phase.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(screen, R.id.next);
        assertEquals(TRACK, audio.getCurrentItem().uri);
        assertTrue(list(screen).getChildAt(1).isActivated());
        click(screen, R.id.prev);
        assertEquals("tone.wav", audio.getCurrentItem().uri);

        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.stop));
        runServices();
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarSeeksAndTheTimesShow() {
        Audio93853 screen = openPlayingTheTone();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar's range is the track duration in milliseconds. 125000 ms is 125 s, which
        // TimeFormatter writes as 2 minutes and 05 seconds, "2:05".
        assertEquals(125000, bar.getMax());
        assertEquals("2:05", text(screen, R.id.time_total));
        // Reported as a user change (true), as a drag would be. 61000 ms then formats as "1:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(61000, audio.getCurrentPosition());
        assertEquals("1:01", text(screen, R.id.time_current));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        Audio93853 screen = open(2);
        // Index 2 is the live stream row, whose address is the stream path under HOST.
        assertEquals(HOST + "Audio93853/stream", audio.getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertTrue(list(screen).getChildAt(2).isActivated());

        // Stopped and then turned, the screen does not start the track again
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.stop));
        // The recreated screen gets the same intent with its auto-play extra, and the stopped
        // state after runServices shows it is not replayed.
        controller.recreate();
        runServices();
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
    }

    @Test
    public void refreshExpandsTheWebPlaylistAgain() {
        Audio93853 screen = open();
        // Changed before the refresh, so the second expansion adds other.mp3 after track.mp3 and
        // before the live stream, giving 4 rows.
        pages.put("/Audio93853/playlist.txt", "track.mp3\nother.mp3\n");
        MenuItem refresh = optionsMenu(screen).findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The refresh item carries an action view while the expansion runs and loses it once
        // runServices lets the job finish.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        runServices();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals(HOST + "Audio93853/other.mp3", rowText(screen, 2));
    }

    @Test
    public void trackInfoShowsTheFileTags() {
        // The bundled tone is read through a file descriptor, which this transform keys as
        // "bundled tone". The metadata below then reaches the asset, while the web track is keyed
        // by its address.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled tone");
        ShadowMediaMetadataRetriever.addMetadata("bundled tone", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("bundled tone", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web songs");
        Audio93853 screen = open();
        select(screen, 0, TRACK_INFO);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("Ann", dialogText(R.id.artist_text));
        // The tone has an artist and a year but no album, so the album line is hidden.
        assertNull(dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("A short tone bundled with the app", dialogText(R.id.description_text));

        select(screen, 1, TRACK_INFO);
        // The web track has no title, so the dialog shows the no-title string; only its album tag
        // is set.
        assertEquals(screen.getString(R.string.track_has_no_title), dialogText(R.id.title_text));
        assertEquals("Web songs", dialogText(R.id.album_text));
        assertNull(dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoShowsTheStreamsShoutcastStatus() {
        Audio93853 screen = open();
        select(screen, 2, TRACK_INFO);
        // The stream title is followed by a blank line and the song that the status page reports.
        assertEquals("Live stream\n\nSong, live", dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBit rate: 128 kbit/s", dialogText(R.id.shoutcast_text));

        // a stream without a status page is not asked again
        pages.remove("/7.html");
        select(screen, 2, TRACK_INFO);
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        // Even with a page back, here one with zero status and listeners, the status text stays
        // hidden.
        pages.put("/7.html", "<html><body>0,0,7,100,0,0,</body></html>");
        select(screen, 2, TRACK_INFO);
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoDialogIsKeptAcrossRecreation() {
        Audio93853 screen = open();
        select(screen, 2, TRACK_INFO);
        controller.recreate();
        runServices();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live stream\n\nSong, live", dialogText(R.id.title_text));
        // After recreation the dialog is shown again with its stream status, and the list keeps
        // the expanded three rows.
        assertEquals(3, list(controller.get()).getAdapter().getItemCount());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundsAfterAskingForThePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings access starts denied, so picking the ringtone entry leads through the
        // explanation dialog to the system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio93853 screen = open();
        select(screen, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings with access now allowed moves on to the storage permission
        // request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        select(screen, 0, 2);
        select(screen, 0, 3);
        // Three starts in order: the ringtone request (1) that waited on the permissions, then the
        // notification (2) and alarm (4) requests from groups 2 and 3. These are the
        // RingtoneManager type values.
        for (int type : new int[] {1, 2, 4}) {
            Intent set = startedService(SetRingtoneService.class);
            assertEquals(type, set.getIntExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals("tone.wav", ((AudioItem) set.getParcelableExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM")).uri);
            assertEquals("Audio93853/playlist_6", set.getStringExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER"));
        }

        // a live stream is never a sound
        select(screen, 2, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, "notification sound"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsAndDeletesATrackFromItsContextMenu() {
        Audio93853 screen = open();
        // Group 11 is the adapter's download-and-play entry, which a bundled track never gets
        // because it is not downloadable.
        assertNull("a bundled track is not downloaded", contextItem(screen, 0, 11));
        select(screen, 1, 11);
        runServices();
        assertTrue(cache.isCached(TRACK));
        // then plays the downloaded copy
        assertEquals(TRACK, audio.getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        // Playback uses the cached file rather than the address.
        assertFalse(audio.isStreaming());
        // Once the track is cached, the download entries give way to delete-download (group 19).
        assertNull(contextItem(screen, 1, 11));
        String path = cache.getItemPath(TRACK);
        assertTrue(new File(path).exists());

        select(screen, 1, 19);
        runServices();
        assertFalse(cache.isCached(TRACK));
        assertFalse(new File(path).exists());
        // After deletion the file is gone and the download entries are offered again.
        assertNotNull(contextItem(screen, 1, 11));
    }

    @Test
    public void cancelsADownloadAndResetsAPosition() throws Exception {
        Audio93853 screen = open();
        // Set before the download starts, so the harness counts it down once the transfer is under
        // way and then holds the transfer until release.
        harness.sending = new CountDownLatch(1);
        select(screen, 1, 12);
        Intent download = startedService(FileDownloader.class);
        // The downloader is driven by hand, with onHandleIntent on a worker thread as
        // IntentService would run it. This lets the cancel arrive through onStartCommand while the
        // transfer is still held.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        harness.sending.await();
        ShadowLooper.idleMainLooper();
        // Group 13 is cancel-download, offered because the track is now queued or downloading.
        select(screen, 1, 13);
        downloader.onStartCommand(startedService(FileDownloader.class), 0, 2);
        // Releasing the held transfer only after the cancel has been delivered makes the download
        // end as CANCELLED.
        harness.release.countDown();
        worker.join();
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(TRACK).state);
        assertFalse(cache.isCached(TRACK));

        cache.setItemSize(TRACK, 42000);
        // Group 18, reset position, brings the cached item's recorded size from 42000 back to 0.
        select(screen, 1, 18);
        assertEquals(0, cache.getCacheItem(TRACK).size);
    }

    @Test
    public void shuffleAndRepeatShowTheirModesAndAreKeptAcrossRestarts() {
        Audio93853 screen = open();
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        android.graphics.ColorFilter off = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        android.graphics.ColorFilter on = shuffle.getColorFilter();
        // Shuffle's colour filter changes when it turns on, and repeat's later matches the same
        // "on" filter.
        assertNotEquals(off, on);
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(on, repeat.getColorFilter());
        // Repeat cycles from the current song, to all songs, to off, with a toast at each step.
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, repeat.getColorFilter());

        Menu menu = optionsMenu(screen);
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        // The menu choices update the indicators just as the buttons do.
        assertEquals(off, shuffle.getColorFilter());
        assertEquals(on, repeat.getColorFilter());

        controller.pause().stop().destroy();
        screen = open();
        menu = optionsMenu(screen);
        // Both choices survive destroying the screen and opening it again, both in the checked
        // menu items and in the repeat indicator.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(on, ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }
}
