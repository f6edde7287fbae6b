package com.welronor.com;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The playback service that every player screen binds and starts. A screen hands it a playlist,
 * then sends PLAY with the TRACK_INDEX to play, PAUSE, STOP, SKIP (next) and REWIND (previous).
 * It plays asset items from the playlist's asset folder, items that AudioCacheService holds from
 * their cached file, and other items from their address. It tells the screens what it does
 * through local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED, ERROR) and shows a notification while it plays. Subclasses such as
 * SoundboardService change its actions, stream, notification id and audio focus request.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    public enum FocusState { Focused, NoFocus }

    /**
     * The playlists that the playlist managers have loaded, by id, so that a download-then-play
     * intent finds its playlist when the service has none or another one.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    PlayerState state = PlayerState.Stopped;
    PlaybackControl player;
    AudioFocusHelper focusHelper;
    FocusState focusState = FocusState.NoFocus;
    /**
     * Where, in ms, the next track prepared starts when setAutoStart is on. The screens set it
     * to 0 when they hand over a playlist.
     */
    public int startPosition;
    private boolean autoStart;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    /**
     * Set when playback paused for a passing loss of audio focus, so that it resumes on regaining it.
     */
    private boolean resumeOnFocusGain;
    private AudioFocusRequest audioFocusRequest;
    private AudioCacheService cacheService;
    private BroadcastReceiver playlistReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager when it has read a saved playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.put(playlist.id, playlist);
        }
    }

    /**
     * Called by a playlist manager with the playlist that its expansion replaces: the copy kept
     * is outdated, so a later download-then-play loads the saved one again.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.remove(playlist.id);
        }
    }

    /**
     * The asset that an ASSET item names: its uri in the playlist's folder, when there is one.
     */
    static String getAssetPath(String folder, String uri) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_player", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Without BIND_AUTO_CREATE: the cache is asked about cached copies only while it runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        unbindService(cacheConnection);
        if (playlistReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                processPause(intent.getBooleanExtra("com.welronor.com.extra.IGNORE_PAUSE_IF_STOPPED", false));
            } else if (getSkipAction().equals(action)) {
                processSkip();
            } else if (getStopAction().equals(action)) {
                processStop();
            } else if (getRewindAction().equals(action)) {
                processRewind();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.welronor.com.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.welronor.com.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.welronor.com.audio.action.STOP";
    }

    /**
     * The action that the screens' next button sends.
     */
    public String getSkipAction() {
        return "com.welronor.com.audio.action.SKIP";
    }

    /**
     * The action that the screens' previous button sends.
     */
    public String getRewindAction() {
        return "com.welronor.com.audio.action.REWIND";
    }

    /**
     * Plays the TRACK_INDEX item of the playlist (its current item without one). The item that is
     * playing goes on, the paused one resumes. A download-then-play intent names its playlist by
     * PLAYLIST_ID: when that is not the service's, the service takes it from the playlists loaded,
     * or has it loaded by PLAYLIST_LOAD_INTENT and plays once it is.
     */
    void startPlayback(Intent intent) {
        String id = intent.getStringExtra("com.welronor.com.extra.PLAYLIST_ID");
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            if (!loadedPlaylists.containsKey(id)) {
                loadPlaylist(intent);
                return;
            }
            setPlaylist(loadedPlaylists.get(id));
        }
        if (playlist == null) {
            return;
        }
        int index = Math.max(intent.getIntExtra("com.welronor.com.extra.TRACK_INDEX", playlist.getCurrentIndex()), 0);
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (!item.isSameAs(currentItem) || state == PlayerState.Stopped) {
            playItem(item);
        } else if (state == PlayerState.Paused) {
            playPrepared();
        }
    }

    private void loadPlaylist(final Intent play) {
        PendingIntent load = play.getParcelableExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT");
        String prefix = play.getStringExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX");
        if (load == null || prefix == null) {
            return;
        }
        String title = play.getStringExtra("com.welronor.com.extra.TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                if (play.getStringExtra("com.welronor.com.extra.PLAYLIST_ID").equals(
                        loaded.getStringExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID"))) {
                    broadcastManager.unregisterReceiver(this);
                    playlistReceiver = null;
                    startPlayback(play);
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * Plays an address that the intent carries as its data, outside any playlist.
     */
    void processUrl(Intent intent) {
        playItem(new AudioItem(intent.getDataString(), intent.getStringExtra("com.welronor.com.extra.TITLE"), "", AudioItem.TrackType.URL));
    }

    private void playItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        setNowPlayingText(getSongTitle());
        broadcast(new Intent("com.welronor.com.broadcast.TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        player = new PlaybackControl(this);
        player.setAudioStreamType(getStreamType());
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            if (item.isAsset()) {
                streaming = false;
                AssetFileDescriptor asset = getAssets().openFd(getAssetPath(playlist != null ? playlist.folder : null, item.uri));
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    asset.close();
                }
            } else {
                String cached = cacheService != null && cacheService.isCached(item.uri) ? cacheService.getItemPath(item.uri) : null;
                streaming = cached == null;
                player.setDataSource(streaming ? item.uri : cached);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (autoStart && startPosition > 0) {
            player.seekTo(startPosition);
        }
        playPrepared();
    }

    private void playPrepared() {
        setState(PlayerState.Playing);
        updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * Starts the prepared player once the service holds audio focus; without it playback waits,
     * paused, for the focus.
     */
    void startPlayer() {
        requestAudioFocus();
        if (focusState != FocusState.Focused) {
            resumeOnFocusGain = true;
            processPause(true);
        } else if (player != null && player.canExecute(PlaybackControl.PlayerCommand.START)) {
            player.start();
        }
    }

    /**
     * Repeating one track plays it again; otherwise the next track follows.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            startPlayer();
        } else {
            processSkip();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failTrack();
        return true;
    }

    private void failTrack() {
        String message = getString(R.string.unable_to_play, getSongTitle());
        processStop();
        broadcast(new Intent("com.welronor.com.broadcast.ERROR").putExtra("com.welronor.com.extra.ERROR_MESSAGE", message));
        onTrackError(message);
    }

    /**
     * Pauses what plays. When nothing plays at all, a pause that is not to be ignored ends the
     * service's started state, which the pause request began.
     */
    void processPause(boolean ignoreIfStopped) {
        if (state == PlayerState.Playing) {
            if (player.canExecute(PlaybackControl.PlayerCommand.PAUSE)) {
                player.pause();
            }
            setState(PlayerState.Paused);
            updateNotification(getSongTitle());
        } else if (state == PlayerState.Stopped && !ignoreIfStopped) {
            stopSelf();
        }
    }

    void pauseIfPlaying() {
        processPause(true);
    }

    void playIfPaused(Intent intent) {
        if (state == PlayerState.Paused) {
            startPlayback(intent);
        }
    }

    /**
     * The next track, as the playlist's shuffle and repeat modes choose it; after the last one,
     * with repeat off, playback stops.
     */
    void processSkip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        } else {
            processStop();
        }
    }

    /**
     * The previous track; before the first one, with repeat off, the track starts again.
     */
    void processRewind() {
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        } else {
            seekTo(0);
        }
    }

    void processStop() {
        releasePlayer();
        abandonAudioFocus();
        setState(PlayerState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stores the state, in the playlist too, tells the screens and calls the matching hook.
     */
    void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        broadcast(new Intent("com.welronor.com.broadcast.STATE_CHANGED").putExtra("com.welronor.com.extra.STATE", state.name()));
        if (state == PlayerState.Playing) {
            onPlaybackStarted();
        } else if (state == PlayerState.Paused) {
            onPlaybackPaused();
        } else if (state == PlayerState.Stopped) {
            onPlaybackStopped();
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("com.welronor.com.extra.NOW_PLAYING_TEXT", text));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shows the text in the service's notification, which keeps the service in the foreground and
     * opens the playlist's screen.
     */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(getNotificationId(), builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(getNotificationId(), builder.build());
        }
    }

    int getNotificationId() {
        return R.id.audio_player_notification;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    /**
     * Built once, so that abandoning the focus passes the request that asked for it.
     */
    AudioFocusRequest buildFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusHelper).build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        if (focusState != FocusState.Focused && (Build.VERSION.SDK_INT >= 26
                ? focusHelper.requestFocus(buildFocusRequest()) : focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            focusState = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= 26
                ? focusHelper.abandonFocus(buildFocusRequest()) : focusHelper.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    /**
     * A loss of audio focus pauses playback, and a passing loss resumes it on regaining the focus;
     * a loss that lets others be heard lowers the volume meanwhile.
     */
    void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            if (player != null) {
                player.setVolume(1f, 1f);
            }
            if (resumeOnFocusGain && state == PlayerState.Paused) {
                resumeOnFocusGain = false;
                playPrepared();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (player != null) {
                player.setVolume(0.2f, 0.2f);
            }
        } else {
            focusState = FocusState.NoFocus;
            resumeOnFocusGain = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == PlayerState.Playing;
            processPause(true);
        }
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackProgress(String uri, long position) {
    }

    protected void onTrackError(String message) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist that PLAY, SKIP and REWIND choose from. What plays goes on until then.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * What plays or last played; it may be missing from the playlist that the service holds now.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current item's title, or its address when it has none.
     */
    String getSongTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the item plays from its address rather than from an asset or a cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True once the current track is prepared, so that its duration is known.
     */
    public boolean isPrepared() {
        return player != null && player.canExecute(PlaybackControl.PlayerCommand.GET_DURATION);
    }

    /**
     * The current track's length in ms, -1 when not known.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return player != null && player.canExecute(PlaybackControl.PlayerCommand.GET_POSITION) ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (player != null && player.canExecute(PlaybackControl.PlayerCommand.SEEK_TO)) {
            player.seekTo(position);
            broadcast(new Intent("com.welronor.com.broadcast.POSITION_CHANGED").putExtra("com.welronor.com.extra.SEEK_POSITION", position));
            onPlaybackProgress(currentItem.uri, position);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * On, the next track prepared starts at startPosition instead of its beginning.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }
}
