/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. onHandleIntent branches on the
 * action. LOAD reads a file through Playlist.PlaylistLoader, with an optional age limit. EXPAND
 * builds a new playlist from four string-array resources, using the settings of the static
 * currentPlaylist. SAVE writes currentPlaylist to a file. Every step records a PlaylistStatus both
 * in a volatile field and in SharedPreferences, so the static is* helpers can read progress from
 * other components. CANCEL takes effect in onStartCommand on the main thread, before the intent is
 * queued.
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

public class Audio93853_PlaylistManager extends IntentService {
    /**
     * Preferences file written by saveStatus and read by readStatus; under the PREF_STATUS key it
     * stores a PlaylistStatus name.
     */
    private static final String PREFS_NAME = "com.welronor.com.Audio93853.PlaylistManager";
    private static final String ACTION_PREFIX = "com.welronor.com.Audio93853.PlaylistManager.";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Only LOAD intents are built in this class, by createLoadIntent; senders of the other actions
     * must use these exact strings.
     */
    private static final String ACTION_LOAD = "com.welronor.com.Audio93853.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welronor.com.Audio93853.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welronor.com.Audio93853.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welronor.com.Audio93853.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them,
     * and each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.welronor.com.Audio93853.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.welronor.com.Audio93853.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.welronor.com.Audio93853.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welronor.com.Audio93853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.welronor.com.Audio93853.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use the prefix "com.welronor.com.PlaylistManager", which differs from the action
     * prefix, so senders and receivers must use these constants as written.
     */
    private static final String EXTRA_FILENAME = "com.welronor.com.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.welronor.com.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.welronor.com.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.welronor.com.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welronor.com.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * get/setCurrentPlaylist. A successful load or expand replaces it, and EXPAND and SAVE read
     * it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent assigns these on the worker thread, while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so any later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and broadcastPlaylistNotLoaded send this value's name, so callers set the
     * failure status before they broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio93853_PlaylistManager() {
        super("Audio93853_PlaylistManager");
    }

    /**
     * Builds an explicit intent that targets this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio93853_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets the 24-hour default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null when the file is missing, stale or unreadable, or when
     * the loader is cancelled or reports failure. In those last two cases no status is written
     * here, so the LOADING status set by the caller stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus loadFailedStatus = null;
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(playlistLoader != null) {
            try {
                // The time is taken before open, so the file's age is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if(!playlistLoader.isCancelled()) {
                    if(!playlistLoader.hasFailed()) {
                        long ageMillis = now - playlistLoader.timestamp;
                        // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
                        // before now, ageMillis exceeds the limit and the result is STALE, so read
                        // is never called. A negative age, from a timestamp in the future, also
                        // counts as stale.
                        if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                            loadFailedStatus = PlaylistStatus.STALE;
                        } else {
                            // currentPlaylist is not set here; broadcastPlaylistLoaded does that
                            // after the caller's cancellation checks pass.
                            playlist = playlistLoader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch(FileNotFoundException e) {
                loadFailedStatus = PlaylistStatus.NOT_FOUND;
            } catch(IOException e) {
                e.printStackTrace();
                loadFailedStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Written once after the try, so that only a failure overrides the status that success
            // or the caller set.
            if(loadFailedStatus != null) {
                setStatus(loadFailedStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component even after the service is gone,
     * and gives UNKNOWN when the key was never written. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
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
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without writing anything. Otherwise the playlist is written through a new PlaylistLoader,
     * which also replaces the playlistLoader field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write, so onDestroy leaves the loader alone while the file is
        // being written.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader != null) {
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the preferences together, so in-process broadcasts and readStatus
     * callers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component sees the
     * new status. Calls to it come from the worker thread, not the main thread.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null. Receivers must expect
     * either of them to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving. For example, during an expand
     * both isLoading and isSaving return true, while isExpanding alone tells the two apart.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop unfinished work, unless a save is in progress
        if(status != PlaylistStatus.SAVING) {
            // The volatile field is copied into a local, so the state checks and the write act on
            // the same loader even if the worker thread replaces it.
            Playlist.PlaylistLoader loader = this.playlistLoader;
            if(loader != null) {
                if(loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is, even during a save.
        Playlist.PlaylistExpander expander = this.playlistExpander;
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, in arrival order.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 24 h = 86,400,000 ms. createLoadIntent
                // always sends 0, which turns the check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation outranks the result: a playlist already read is not broadcast if
                // the cancel flag, the loader or an earlier expander reports a cancel.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if(playlistLoader != null && playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if(playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // Reached when loadPlaylist returned null. The status sent is STALE,
                    // NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed without an
                    // exception.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist. Each resource id extra defaults to 0, and
                // Resources.getStringArray(0) throws Resources.NotFoundException, so all four must
                // be sent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist pl = currentPlaylist;
                if(pl != null) {
                    String playlistId = pl.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    // A save follows only when the flag is true and the filename is not "". A null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    } else {
                        saveAfterExpanding = false;
                    }
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if(pl != null) {
                        Resources res = getResources();
                        if(res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if(playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The modes and activity class name are copied from the source
                                // playlist, so the expanded playlist keeps them.
                                playlistExpander.expandMode = pl.expandMode;
                                playlistExpander.shuffleMode = pl.shuffleMode;

                                playlistExpander.repeatMode = pl.repeatMode;
                                playlistExpander.activityClassName = pl.activityClassName;

                                playlist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // As with LOAD, a cancelled expander wins over a built playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if(playlist != null) {
                        // When a save follows, the status goes from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING, and it is the new playlist that gets written,
                        // because broadcastPlaylistExpanded has already made it current.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(pl);
                        broadcastPlaylistExpanded(playlist);
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if(ACTION_SAVE.equals(action)) {
                // The SAVE action writes whatever currentPlaylist holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // see onStartCommand
            }
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the new
     * playlist. A null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if(playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                Playlist.PlaylistLoader loader = this.playlistLoader;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                Playlist.PlaylistExpander expander = this.playlistExpander;
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
