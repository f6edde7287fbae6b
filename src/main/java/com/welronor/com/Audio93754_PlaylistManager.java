/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. A load reads a named file with Playlist.PlaylistLoader and
 * rejects it as stale when it is older than a maximum age. An expand rebuilds the loaded playlist
 * from four string-array resources with Playlist.PlaylistExpander and can then save the result. A
 * save writes the loaded playlist to a file. The loaded playlist sits in a static field so later
 * requests and other classes can reach it, and each status change is kept both in a volatile field
 * and in shared preferences so static helpers can report progress without a service instance. A
 * cancel request is acted on at once in onStartCommand by flagging the running loader and
 * expander.
 */
package com.welronor.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio93754_PlaylistManager extends IntentService {
	/**
	 * Request actions; the in and out prefixes are the same string, and getActionPrefix returns
	 * that string too.
	 */
	private static final String IN_ACTION_PREFIX = "com.welronor.com.Audio93754.PlaylistManager.";
    private static final String INTENT_ACTION_LOAD_PLAYLIST = IN_ACTION_PREFIX + "action.LOAD";
    private static final String INTENT_ACTION_EXPAND_LOADED_PLAYLIST = IN_ACTION_PREFIX + "action.EXPAND";
    private static final String INTENT_ACTION_SAVE_PLAYLIST = IN_ACTION_PREFIX + "action.SAVE";
    private static final String INTENT_ACTION_CANCEL = IN_ACTION_PREFIX + "action.CANCEL";
    private static final String OUT_ACTION_PREFIX = "com.welronor.com.Audio93754.PlaylistManager.";
    public static final String BROADCAST_ACTION_PREFIX = OUT_ACTION_PREFIX + "broadcast.";
    public static final String INTENT_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String INTENT_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String INTENT_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String INTENT_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * exact constants.
     */
    private static final String EXTRA_PREFIX = "com.welronor.com.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy flag these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and is shared by every later request;
     * it is changed only through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Holds the last value passed to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String STATUS_KEY = "STATUS";


    public Audio93754_PlaylistManager() {
        super(Audio93754_PlaylistManager.class.getSimpleName());
    }

    /**
     * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist, so a file of
     * any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD_PLAYLIST, null, context, Audio93754_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null when the file is stale, missing or unreadable, or when
     * the loader ends cancelled or failed after open; in that last case no status is set here and
     * the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // The file's age is measured from this instant, which is taken before the file is
                // opened.
                long currentTimeMillis = System.currentTimeMillis();
                fileTask.open(this, filename);
                if (!(fileTask.isCancelled() || fileTask.hasFailed())) {
                    long elapsedMillis = currentTimeMillis - fileTask.timestamp;
                    // Example: with maxAgeMillisecs 86,400,000 and a file written 90,000,000 ms
                    // ago, elapsed exceeds the limit and the result is STALE; a timestamp later
                    // than now gives a negative elapsed and is stale too, while a limit of 0
                    // always reads.
                    if (maxAgeMillisecs > 0L && (elapsedMillis < 0L || elapsedMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = fileTask.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only after a successful read; the broadcast to
                        // receivers comes later, in onHandleIntent.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Only a successful write returns early; a null playlist, a null or empty filename, or an
     * IOException all end at ERROR_SAVING with an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is one day; createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel that arrived while loading wins over the result: the playlist is
                    // not stored and CANCELLED_LOADING is reported instead.
                    if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver that calls
                            // getLoadedPlaylist sees the new playlist.
                            setLoadedPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name gives the reason: STALE, NOT_FOUND, ERROR_LOADING,
                            // or still LOADING when the loader failed without an exception.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (INTENT_ACTION_EXPAND_LOADED_PLAYLIST.equals(action)) {
                // Expanding needs a playlist already loaded by an earlier request, since it is
                // read from the static field.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = loadedPlaylist.id;
                // The ids default to 0; all four must name string arrays, because getStringArray
                // throws Resources.NotFoundException for an id it cannot find.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only with the flag set and a filename that isn't the empty
                // string.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist newPlaylist = null;
                // Checked before any resources are read, so an earlier cancel skips the whole
                // expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is seeded with the loaded playlist's id and name.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            String[] newFiles = resources.getStringArray(filesResId);
                            String[] newTitles = resources.getStringArray(titlesResId);
                            String[] newDescriptions = resources.getStringArray(descriptionsResId);
                            String[] newTrackTypes = resources.getStringArray(trackTypesResId);
                            // The expander keeps the current playlist's modes and owner
                            // activity; the tracks come from the arrays.
                            expander.expandMode = loadedPlaylist.expandMode;
                            expander.shuffleMode = loadedPlaylist.shuffleMode;
                            expander.repeatMode = loadedPlaylist.repeatMode;
                            expander.activityClassName = loadedPlaylist.activityClassName;
                            newPlaylist = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                        }
                    }
                }
                // If the expander was cancelled while expanding, the result is discarded and
                // CANCELLED_EXPANDING is reported with the old playlist id.
                if (expander == null || !expander.isCancelled()) {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before broadcasting, so receivers read the
                        // expanded one.
                        setLoadedPlaylist(newPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            // The save runs inline on this thread and sends its own SAVED or error
                            // broadcast after the EXPANDED one.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (INTENT_ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again and reports its own errors, including when no
                // playlist is loaded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast helper sends through it, within
        // this app's process only.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked cancelled unless the status is SAVING, so an
        // unfinished write is not flagged; a busy expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * These static checks read the persisted status, so a caller needs only a context and no
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue, so a cancel takes
        // effect while an earlier request is still running.
        if (intent != null) {
            String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)) {
                // runs on the main thread, so it can interrupt work in onHandleIntent
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which ends in onDestroy and its
                // own cancel checks.
                stopSelf();
            }
        }
        // The cancel intent is still queued as usual, and the CANCEL branch of onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The status name is always sent; the filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // commit writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    /**
     * Returns UNKNOWN when no status has been saved; otherwise valueOf maps back the enum name
     * that saveStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in saveStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.welronor.com.Audio93754.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            playlistManagerStatus = PlaylistStatus.valueOf(status);
        }
        return playlistManagerStatus;
    }

    private void saveStatus(String key, PlaylistStatus playlistManagerStatus) {
        SharedPreferences prefs = getSharedPreferences("com.welronor.com.Audio93754.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistManagerStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the same string as the action prefixes above.
     */
    public static String getActionPrefix() {
    	return "com.welronor.com.Audio93754.PlaylistManager.";
    }

}
