/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static is* helpers can ask
 * about progress from any context without a reference to the service. A loaded or expanded
 * playlist is cached in a static field that later expand and save requests read, so those requests
 * only succeed after a load or a call to setCurrentPlaylist. Cancel requests skip the queue in
 * onStartCommand and flag the shared loader and expander, which the worker thread checks once its
 * work returns.
 */
package com.welronor.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1595257859_28d5df39cb_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built on this prefix, so receivers filtering on these
     * constants must match it exactly.
     */
    private static final String ACTION_PREFIX = "com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only receivers
     * registered in this app process.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras shared by requests and broadcasts; STATUS always carries a PlaylistStatus name()
     * string.
     */
    public static final String EXTRA_FILENAME = "com.welronor.com.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.welronor.com.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.welronor.com.PlaylistManager.extra.STATUS";

    /**
     * Resource ids of string arrays for an expand request; they default to 0 when absent, so
     * callers must supply all four.
     */
    public static final String EXTRA_FILES_RES_ID = "com.welronor.com.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.welronor.com.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file that holds the last status under STATUS_KEY, read back by
     * getStatus.
     */
    public static final String PREFERENCES = "com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the cached playlist outlives a single service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds an intent that loads the playlist from the given file without checking its age.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595257859_28d5df39cb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, which only applies when
        // maxAgeMs > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1595257859_28d5df39cb_PlaylistManager() {
        super("Audioplayer_1595257859_28d5df39cb_PlaylistManager");
    }

    /**
     * Returns null for a stale, missing, unreadable or cancelled file, leaving the reason in
     * status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before opening, so the age is measured from when the request started
                // rather than after the file is opened.
                final long timeNowMs = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMs = timeNowMs - loader.timestamp;
                    // For example, with maxAgeMs 86400000 and a timestamp two days old, ageMs is
                    // 172800000 and the playlist is STALE and not read; a timestamp in the future
                    // also counts as stale.
                    if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent caches the playlist and sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fex) {
                // A missing file is caught before the general IOException, so it is reported as
                // NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            // valueOf throws on a string that is not a constant name; saveStatus only ever writes
            // name() values, so stored values round-trip.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports success or failure only by status and broadcast; a null playlist, null name or empty
     * name fails without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is reused as the writer and stored in the shared field, which is why
            // onDestroy checks for SAVING before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory value first, so broadcastError, which reads this.status, must be
     * called after setStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so a getStatus call from another component after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the failure reason from the status set just before this call.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast; every send below uses this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so a write in progress is not marked cancelled when
        // the service stops.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Stored before the filename is checked, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a 24-hour limit (86400000 ms) applies; buildLoadIntent passes
                // 0 to skip the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a successful read: a playlist already loaded is
                    // discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Covers stale, missing and failed loads; EXTRA_STATUS tells the receiver
                        // which one happened.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    } else if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // cache the loaded playlist so it can be retrieved.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist playlist = null;
                // Read once into a local so the whole expansion uses the same cached playlist,
                // even if setCurrentPlaylist changes it meanwhile.
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    playlistId = existingPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty check, so saveAfter can be true and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel flagged before this request started stops it here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the existing id and name, and the copied modes
                            // and owner activity carry over into the built playlist.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                            if (expander != null) {
                                // Each resource id must name a string array; the four arrays are
                                // passed to expand together.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.expandMode = existingPlaylist.expandMode;
                                expander.shuffleMode = existingPlaylist.shuffleMode;
                                expander.repeatMode = existingPlaylist.repeatMode;
                                expander.activityClassName = existingPlaylist.activityClassName;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after expansion, so a cancel that arrives during expand turns any
                    // result into CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist that was expanded, before the cache
                        // is replaced with the new one.
                        AudioService.onPlaylistExpanded(existingPlaylist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the cache here is what makes a following ACTION_SAVE save
                            // the expanded playlist.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Runs only after a successful expansion, on the same worker thread, so
                        // the save finishes before the next queued request.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again on success and overwrites it with ERROR_SAVING on
                // bad input.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is cached now, which may be null if nothing has been
                // loaded or set.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before queueing, so it takes effect while onHandleIntent
                // is still busy with an earlier intent.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping also triggers onDestroy, which cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued here; onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
