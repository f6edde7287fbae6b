/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. The status lives in a
 * volatile field and is also persisted to private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read it without a service instance. Load and expand both
 * replace the static currentPlaylist, which expand and save then read. Cancel requests are acted
 * on in onStartCommand on the main thread, where they reach the running loader or expander through
 * the shared volatile fields.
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
 * Background service that loads, expands and saves playlists.
 *
 * @see AudioService
 */
public class Audio93995_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; error
     * and not-loaded broadcasts copy its name into EXTRA_STATUS, so setStatus must run before
     * those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save and kept in a field so that onStartCommand and onDestroy can
     * mark it CANCELLED while open, read or write is in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Nothing shown resets it, so every later load or expand handled by the same instance ends as
     * cancelled; save requests do not check it.
     */
    private volatile boolean cancelled;   // set once a cancel request has been received

    /**
     * Static, so it outlives a single service instance; it is set by a successful load or expand
     * and read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio93995_PlaylistManager() {
        super("Audio93995_PlaylistManager");
    }

    /**
     * Create a request for loading a playlist
     *
     * @param context the context
     * @param filename the filename
     *
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMillisecs > 0, and overrides the 24h default used when the extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio93995_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from a file
     *
     * @param filename the filename
     *
     * @return the playlist or null if an error occurs
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before open so a cancel arriving during open or read can reach this
        // loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            Playlist playlist = null;
            try {
                // Captured before open, so age is the time from the loader's timestamp to the
                // start of this load.
                final long fileTimestamp = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A cancelled or failed open returns null without changing the status; the caller
                // then reports cancellation, or sends a not-loaded broadcast that still carries
                // LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }
                long age = fileTimestamp - playlistLoader.timestamp;
                // With maxAge 86400000 and a timestamp 25h old, age is 90000000, which is greater
                // than maxAge, so the result is STALE and null; a timestamp in the future gives a
                // negative age and is also stale.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.read(this);
                // FRESH is persisted before AudioService is notified; setting currentPlaylist and
                // broadcasting are left to onHandleIntent.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     *
     * @param context a ContextWrapper
     *
     * @return true if a background expand task is running
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works from any context;
        // EXPANDING counts as both loading and saving in the two checks below.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     *
     * @param context a ContextWrapper
     *
     * @return true if a background load or expand task is running
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     *
     * @param context a ContextWrapper
     *
     * @return true if a background save or expand task is running
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the current status
     *
     * @param context a ContextWrapper
     *
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for a
        // stored string that is not an enum name, and saveStatus only ever writes name() values.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Set the current status
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts and onDestroy, while the persisted copy
        // serves the static getStatus readers.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // The various intent actions
    private static final String ACTION_PREFIX =
            "com.welronor.com.Audio93995.PlaylistManager.";
    /** Load a playlist from a file */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    /** Expand the current playlist */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    /** Save a playlist to a file */
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    /** Cancel the running task */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // The broadcasts sent by this service
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the current status plus the filename or playlist id when either is known.
     */
    private static final String BROADCAST_PLAYLIST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load returns null without being cancelled, with the status explaining why
     * (NOT_FOUND, STALE, ERROR_LOADING or LOADING).
     */
    private static final String BROADCAST_NOT_PLAYLIST =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // The intent extras
    private static final String EXTRA_FILENAME =
            "com.welronor.com.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; when absent it defaults to 24h, and a value of 0 or less disables the age
     * check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.welronor.com.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.welronor.com.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Each resource id defaults to 0 and is passed to getStringArray during expansion, together
     * with the titles, descriptions and track-types ids below.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.welronor.com.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.welronor.com.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Save a playlist to a file
     *
     * @param playlist the playlist to save
     * @param filename the filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input sets ERROR_SAVING and sends an error broadcast; a null filename is simply
        // left out of that broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field while writing; onDestroy leaves the loader alone while the status is
        // SAVING, so the write is not marked cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, filename);
            // Only a write without an exception reaches SAVED; both catch blocks fall through to
            // the ERROR_SAVING path below.
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            return;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Send a broadcast that an error occurred
     *
     * @param filename the filename, if any
     * @param playlistId the playlistId, if any
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        // The status extra comes from the field, so it reflects whatever setStatus last stored.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Send a broadcast that the playlist was saved
     *
     * @param filename the filename that the playlist was saved to
     */
    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    // the shared prefs name and keys
    private static final String SHARED_PREFS_NAME =
            "com.welronor.com.Audio93995.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Save a status in shared preferences
     *
     * @param key the key
     * @param status the status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // commit() writes synchronously, so the new status is persisted by the time setStatus
        // returns.
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     *
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist
     *
     * @param currentPlaylist the new currentPlaylist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio93995_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast can rely on broadcastManager
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is only cancelled when not saving, but a pending or running expander is
        // cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() ||
                    playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() ||
                    expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Process an intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled sequentially on the worker thread; a new request waits until the
        // previous one returns.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true even while the filename is
                // being validated.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L /* 24h */);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading returns, so a cancel discards a playlist that was
                    // already read; an expander cancelled by an earlier expand also makes this
                    // load count as cancelled.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        final Intent notPlaylistIntent = new Intent();
                        notPlaylistIntent.setAction(BROADCAST_NOT_PLAYLIST);
                        notPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
                        notPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notPlaylistIntent);
                    }
                } else {
                    // Reached for a null or empty filename, without any attempt to open a file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of currentPlaylist, and the expander copies its id, name and
                // modes.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string blocks saving here: a null filename with the flag set
                    // gives true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    Playlist expandedPlaylist = null;
                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no string array, including the default 0, and it is not
                                // caught here.
                                String[] filesResource =
                                        resources.getStringArray(filesResId);
                                String[] titlesResource =
                                        resources.getStringArray(titlesResId);
                                String[] descriptionsResource =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypesResource =
                                        resources.getStringArray(trackTypesResId);
                                // The expanded playlist inherits the source's expand, shuffle and
                                // repeat modes and its activity class.
                                expander.expandMode = playlistToExpand.expandMode;
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expander.activityClassName = playlistToExpand.activityClassName;
                                expandedPlaylist = expander.expand(filesResource,
                                        titlesResource, descriptionsResource,
                                        trackTypesResource).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand is seen only after expand returns, and
                    // the built playlist is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist becomes the expanded playlist before the broadcast,
                            // so an optional save writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs in the same request, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null, leaving expandedPlaylist unset.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at the moment this request is handled.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect immediately instead of
        // waiting behind the queued request it targets.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // super.onStartCommand still queues the cancel intent, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
