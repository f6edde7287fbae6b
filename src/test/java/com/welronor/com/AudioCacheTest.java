/*
 * Checks the audio cache end to end: the test sends DOWNLOAD and DELETE commands straight to
 * AudioCacheService, then takes the FileDownloader, AudioCacheSaver and AudioCacheLoader intents
 * that the service queued and runs each one by hand on the test thread. An in-process HTTP server
 * on a free loopback port returns the same seeded 3 MiB body for every path. Paths under /slow
 * pause partway so that a cancel can arrive mid-transfer. A local receiver records every cache
 * broadcast as a short string in `broadcasts`, and each test checks that list together with the
 * service's index and the files on disk.
 */
package com.welronor.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * The audio cache's jobs: AudioCacheService with FileDownloader and the index services, driven as
 * Android would (the intents they start are run here), the tracks served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Shared prefix of the extra keys, used here for the STATUS extra read from broadcasts and the
     * FROM_URI extra put on commands.
     */
    private static final String EXTRA = "com.welronor.com.extra.";

    /** Larger than FileDownloader's 2 MiB progress step, so a download reports progress once. */
    private final byte[] track = new byte[3 * 1024 * 1024];
    /**
     * Counted down by the server once it has flushed the first 1024 bytes of a /slow response, so
     * the test knows the download is under way before it cancels.
     */
    private final CountDownLatch sending = new CountDownLatch(1);
    /**
     * Holds the /slow handler after its first 1024 bytes until the test counts this down, so the
     * cancel lands while the transfer is still open.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Entries are either a bare action such as "DOWNLOADED" or an action followed by a space and
     * its STATUS extra, in the order the broadcasts were delivered.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the shared action prefix so the assertions can compare short names such as
            // "ALREADY_IN_CACHE".
            String action = intent.getAction().replace("com.welronor.com.AudioCache.broadcast.", "");
            String status = intent.getStringExtra(EXTRA + "STATUS");
            broadcasts.add(status != null ? action + " " + status : action);
        }
    };

    @Before
    public void setUp() throws IOException {
        // AsyncTask work now runs at once on the calling thread, so anything the service hands to
        // an AsyncTask has finished by the time a command returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fixed seed gives the same bytes on every run; the download test compares the cached
        // file against this array byte for byte.
        new Random(1).nextBytes(track);
        // Port 0 lets the OS pick a free port; url() reads the chosen port back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared up front, so the client expects 3 MiB even when a /slow
            // response stalls after 1024 bytes.
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    out.write(track, 0, 1024);
                    out.flush();
                    sending.countDown();
                    release.await();
                    out.write(track, 1024, track.length - 1024);
                } else {
                    out.write(track);
                }
            } catch (IOException | InterruptedException x) {
                // the client went away (a cancelled download)
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Each name here must carry the same prefix that the receiver strips, or those broadcasts
        // would never reach the list.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction("com.welronor.com.AudioCache.broadcast." + action);
        }
        // An intent matches a filter only if every one of its categories is in that filter, so
        // this line lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        startService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        // Clears the statically registered index for audio_cache.dat so the next test starts with
        // nothing of this test's cache in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server.stop(0);
    }

    /** Starts the service and sets its index file, as a player screen does once it is bound. */
    private void startService() {
        // create() runs only onCreate; start commands come later through command(), which calls
        // onStartCommand directly with start id 1.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentFile("audio_cache.dat");
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void command(String action, String url) {
        Intent intent = new Intent("com.welronor.com.AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", url);
        service.onStartCommand(intent, 0, 1);
    }

    /** The next intent that started a service of the given class; the others before it are passed over. */
    private static Intent started(Class<?> type) {
        // Each getNextStartedService call removes one intent from the application's queue, so
        // skipped intents are gone for good; the method returns null once the queue is empty.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** Runs the download that the service started, then hands the downloader's broadcasts on. */
    private void runDownloader() {
        Intent intent = started(FileDownloader.class);
        // onHandleIntent is called on the test thread, so the whole HTTP download finishes before
        // this returns; idling the main looper then delivers the local broadcasts it posted.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private void runLoader() {
        // Same pattern as runDownloader, for the next queued index-load intent.
        Intent load = started(AudioCacheLoader.class);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        ShadowLooper.idleMainLooper();
    }

    private void download(String url) {
        command("DOWNLOAD", url);
        runDownloader();
    }

    @Test
    public void downloadsTrackIntoCacheWithNotification() throws IOException {
        String url = url("track.mp3");
        command("DOWNLOAD", url);
        // The foreground notification already exists at command time, before any byte has been
        // fetched; foreground is checked again as stopped once the download is done.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
        runDownloader();
        assertTrue(broadcasts.toString(), broadcasts.contains("DOWNLOADING") && broadcasts.contains("DOWNLOADED"));
        assertTrue(service.isCached(url));
        assertArrayEquals(track, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedTrackIsAlreadyInCache() {
        String url = url("track.mp3");
        download(url);
        broadcasts.clear();
        command("DOWNLOAD", url);
        ShadowLooper.idleMainLooper();
        // runDownloader already took the first downloader intent, so null here means the second
        // DOWNLOAD queued no new download.
        assertEquals(null, started(FileDownloader.class));
        assertTrue(broadcasts.toString(), broadcasts.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String url = url("slow.mp3");
        command("DOWNLOAD", url);
        Intent intent = started(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        sending.await();
        service.cancelDownload(url);
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        release.countDown();
        worker.join();
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(broadcasts.toString(), broadcasts.contains("ERROR"));
        assertFalse(new File(service.getItemPath(url)).exists());
        // An empty cache directory shows that no partial file survives the cancel under any name.
        assertFalse(new File(service.getCacheDirectory()).list().length > 0);
    }

    @Test
    public void deletesCachedTrack() {
        String url = url("track.mp3");
        download(url);
        String path = service.getItemPath(url);
        command("DELETE", url);
        ShadowLooper.idleMainLooper();
        assertTrue(broadcasts.toString(), broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void unreachableUrlGivesError() throws IOException {
        int port;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the download's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/track.mp3";
        download(url);
        assertTrue(broadcasts.toString(), broadcasts.contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
    }

    @Test
    public void indexSurvivesRestart() {
        String url = url("track.mp3");
        download(url);
        // Changing the size makes the service queue a save, which the next line takes from the
        // queue and runs.
        service.setItemSize(url, 42);
        Intent save = started(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        ShadowLooper.idleMainLooper();
        controller.destroy();
        // a new process: nothing of the index is left in memory
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        startService();
        runLoader();
        assertTrue(service.isCached(url));
        assertEquals(42, service.getCacheItem(url).size);
    }

    @Test
    public void screenIndexIsMergedAndDeleted() throws IOException {
        File screenFile = service.getFileStreamPath("Audio93847_cache.dat");
        AudioCacheMap screenIndex = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        screenIndex.setItemFlag(url("old.mp3"), true);
        screenIndex.writeTo(screenFile);
        service.mergeAndDeleteCache("Audio93847_cache.dat");
        runLoader(); // audio_cache.dat, not there yet
        runLoader();
        assertTrue(service.isCached(url("old.mp3")));
        // After the merge the separate index file is removed while its entry stays in the
        // service's index.
        assertFalse(screenFile.exists());
    }
}
