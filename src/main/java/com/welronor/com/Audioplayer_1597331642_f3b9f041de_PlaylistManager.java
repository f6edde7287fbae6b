/*
 * Runs playlist work on a background thread: loading a playlist file, expanding the loaded
 * playlist from string-array resources, and saving it, with each outcome reported by local
 * broadcast. Each step records a PlaylistStatus both in a field and in shared preferences, so the
 * static helpers such as readStatus and isExpanding can query progress from any ContextWrapper
 * without a service instance. The current playlist lives in a static field that outlives each
 * service instance, so an expand or save works on whatever the last successful load, expand or
 * setLoadedPlaylist put there. A cancel request arrives through onStartCommand on the main thread;
 * it sets a volatile flag and cancels the active loader or expander, and the worker checks for
 * this after its current step.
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

public class Audioplayer_1597331642_f3b9f041de_PlaylistManager extends IntentService {

    /**
     * Exposed through getActionPrefix; the action and broadcast strings below are written out in
     * full rather than built from it.
     */
    private static final String ACTION_PREFIX = "com.welronor.com.Audioplayer_1597331642_f3b9f041de.PlaylistManager.";
    /**
     * Preferences file and key holding the status as its enum name, parsed back with
     * PlaylistStatus.valueOf in readStatus.
     */
    private static final String PREFS_NAME = "com.welronor.com.Audioplayer_1597331642_f3b9f041de.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand instead, where it
     * can run while the worker thread is still busy.
     */
    private static final String ACTION_LOAD = "com.welronor.com.Audioplayer_1597331642_f3b9f041de.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welronor.com.Audioplayer_1597331642_f3b9f041de.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welronor.com.Audioplayer_1597331642_f3b9f041de.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welronor.com.Audioplayer_1597331642_f3b9f041de.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get them, each
     * with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.welronor.com.Audioplayer_1597331642_f3b9f041de.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welronor.com.Audioplayer_1597331642_f3b9f041de.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.welronor.com.Audioplayer_1597331642_f3b9f041de.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.welronor.com.Audioplayer_1597331642_f3b9f041de.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.welronor.com.Audioplayer_1597331642_f3b9f041de.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.welronor.com.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.welronor.com.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.welronor.com.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The resource-id extras are read with a default of 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.welronor.com.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welronor.com.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never reset in this class, so once a cancel arrives every
     * later load or expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recent loader and expander so onStartCommand and onDestroy on the main thread
     * can cancel them.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist survives after this IntentService stops itself when its queue
     * empties.
     */
    private static Playlist loadedPlaylist = null;

    public Audioplayer_1597331642_f3b9f041de_PlaylistManager() {
        super("Audioplayer_1597331642_f3b9f041de_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; the one-day default in
     * onHandleIntent applies only when this extra is missing, which this intent never leaves out.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597331642_f3b9f041de_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opens, is not cancelled or failed, and is young
     * enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
     * status unchanged on the cancelled or failed path.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before open, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                store.open(this, filename);
                if (store.isCancelled() || store.hasFailed()) {
                    return null;
                } else {
                    final long playlistAgeMillis = (now - store.timestamp);
                    // Example: max age 86,400,000 and a file stamped two hours ago gives age
                    // 7,200,000, so it is read; a timestamp in the future gives a negative age,
                    // treated as stale unless max age is 0 or less.
                    if (maxAgeMillis <= 0 || playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis) {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else { // stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored value that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null && p.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests work on.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audioplayer_1597331642_f3b9f041de_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast; an IOException from write falls through to the same end.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Status goes to both the field, used for broadcast extras, and preferences, used by the
     * static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(final String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * commit() writes synchronously on the worker thread, so the status is stored before any
     * broadcast that follows, and a receiver calling readStatus sees it.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences p = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (p != null) {
            final SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_PLAYLIST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read preferences, not a service field, so they answer even with no service
     * running and report the last stored status.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any onHandleIntent
        // call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while the status is SAVING, so the loader used by savePlaylist keeps its state.
        if (status != PlaylistStatus.SAVING &&
                store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // A cancel flag, a cancelled loader or a cancelled expander turns the result
                    // into CANCELLED_LOADING even when a playlist was read.
                    final boolean storeTaskActive = store != null && store.isCancelled();
                    final boolean expanderTaskActive = expander != null && expander.isCancelled();
                    if (!cancelled && !storeTaskActive && !expanderTaskActive) {
                        if (p != null) {
                            if (p != null) {
                                final Intent loaded = new Intent();
                                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only here on a successful load;
                                // a failed load keeps the previous one.
                                loadedPlaylist = p;
                                loaded.putExtra(EXTRA_FILENAME, filename);
                                loaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(loaded);
                            }
                        } else {
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers can tell why nothing loaded.
                            final Intent notLoaded = new Intent();
                            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoaded);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // the file store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so this expansion works on one playlist even if
                // setLoadedPlaylist replaces the static field meanwhile.
                final Playlist loadedPlaylist = Audioplayer_1597331642_f3b9f041de_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String loadedPlaylistId = loadedPlaylist.id;
                    Playlist p = null;
                    // All four ids must be supplied: getStringArray throws
                    // Resources.NotFoundException for an id such as the default 0 that does not
                    // resolve.
                    final int idsListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                final String[] ids = res.getStringArray(idsListResId);
                                final String[] titles = res.getStringArray(titlesListResId);
                                final String[] descriptions = res.getStringArray(descriptionsListResId);
                                final String[] trackTypes = res.getStringArray(trackTypesListResId);
                                // Modes and activity class are copied so the expanded playlist
                                // keeps the loaded playlist's settings.
                                expander.expandMode = loadedPlaylist.expandMode;
                                expander.shuffleMode = loadedPlaylist.shuffleMode;
                                expander.repeatMode = loadedPlaylist.repeatMode;
                                expander.activityClassName = loadedPlaylist.activityClassName;
                                p = expander.expand(ids, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander is reported as CANCELLED_EXPANDING even if it produced
                    // a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // static field is replaced with the expanded one just after.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (p != null) {
                            final Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1597331642_f3b9f041de_PlaylistManager.loadedPlaylist = p;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        // Saves the expanded playlist, so its SAVED or error broadcast follows the
                        // EXPANDED broadcast.
                        if (save) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                final Playlist p = Audioplayer_1597331642_f3b9f041de_PlaylistManager.loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
     * expander while the worker is still busy; the CANCEL intent is still passed on to super and
     * queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
