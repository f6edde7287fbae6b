/*
 * Robolectric tests of the playlist manager IntentServices. The jobs (save, load with a max age,
 * expand from a web playlist, cancel) run on Audio93753's manager, followed by a save-and-load
 * round trip through every manager in the manifest. Each job runs synchronously through
 * handleIntent. The main looper is then idled so LocalBroadcastManager delivers its broadcasts to
 * the receiver registered in listen, which records them in order. Tests check each outcome three
 * ways: the status from readStatus, the newest broadcast's action and extras, and the manager's
 * static current playlist. listen clears that playlist first because it is static state of the
 * manager class.
 */
package com.welronor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager jobs, sent as the screens send them, through Audio93753's manager; then
 * every manager saving and loading back a playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast." and the job name,
     * while extra keys use the fixed EXTRA prefix.
     */
    private static final String PREFIX = Audio93753_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.welronor.com.PlaylistManager.extra.";
    private static final String FILE = "Audio93753_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, oldest first; lastBroadcast checks only the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        Audio93753_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent with no category matches either way; adding CATEGORY_DEFAULT also lets
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * An explicit intent to Audio93753's manager with the job's full action, for example PREFIX +
     * "action.SAVE".
     */
    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, app, Audio93753_PlaylistManager.class);
    }

    /**
     * Runs a job as the service's worker thread would, then delivers the broadcasts.
     */
    private static void run(Class<?> manager, Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, so the job has finished before run
        // returns.
        Robolectric.buildIntentService(manager.asSubclass(android.app.IntentService.class), intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper; idling it hands them to the
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String name) {
        // Throws if nothing was broadcast, and checks the action of the newest entry only.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast." + name, last.getAction());
        return last;
    }

    /**
     * Two tracks with the id reused as their folder: an ASSET track and a URL track, repeating
     * all. The arrays are parallel by index, and assertTwoTracks expects these same values back
     * after a save and load.
     */
    private static Playlist twoTracks(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.expand(new String[]{"a.mp3", "http://127.0.0.1/b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"ASSET", "URL"}).build();
    }

    private static void assertTwoTracks(String id, Playlist playlist) {
        assertEquals(id, playlist.id);
        assertEquals(id, playlist.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(2, playlist.size());
        assertEquals("a.mp3", playlist.getItemUri(0));
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("B", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).isDownloadable());
    }

    @Test
    public void saveWritesTheScreensPlaylist() {
        Audio93753_PlaylistManager.setCurrentPlaylist(twoTracks("Audio93753/playlist_7"));
        // SAVE writes the current static playlist to the file named in the extra, inside the app's
        // files directory.
        run(Audio93753_PlaylistManager.class, action("SAVE").putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(PlaylistStatus.SAVED, Audio93753_PlaylistManager.readStatus(app));
        assertEquals(FILE, lastBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
    }

    @Test
    public void loadReadsASavedPlaylistUnlessItIsOlderThanTheMaxAge() throws Exception {
        // Writing through PlaylistLoader puts a saved file in place without running a SAVE job.
        new Playlist.PlaylistLoader(twoTracks("Audio93753/playlist_7")).write(app, FILE);
        // createLoadIntent sets no max age, so a file written moments ago loads as FRESH.
        run(Audio93753_PlaylistManager.class, Audio93753_PlaylistManager.createLoadIntent(app, FILE));

        assertEquals(PlaylistStatus.FRESH, Audio93753_PlaylistManager.readStatus(app));
        assertEquals("Audio93753/playlist_7", lastBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTwoTracks("Audio93753/playlist_7", Audio93753_PlaylistManager.getCurrentPlaylist());

        // After 20 ms the file is older than the 10 ms MAX_AGE_MILLISECS of the next load. That
        // load reports STALE instead of loading the file.
        Thread.sleep(20);
        run(Audio93753_PlaylistManager.class, action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE, Audio93753_PlaylistManager.readStatus(app));
        assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadWithNothingSavedReportsNotFound() {
        run(Audio93753_PlaylistManager.class, Audio93753_PlaylistManager.createLoadIntent(app, FILE));

        assertEquals(PlaylistStatus.NOT_FOUND, Audio93753_PlaylistManager.readStatus(app));
        assertEquals("NOT_FOUND", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A load that finds no file leaves the current playlist null.
        assertNull(Audio93753_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandFetchesTheWebPlaylistAndSavesTheResult() throws Exception {
        // The address in R.array.Audio93753_track_files
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18453), 0);
        // The web playlist has a comment line, an absolute URL, an empty line and a relative name.
        // The assertions show that only the two track lines become items, and that b.mp3 resolves
        // against the playlist's directory to /Audio93753/b.mp3 on the same host.
        server.createContext("/Audio93753/playlist.txt", exchange -> {
            byte[] body = "# two tracks\nhttp://127.0.0.1:18453/music/a.mp3\n\nb.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The extras name the screen's four parallel resource arrays and the file to save to, and
        // ask for a save once expansion is done.
        Intent expand = action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio93753_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio93753_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio93753_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio93753_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertTrue(Playlist.isExpandable(app, R.array.Audio93753_track_types, R.array.Audio93753_track_files));
        try {
            // The screen hands over an empty playlist with its id and modes.
            Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
            // The id comes from path, and the shuffle mode is set here; the expanded playlist must
            // keep both.
            shell.path = "Audio93753/playlist_7";
            shell.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            Audio93753_PlaylistManager.setCurrentPlaylist(shell.build());
            run(Audio93753_PlaylistManager.class, expand);
        } finally {
            // Stopping the server in finally frees port 18453 even if the job throws. The second
            // expand below relies on the server being gone.
            server.stop(0);
        }

        assertEquals(PlaylistStatus.SAVED, Audio93753_PlaylistManager.readStatus(app));
        // PLAYLIST_EXPANDED is the first broadcast and PLAYLIST_SAVED the last.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        lastBroadcast("PLAYLIST_SAVED");
        Playlist expanded = Audio93753_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio93753/playlist_7", expanded.id);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(2, expanded.size());
        assertEquals("http://127.0.0.1:18453/music/a.mp3", expanded.getItemUri(0));
        assertEquals("http://127.0.0.1:18453/Audio93753/b.mp3", expanded.getItemUri(1));
        assertTrue(expanded.getItem(1).isDownloadable());

        // With nothing serving the web playlist
        run(Audio93753_PlaylistManager.class, expand);
        // With nothing listening, the fetch fails. The status and an ERROR broadcast both report
        // ERROR_EXPANDING.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio93753_PlaylistManager.readStatus(app));
        assertEquals("ERROR_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        // A failed expand keeps the playlist from the earlier expand as the current one.
        assertEquals(expanded, Audio93753_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsTheManagersJobs() throws Exception {
        new Playlist.PlaylistLoader(twoTracks("Audio93753/playlist_7")).write(app, FILE);
        // CANCEL is taken on the main thread, ahead of the jobs queued for the worker thread
        Audio93753_PlaylistManager manager = Robolectric.buildIntentService(Audio93753_PlaylistManager.class).create().get();
        // Calling onStartCommand directly delivers CANCEL before the job. onHandleIntent then runs
        // the LOAD on the test thread, and it sees the cancel.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(Audio93753_PlaylistManager.createLoadIntent(app, FILE));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio93753_PlaylistManager.readStatus(app));
        assertEquals("CANCELLED_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        // A cancelled load sets no playlist, even though a valid file was written.
        assertNull(Audio93753_PlaylistManager.getCurrentPlaylist());

        // A cancel ahead of an expand is reported once, and its status stays
        broadcasts.clear();
        Audio93753_PlaylistManager.setCurrentPlaylist(twoTracks("Audio93753/playlist_7"));
        // A new manager instance, so the second cancel is independent of the first.
        manager = Robolectric.buildIntentService(Audio93753_PlaylistManager.class).create().get();
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(action("EXPAND").putExtra(EXTRA + "FILENAME", FILE));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio93753_PlaylistManager.readStatus(app));
        // Exactly one broadcast, the ERROR: neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED follows
        // the cancel.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Each manager registered in the manifest, through its own static API (found by signature, as
     * its names differ): hand it a playlist, SAVE, forget it, LOAD it back.
     */
    @Test
    public void everyManagerSavesAndLoadsBackAPlaylist() throws Exception {
        // Services come from the manifest through GET_SERVICES, and managers are recognised by the
        // _PlaylistManager suffix of their class name.
        ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        int managers = 0;
        for (ServiceInfo service : services) {
            if (!service.name.endsWith("_PlaylistManager")) {
                continue;
            }
            managers++;
            Class<?> manager = Class.forName(service.name);
            // For example, Audio93753_PlaylistManager gives the name Audio93753 and the file
            // Audio93753_playlist.json.
            String name = manager.getSimpleName().replace("_PlaylistManager", "");
            String file = name + "_playlist.json";
            // Each static API is found by its signature: void(Playlist) sets the playlist,
            // String() returns the prefix, PlaylistStatus(ContextWrapper) reads the status,
            // Intent(Context, String) builds the load intent and Playlist() returns the current
            // playlist.
            Method set = staticMethod(manager, void.class, Playlist.class);
            set.invoke(null, twoTracks(name + "/playlist_1"));
            String prefix = (String) staticMethod(manager, String.class).invoke(null);
            assertEquals("com.welronor.com." + name + ".PlaylistManager.", prefix);
            run(manager, new Intent(prefix + "action.SAVE", null, app, manager).putExtra(EXTRA + "FILENAME", file));
            assertEquals(name, PlaylistStatus.SAVED, staticMethod(manager, PlaylistStatus.class, ContextWrapper.class).invoke(null, app));

            // The cast to Object passes null as one argument instead of as a null argument array.
            set.invoke(null, (Object) null);
            run(manager, (Intent) staticMethod(manager, Intent.class, Context.class, String.class).invoke(null, app, file));
            assertEquals(name, PlaylistStatus.FRESH, staticMethod(manager, PlaylistStatus.class, ContextWrapper.class).invoke(null, app));
            Playlist loaded = (Playlist) staticMethod(manager, Playlist.class).invoke(null);
            assertNotNull(name, loaded);
            assertTwoTracks(name + "/playlist_1", loaded);
        }
        // The count fails the test if a manager is added to or removed from the manifest without
        // updating it here.
        assertEquals(26, managers);
    }

    /**
     * Returns the first declared static, non-synthetic method with exactly this return type and
     * parameter list, and makes it accessible. If several methods match, which one is returned
     * depends on getDeclaredMethods order, which Java leaves unspecified. Throws AssertionError
     * when none matches.
     */
    private static Method staticMethod(Class<?> owner, Class<?> returns, Class<?>... parameters) {
        for (Method method : owner.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && java.util.Arrays.equals(method.getParameterTypes(), parameters) && !method.isSynthetic()) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(owner.getSimpleName() + " has no static " + returns.getSimpleName() + " method for its job");
    }
}
