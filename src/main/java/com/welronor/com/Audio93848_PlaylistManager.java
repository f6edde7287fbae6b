/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a stored playlist, EXPAND builds a new playlist from the current one plus
 * four string-array resources, and SAVE writes the current playlist to a file. The static
 * currentPlaylist is the state these jobs share: successful loads and expansions replace it, and
 * saves read it. After construction, every status change goes through setStatus, which also
 * persists it in shared preferences so the static status queries work from any context. A CANCEL
 * intent is acted on in onStartCommand, on the main thread, by setting a flag and cancelling the
 * live loader or expander.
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

public class Audio93848_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError reads it for its STATUS extra, and
     * onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives one service instance and the static getter can reach it; replaced
     * only by a successful LOAD or EXPAND or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy, running on the main thread, can cancel the
     * job the worker is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audio93848_PlaylistManager() {
        super("Audio93848_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent for this service with a max age of 0, which turns off the age check in
     * loadPlaylist, so a file stamped 25 h ago still loads as FRESH.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.welronor.com.Audio93848.PlaylistManager.action.LOAD", null, context, Audio93848_PlaylistManager.class);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader is cancelled or
     * failed after prepare; the status says which. For example, with a max age of 86400000 ms
     * and a file stamped 25 h ago, age is 90000000 ms, so the status is STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader createdLoader = this.loader;
        Playlist playlist = null;
        if (createdLoader != null) {
            PlaylistStatus newStatus;
            try {
                // The clock is read before open, so the age is measured from when loading started,
                // not from when the file was opened.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                // If open left the loader cancelled or failed, nothing is read and null comes back
                // with the status unchanged, which is LOADING when called from onHandleIntent.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A stored playlist older than the allowed age (or dated in the future) is not used
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation or makes it current.
                    playlist = this.loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call of any instance; UNKNOWN
     * is returned when the preferences or the key are absent, and valueOf throws if the stored
     * text is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        PlaylistStatus valueOf = unknown;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.welronor.com.Audio93848.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            valueOf = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return valueOf;
    }

    /**
     * Common prefix of this service's action strings.
     */
    public static String getActionPrefix() {
        return "com.welronor.com.Audio93848.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio93848_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when the write throws
     * IOException, the status ends as ERROR_SAVING and an error broadcast carries the filename.
     * Success ends as SAVED with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so after a save onDestroy sees this write loader, which
            // it leaves alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step; callers set the status before broadcasting,
     * since broadcastError reads the field.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.putStatusPreference("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(final String s) {
        this.broadcaster.sendBroadcast(new Intent("com.welronor.com.Audio93848.PlaylistManager.broadcast.PLAYLIST_SAVED").addCategory("android.intent.category.DEFAULT").putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", s));
    }

    private void putStatusPreference(final String s, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.welronor.com.Audio93848.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                // commit writes synchronously, so a status query made right after this call
                // already sees the new value.
                edit.putString(s, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra is always present; the filename and playlist id extras are added only when
     * non-null, so receivers must allow them to be missing.
     */
    private void broadcastError(final String s, final String s2) {
        Intent intent = new Intent("com.welronor.com.Audio93848.PlaylistManager.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.welronor.com.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent = intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio93848_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expansion is recorded as in progress.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any job runs, since every outcome is sent through it;
        // onCreate runs before the first intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; a loader that is running or pending is cancelled by
        // setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Null intents are ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.welronor.com.Audio93848.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the filename is checked, so the status queries report
            // loading for the whole job.
            this.setStatus(PlaylistStatus.LOADING);
            final String stringExtra = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the default is 86400000 ms, which is 24 h;
            // createLoadIntent always sends 0, which disables the age check.
            final long longExtra = intent.getLongExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (stringExtra == null || "".equals(stringExtra)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, null);
            }
            else {
                final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
                // Any of the three cancel signals wins over a loaded playlist, so a cancelled load
                // never becomes current even if the read succeeded.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                }
                else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        // A successful load becomes the current playlist, and receivers get both
                        // the filename and the new playlist's id.
                        Audio93848_PlaylistManager.currentPlaylist = loadPlaylist;
                        this.broadcaster.sendBroadcast(new Intent("com.welronor.com.Audio93848.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", stringExtra).putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id));
                    }
                }
                else {
                    // The STATUS extra carries the reason loadPlaylist recorded, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    this.broadcaster.sendBroadcast(new Intent("com.welronor.com.Audio93848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.welronor.com.PlaylistManager.extra.STATUS", this.status.name()).putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", stringExtra));
                }
            }
        }
        else {
            if ("com.welronor.com.Audio93848.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is set before the current playlist is checked; with none, the job ends
                // below as ERROR_EXPANDING with no filename or id in the broadcast.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio93848_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String id = currentPlaylist.id;
                    // Each id is passed to getStringArray, so the caller must supply all four; the
                    // default of 0 names no resource, and getStringArray throws
                    // Resources.NotFoundException for it.
                    final int intExtra = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int intExtra2 = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int intExtra3 = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int intExtra4 = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String stringExtra2 = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
                    int n = 0;
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(stringExtra2)) {
                        n = (intent.getBooleanExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0);
                    }
                    Playlist playlist;
                    // A cancel that arrived before expansion started is reported with the source
                    // playlist's id.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        playlist = null;
                        if (currentPlaylist != null) {
                            final Resources resources = this.getResources();
                            playlist = null;
                            if (resources != null) {
                                // The expander is stored in the field before the work starts, so a
                                // CANCEL handled on the main thread can reach it during expand.
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                playlist = null;
                                if (this.expander != null) {
                                    final String[] stringArray = resources.getStringArray(intExtra);
                                    final String[] stringArray2 = resources.getStringArray(intExtra2);
                                    final String[] stringArray3 = resources.getStringArray(intExtra3);
                                    final String[] stringArray4 = resources.getStringArray(intExtra4);
                                    final Playlist.PlaylistExpander currentExpander = this.expander;
                                    // The expander takes the modes and the owner activity from the
                                    // source playlist.
                                    currentExpander.expandMode = currentPlaylist.expandMode;
                                    currentExpander.shuffleMode = currentPlaylist.shuffleMode;
                                    currentExpander.repeatMode = currentPlaylist.repeatMode;
                                    currentExpander.activityClassName = currentPlaylist.activityClassName;
                                    playlist = currentExpander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander is reported as cancelled even if expand returned a
                    // playlist, so the partial result is dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the source playlist, before the expanded one replaces
                        // it as current.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Audio93848_PlaylistManager.currentPlaylist = playlist;
                            // The broadcast carries the id of the expanded playlist, which may
                            // differ from the source id used in error broadcasts.
                            this.broadcaster.sendBroadcast(new Intent("com.welronor.com.Audio93848.PlaylistManager.broadcast.PLAYLIST_EXPANDED").addCategory("android.intent.category.DEFAULT").putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id));
                        }
                        // The save then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED is not the final persisted status.
                        if (n != 0) {
                            this.savePlaylist(playlist, stringExtra2);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else if ("com.welronor.com.Audio93848.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Audio93848_PlaylistManager.currentPlaylist, intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.welronor.com.Audio93848.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier job.
        if (intent != null && "com.welronor.com.Audio93848.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels again any job still running or pending;
            // the CANCEL intent is still queued below, and onHandleIntent does nothing with it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
