/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result two ways: a status saved to SharedPreferences and a local broadcast. A
 * load reads a file through PlaylistLoader and checks its age. On success the result becomes the
 * static currentPlaylist. An expand builds a new playlist from four string-array resources, using
 * the current playlist's id, name and modes, and replaces currentPlaylist with it. It can then
 * save the new playlist. A CANCEL request is handled in onStartCommand on the main thread, which
 * sets volatile flags and cancels the active loader or expander while the worker is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio93753_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, so changing it changes the
     * strings that senders and receivers must match.
     */
    public static String getActionPrefix() {
        return "com.welronor.com.Audio93753.PlaylistManager.";
    }

    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy. Volatile lets a cancel reach the instance that is currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is the in-memory copy of the last status set. Both broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it to tell receivers why something failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance. Load and expand replace it,
     * setCurrentPlaylist can set it from outside, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Only onStartCommand assigns it, and only to true. After that, this instance treats later
     * loads and expands as cancelled.
     */
    private volatile boolean cancelled;

    public Audio93753_PlaylistManager() {
        super("Audio93753_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept a file of any age. onHandleIntent falls back to a
     * one-day limit only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String url) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
               context, Audio93753_PlaylistManager.class);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", url);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and also when the loader reports
     * cancel or failure without throwing. In that last case the status stays LOADING. The time is
     * taken before open, so the age counts from when the request started, not from when opening
     * finished.
     */
    private Playlist loadPlaylist(String url, long maxAgeMilliseconds) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, url);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // If the playlist is too old, don't load it
                    long age = now - loader.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise a negative age
                    // (timestamp after now) counts as stale. Example: limit 86,400,000 and
                    // modified 2 h ago gives age 7,200,000, which is fresh.
                    if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
                        // The playlist goes to AudioService here, before onHandleIntent makes it
                        // currentPlaylist and broadcasts it.
                        p = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException f) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the saved status, so other components can query it without a service instance. valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.welronor.com.Audio93753.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every status change goes through here, so the field and the saved copy stay in step. commit
     * writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences("com.welronor.com.Audio93753.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must be ready
     * for either to be missing.
     */
    private void broadcastError(String url, String id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", status.name());
        if (url != null) {
            intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", url);
        }
        if (id != null) {
            intent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A null playlist, or a null or empty url, goes straight to ERROR_SAVING. A successful write
     * returns early, so the error path runs only on bad input or an IOException. Replacing the
     * loader field means a later CANCEL marks this writer, but onDestroy leaves it running while
     * the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String url) {
        if (playlist != null && url != null && !"".equals(url)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, url);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(url);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(url, null);
    }

    private void broadcastPlaylistSaved(String url) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", url);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both checks use the saved status rather than the field, so they work from any component
     * through a Context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService hands requests over one at a time, in the order they arrive, so a load, expand
     * and save never overlap in one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String url = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
                // Used only when the extra is absent: 1000*60*60*24 = 86,400,000 ms, one day.
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000L*60L*60L*24L);
                if (url == null || "".equals(url)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(url, null);
                } else {
                    final Playlist playlist = loadPlaylist(url, maxAge);
                    // Cancellation is checked after the load returns, so a cancel during reading
                    // still reports CANCELLED_LOADING even if a playlist was read. A cancelled
                    // expander left from an earlier expand also marks this load as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(url, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", url);
                                broadcast.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // The STATUS extra tells receivers why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", url);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Needs a current playlist. A resource-id extra that is missing defaults to 0, and
                // getStringArray then throws Resources.NotFoundException.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String id = oldPlaylist.id;
                    final int filesResId =
                            intent.getIntExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId =
                            intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistUrl =
                            intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename passes this check, then
                    // savePlaylist rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(playlistUrl)) && intent.getBooleanExtra(
                                    "com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the old id and name and copies its three modes
                            // and activity class name, so the expanded playlist keeps the same
                            // identity and settings. The four arrays are passed in a fixed order.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);
                                expander.expandMode = oldPlaylist.expandMode;
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                expander.activityClassName = oldPlaylist.activityClassName;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes before the success check, so a cancelled expansion
                    // reports CANCELLED_EXPANDING even when newPlaylist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the old playlist, and this happens before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, playlistUrl);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING is set here even though savePlaylist may fail at once on a null playlist
                // or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // No-op
            }

        }
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE read, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcaster is set before any broadcast
        // is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, which lets
        // the write finish. The expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect while a
     * long load or expand is still running on the worker. super still queues the intent, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
