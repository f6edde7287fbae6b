package com.welronor.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the player screens as Android would: opened from their dashboard entry, their services
 * bound and started, their remote tracks served from 127.0.0.1:18453 (the address their track
 * lists name). close() ends it all: LocalBroadcastManager outlives a test.
 */
final class PlayerHarness {
    static final String HOST = "http://127.0.0.1:18453/";

    final Application app = RuntimeEnvironment.getApplication();
    /** What the server answers, by path. */
    final Map<String, String> pages = new HashMap<>();
    /** While set, a page is sent in two parts, the second after release. */
    CountDownLatch sending;
    final CountDownLatch release = new CountDownLatch(1);
    final AudioCacheService cache;
    final AudioService audio;
    ActivityController<? extends Activity> controller;
    private final HttpServer server;
    private final ServiceController<AudioCacheService> cacheController;
    private final ServiceController<AudioService> audioController;

    PlayerHarness() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18453), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page != null ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (sending != null && page != null) {
                    out.write(body, 0, 1);
                    out.flush();
                    sending.countDown();
                    release.await();
                    out.write(body, 1, body.length - 1);
                } else {
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away (a cancelled download)
            }
        });
        server.start();
        // every sound lasts 2:05 and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class), cache);
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        bindable(AudioService.class, new Intent("com.welronor.com.audio.action.START", null, app, AudioService.class), audio);
    }

    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
        release.countDown();
        server.stop(0);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        DataSource.reset();
    }

    private void bindable(Class<? extends Service> type, Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /**
     * Opens the screen from its dashboard entry (with the AutoPlayTrack extra unless -1), then
     * runs what it asked the services to do.
     */
    <T extends Activity> T open(Class<T> screen, int autoPlayTrack) {
        MainActivity dashboard = DashboardTest.startDashboard();
        RecyclerView list = dashboard.findViewById(R.id.dashboard_list);
        // every entry laid out, not only those the screen's height shows
        list.layout(0, 0, 1000, 20000);
        String[] names = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        list.getChildAt(Arrays.asList(names).indexOf(screen.getSimpleName())).performClick();
        Intent start = shadowOf(dashboard).getNextStartedActivity();
        if (autoPlayTrack != -1) {
            start.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        ActivityController<T> opened = Robolectric.buildActivity(screen, start).setup();
        controller = opened;
        runServices();
        return opened.get();
    }

    /**
     * Hands each service intent started so far to its service, until none is left; a bind counts
     * as a start.
     */
    void runServices() {
        ShadowLooper.idleMainLooper();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                } else if (type == AudioCacheService.class && intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                } else if (type == AudioService.class) {
                    audio.onStartCommand(intent, 0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The screen's playlist, laid out. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }
}
