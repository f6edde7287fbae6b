/*
 * Drives AudioService, SoundboardService, Audio93753_PlaylistManager and SetRingtoneService with
 * the same intents the screens send, calling onStartCommand or handleIntent directly. After each
 * call the test idles the main looper so posted work and broadcasts have run before any assertion.
 * A media-info provider makes every source last 1000 ms with no preparation delay, so track ends
 * can be reached by advancing the clock. A receiver keeps every matching local broadcast intent in
 * order, and sent() pulls out one extra per action. Most tests share one three-item playlist: an
 * asset, and two paths under the app's files directory.
 */
package com.welronor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback jobs, sent to the services as the screens send them. Robolectric's MediaPlayer
 * stands for the device's: every sound lasts a second and is prepared at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the playback broadcast actions; sent() and the raw intent checks prepend it to the
     * short names.
     */
    private static final String BROADCAST = "com.welronor.com.broadcast.";
    private static final String EXTRA = "com.welronor.com.extra.";
    /**
     * Prefix shared by SetRingtoneService's extras and its two result actions.
     */
    private static final String RINGTONE = "com.welronor.com.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The asset tone that the web screen ships, and two files, the last with no title.
     */
    private final Playlist playlist = playlist(new String[]{"tone.wav", file("b.wav"), file("c.wav")}, "ASSET", "URL", "URL");

    @Before
    public void listen() {
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration with no delay, so prepare
        // completes at once and idleFor(1000) reaches a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addAction(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        // An intent matches only if all of its categories are in the filter, so the default
        // category is added to accept broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String file(String name) {
        return app.getFilesDir() + "/" + name;
    }

    private static Playlist playlist(String[] files, String... types) {
        // The third title is empty; tests use it to check the fallback to the item's address in
        // the now-playing text and error messages.
        String[] titles = {"A", "B", ""};
        // "Html158538" becomes the playlist id, which the download-then-play test expects back
        // after the manager loads the saved playlist.
        return new Playlist.PlaylistExpander("Html158538", "Sounds")
                .expand(files, titles, new String[]{"", "", ""}, types).build();
    }

    private <T extends AudioService> T start(Class<T> type) {
        // Sets the playlist, start position and auto-start on the new service before it receives
        // any command, so nothing plays until a test sends play().
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setAutoStart(false);
        return service;
    }

    private static void command(AudioService service, String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        // Idling runs whatever the service posted to the main thread, including preparation and
        // the local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(AudioService service, int index) {
        // Uses the service's own play action because the action differs by subclass;
        // SoundboardService answers with its soundboard PLAY action.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the given extra from each broadcast with the given short action name, oldest first;
     * an intent without the extra contributes null.
     */
    private List<String> sent(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    private static ShadowMediaPlayer.State playerState(AudioService service) {
        return shadowOf(service.player).getState();
    }

    @Test
    public void playsATrackOfThePlaylist() {
        AudioService service = start(AudioService.class);
        play(service, 0);

        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(service));
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        // The state broadcasts run Preparing then Playing, because the shadow player prepares with
        // no delay.
        assertEquals(List.of("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("A (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pausesAndResumes() {
        AudioService service = start(AudioService.class);
        play(service, 0);
        PlaybackControl player = service.player;

        command(service, service.getPauseAction());
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState(service));

        // Play on the same track goes on from where it paused, with the same player
        play(service, 0);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Resuming keeps the same player object instead of building a new one.
        assertSame(player, service.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(service));
    }

    @Test
    public void stops() {
        AudioService service = start(AudioService.class);
        play(service, 0);
        command(service, service.getStopAction());

        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertNull(service.player);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(List.of("Preparing", "Playing", "Stopped"), sent("STATE_CHANGED", "STATE"));
    }

    /**
     * Trace with three tracks. With repeat off, playing 2 then rewinding gives 1 and skipping
     * gives 2 again; skipping past the last track stops playback. Rewinding after a seek to 500
     * restarts track 0 at position 0. With repeat all, rewinding from 0 wraps to 2 and skipping
     * from 2 wraps to 0. A track's natural end then moves on, here from 0 to 1.
     */
    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        AudioService service = start(AudioService.class);
        play(service, 2);
        command(service, service.getRewindAction());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        command(service, service.getSkipAction());
        assertSame(playlist.getItem(2), service.getCurrentItem());

        // Repeat off: past the last track playback stops; before the first the track starts again
        command(service, service.getSkipAction());
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        play(service, 0);
        service.seekTo(500);
        command(service, service.getRewindAction());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(0, service.getCurrentPosition());

        // Repeat all wraps both ways, and the end of a track plays the next
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service, service.getRewindAction());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        command(service, service.getSkipAction());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // Advancing the clock by the 1000 ms duration makes the shadow player finish the track,
        // which fires the completion handling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertSame(playlist.getItem(1), service.getCurrentItem());

        // Repeat one plays the track again at its end
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the same 1000 ms completion replays item 1 instead of advancing, and the
        // player is left started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(service));

        // Shuffled, skipping follows the playlist's drawn order
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Index -1 sits before the first item, so the next MANUAL advance lands on the first entry
        // of the shuffled order.
        playlist.setCurrentIndex(-1);
        int[] order = new int[3];
        for (int i = 0; i < 3; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            order[i] = playlist.getCurrentIndex();
        }
        // The index is reset so that the service's three skips replay the order recorded just
        // above, from its start.
        playlist.setCurrentIndex(-1);
        for (int i = 0; i < 3; i++) {
            command(service, service.getSkipAction());
            assertSame(playlist.getItem(order[i]), service.getCurrentItem());
        }
    }

    @Test
    public void seeks() {
        AudioService service = start(AudioService.class);
        play(service, 0);
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(400, service.getCurrentPosition());
        // Seeking must leave POSITION_CHANGED as the latest broadcast, carrying the new position;
        // the default of -1 exposes a missing extra.
        Intent moved = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "POSITION_CHANGED", moved.getAction());
        assertEquals(400, moved.getIntExtra(EXTRA + "SEEK_POSITION", -1));
    }

    @Test
    public void tellsWhatIsPlayingBeforeItPrepares() {
        AudioService service = start(AudioService.class);
        play(service, 0);
        assertEquals("A", service.getNowPlayingText());
        // The now-playing text is broadcast first and the Preparing state third, so listeners
        // learn the title before the player prepares.
        assertEquals(BROADCAST + "NOW_PLAYING_TEXT_CHANGED", broadcasts.get(0).getAction());
        assertEquals("Preparing", broadcasts.get(2).getStringExtra(EXTRA + "STATE"));

        // A track with no title shows its address
        play(service, 2);
        assertEquals(List.of("A", file("c.wav")), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test
    public void reportsAnItemThatCannotPlay() {
        AudioService service = start(AudioService.class);
        // Three different failures, one per item: the asset "missing.wav" cannot be opened,
        // c.wav's data source throws an IOException, and b.wav starts but then reports an error
        // through its listener.
        service.setPlaylist(playlist(new String[]{"missing.wav", file("b.wav"), file("c.wav")}, "ASSET", "URL", "URL"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(file("c.wav")), new IOException());

        play(service, 0);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        play(service, 2);
        // The player fails while it plays
        play(service, 1);
        shadowOf(service.player).invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Each failure yields one error broadcast naming the item's title, or its path when the
        // title is empty, and each leaves the service stopped.
        assertEquals(List.of("Unable to play A", "Unable to play " + file("c.wav"), "Unable to play B"),
                sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void aPassingLossOfAudioFocusPausesUntilTheFocusReturns() {
        AudioService service = start(AudioService.class);
        play(service, 0);
        // A transient loss pauses; the next focus gain restarts the same track on the same player.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(service));
    }

    @Test
    public void downloadThenPlayLoadsItsPlaylistByIdAndPlays() throws Exception {
        new Playlist.PlaylistLoader(playlist).write(app, "Audio93753_playlist.json");
        // This service gets no playlist beforehand; it must obtain it through the load
        // PendingIntent that travels in the play intent.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio93753_PlaylistManager.createLoadIntent(app, "Audio93753_playlist.json");
        Intent play = new Intent("com.welronor.com.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Html158538")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio93753_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "B")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Before any playlist has loaded, the TITLE extra already sets the now-playing text.
        assertEquals("B", service.getNowPlayingText());

        // The service had the manager load the playlist; it plays once the manager has
        Intent sentToManager = shadowOf(app).getNextStartedService();
        if (!sentToManager.getComponent().getClassName().equals(Audio93753_PlaylistManager.class.getName())) {
            // the first was its look for a running cache
            sentToManager = shadowOf(app).getNextStartedService();
        }
        // Running the manager's intent loads the JSON written above; after the idle, the service
        // has the playlist with id Html158538 and plays index 1, whose URI is the b.wav path.
        Robolectric.buildIntentService(Audio93753_PlaylistManager.class, sentToManager).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Html158538", service.getPlaylist().id);
        assertEquals(file("b.wav"), service.getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void soundboardPlaysAndPausesByItsActionsAndWhenHeadphonesAreUnplugged() {
        SoundboardService service = start(SoundboardService.class);
        // Stopped, unplugging is ignored, while its PAUSE action ends the started service
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        command(service, "com.welronor.com.soundboard.action.PAUSE");
        assertTrue(shadowOf(service).isStoppedBySelf());

        play(service, 0);
        assertEquals("com.welronor.com.soundboard.action.PLAY", service.getPlayAction());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // The soundboard routes playback on the ring stream, unlike the default service.
        assertEquals(AudioManager.STREAM_RING, shadowOf(service.player).getTheAudioStreamType());

        command(service, "com.welronor.com.soundboard.action.PAUSE");
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        play(service, 0);
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        // Unplugging while playing pauses the player instead of stopping it.
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState(service));
    }

    @Test
    public void setsTheRingtoneTheNotificationSoundAndTheAlarmSound() {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // With the insert counter at 0, the three inserts get ids 1, 2 and 3, which is the content
        // URI each round builds as i + 1.
        resolver.setNextDatabaseIdForInserts(0);
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // Captures the bytes the service writes into the new media entry so the copied length
            // can be checked.
            resolver.registerOutputStream(sound, copy);
            setSound("tone.wav", types[i]);

            assertEquals(RINGTONE + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            // The i-th insert sets to true the MediaStore flag column that matches its sound type.
            assertEquals(true, resolver.getInsertStatements().get(i).getContentValues().getAsBoolean(flags[i]));
            // The copied length must come out to the same value in each of the three rounds.
            assertEquals(4044, copy.size());
        }

        // A sound that cannot be read sets nothing
        setSound("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(RINGTONE + "ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        // The insert count stays at 3, so an unreadable asset leaves no media entry behind.
        assertEquals(3, resolver.getInsertStatements().size());
    }

    private void setSound(String asset, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(RINGTONE + "AUDIO_ITEM", new AudioItem(asset, "Tone", "", AudioItem.TrackType.ASSET))
                .putExtra(RINGTONE + "AUDIO_FOLDER", "Html158538")
                .putExtra(RINGTONE + "RINGTONE_TYPE", type);
        // handleIntent runs the whole job on the test thread; the idle that follows delivers its
        // result broadcast, which the caller then reads as the last one in the list.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
