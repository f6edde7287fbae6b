/*
 * Runs playlist jobs on an IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader. EXPAND builds a full playlist from the last stored one and four
 * string-array resources through Playlist.PlaylistExpander. SAVE writes the last playlist to a
 * file. The static lastPlaylist passes playlists between jobs, so EXPAND and SAVE only have input
 * once LOAD, EXPAND or setLastPlaylist has stored one. Each status change is kept in a volatile
 * field and in shared preferences, where the static helpers read it; results go out as local
 * broadcasts, and CANCEL is acted on in onStartCommand rather than in the worker queue.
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

public class Audio91959_PlaylistManager extends IntentService
{
    /**
     * Obtained in onCreate, so every broadcast stays inside the app process and goes only to
     * receivers registered with LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Extra keys use this prefix, which lacks the Audio91959 segment of the action and broadcast
     * prefixes, so senders must build keys from this exact string.
     */
    private static final String EXTRA_NAMES_PREFIX = "com.welronor.com.PlaylistManager.extra.";
    private static final String ACTIONS_PREFIX = "com.welronor.com.Audio91959.PlaylistManager.";
    private static final String BROADCASTS_PREFIX = "com.welronor.com.Audio91959.PlaylistManager.broadcast.";

    /**
     * Held in fields so onStartCommand and onDestroy, which run on the main thread, can cancel the
     * job that onHandleIntent is running on the worker thread.
     */
    private Playlist.PlaylistLoader loader;
    private Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance and is shared with every caller of
     * getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class clears it again for the same instance.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() { return ACTIONS_PREFIX; }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would apply a 24-hour limit.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent loadIntent = new Intent
        (
            ACTIONS_PREFIX + "action.LOAD", null, context, Audio91959_PlaylistManager.class
        );
        loadIntent.putExtra(EXTRA_NAMES_PREFIX + "FILENAME", fileName);
        loadIntent.putExtra(EXTRA_NAMES_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    public Audio91959_PlaylistManager()
    {
        super("Audio91959_PlaylistManager");
    }

    static Playlist getLastPlaylist() { return lastPlaylist; }

    static void setLastPlaylist(Playlist p) { lastPlaylist = p; }

    /**
     * Reads the persisted status, so it works from any component even when the service is not
     * running, and returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name is the action prefix minus its trailing dot, the same name
        // saveStatus writes to.
        SharedPreferences settings = context.getSharedPreferences(ACTIONS_PREFIX.substring(0, ACTIONS_PREFIX.length() - 1), 0);
        if (settings != null && settings.contains("STATUS"))
        {
            String statusName = settings.getString("STATUS", status.name());
            // valueOf needs the stored text to match a PlaylistStatus constant name exactly.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while SAVING, so a write in progress is not flagged as cancelled;
        // the expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no action, so nothing runs.
        if (intent != null)
        {
            String action = intent.getAction();
            if ((ACTIONS_PREFIX + "action.LOAD").equals(action))
            {
                // LOADING is stored before any file access, so isLoadingOrExpanding reports the
                // job while it runs.
                setStatus(PlaylistStatus.LOADING);

                String path = intent.getStringExtra(EXTRA_NAMES_PREFIX + "FILENAME");
                // The default is 86,400,000 ms (24 × 60 × 60 × 1000) and applies only when the
                // extra is missing.
                long maxAge = intent.getLongExtra
                (
                    EXTRA_NAMES_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L
                );

                // A null or empty path fails at once; broadcastError leaves out the FILENAME extra
                // when the path is null.
                if (path == null || "".equals(path))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(path, maxAge);
                    // Cancellation wins over the result, so a playlist read just before a CANCEL
                    // is discarded. The expander checked here may remain from an earlier EXPAND in
                    // this instance.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCASTS_PREFIX + "PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver calling
                                // getLastPlaylist sees the new playlist.
                                setLastPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_NAMES_PREFIX + "FILENAME", path);
                                broadcastIntent.putExtra(EXTRA_NAMES_PREFIX + "PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // The STATUS extra carries whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_NAMES_PREFIX + "STATUS", status.name());
                            broadcastIntent.putExtra(EXTRA_NAMES_PREFIX + "FILENAME", path);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ((ACTIONS_PREFIX + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Depends on an earlier LOAD or setLastPlaylist; without one the job ends as
                // ERROR_EXPANDING.
                Playlist uncompressedPlaylist = getLastPlaylist();

                if (uncompressedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistId = uncompressedPlaylist.id;
                    // The four ids default to 0, so callers must supply valid string-array
                    // resource ids; all four arrays are passed to expand together.
                    int filesResId = intent.getIntExtra(EXTRA_NAMES_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_NAMES_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra
                    (
                        EXTRA_NAMES_PREFIX + "DESCRIPTIONS_RES_ID", 0
                    );
                    int tracktypesResId = intent.getIntExtra
                    (
                        EXTRA_NAMES_PREFIX + "TRACK_TYPES_RES_ID", 0
                    );
                    String path = intent.getStringExtra(EXTRA_NAMES_PREFIX + "FILENAME");

                    boolean savePlaylist;
                    // An empty path turns saving off. A null path still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(path))
                    {
                         savePlaylist = intent.getBooleanExtra
                         (
                             EXTRA_NAMES_PREFIX + "SAVE_AFTER_EXPANDING", false
                         );
                    }
                    else
                    {
                        savePlaylist = false;
                    }

                    Playlist playlist = null;
                    // A CANCEL that arrived before expansion ends the job here without building
                    // anything.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, uncompressedPlaylist.id);
                        return;
                    }
                    else if (uncompressedPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            this.expander = new Playlist.PlaylistExpander
                            (
                                uncompressedPlaylist.id, uncompressedPlaylist.name
                            );

                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] tracktypes = res.getStringArray(tracktypesResId);

                                // The modes and the owner activity are copied over so the
                                // expanded playlist keeps them.
                                expander.expandMode = uncompressedPlaylist.expandMode;
                                expander.repeatMode = uncompressedPlaylist.repeatMode;
                                expander.shuffleMode = uncompressedPlaylist.shuffleMode;
                                expander.activityClassName = uncompressedPlaylist.activityClassName;

                                playlist = expander.expand(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand reports CANCELLED_EXPANDING even when a
                    // playlist was built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the unexpanded playlist, and before the
                            // broadcast goes out.
                            AudioService.onPlaylistExpanded(uncompressedPlaylist);

                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCASTS_PREFIX + "PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the stored one, so a later SAVE
                                // writes the expanded form.
                                setLastPlaylist(playlist);
                                broadcastIntent.putExtra
                                (
                                    EXTRA_NAMES_PREFIX + "PLAYLIST_ID", playlist.id
                                );
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs on the same worker thread after the broadcast, so the
                            // status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (savePlaylist)
                            {
                                savePlaylist(playlist, path);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if ((ACTIONS_PREFIX + "action.SAVE").equals(action))
            {
                // Writes whatever lastPlaylist holds; a null playlist or missing filename ends as
                // ERROR_SAVING in savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist
                (
                    Audio91959_PlaylistManager.getLastPlaylist(),
                    intent.getStringExtra(EXTRA_NAMES_PREFIX + "FILENAME")
                );
            }
            else if ((ACTIONS_PREFIX + "action.CANCEL").equals(action))
            {
                // Do nothing, since this is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on every failure path and leaves the reason in status, which onHandleIntent
     * then reports.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before open, so time spent opening the file does not count toward its age.
                long currentTime = System.currentTimeMillis();
                loader.open(this, fileName);
                // If open leaves the loader cancelled or failed, nothing is read and the status
                // stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long fileTime = loader.timestamp;
                    // Example with a 24-hour limit: now 10,000,000 and timestamp 9,000,000 give
                    // age 1,000,000, which is within 86,400,000, so the file is read. A timestamp
                    // of 10,500,000 gives age −500,000, which counts as STALE.
                    long fileAge = currentTime - fileTime;
                    // A positive max age rejects files that are too old or dated in the future
                    if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException has to be caught before the IOException it extends; a
                // missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field points onStartCommand and onDestroy at the loader doing
            // the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field and the preference are updated together; commit writes synchronously, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences
        (
            ACTIONS_PREFIX.substring(0, ACTIONS_PREFIX.length() - 1), 0
        );
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always includes the current status name, so receivers can tell causes apart. The file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCASTS_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_NAMES_PREFIX + "STATUS", status.name());
        if (fileName != null)
        {
            broadcastIntent.putExtra(EXTRA_NAMES_PREFIX + "FILENAME", fileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_NAMES_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCASTS_PREFIX + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_NAMES_PREFIX + "FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
     * busy with an earlier one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Cancellation is handled here so it takes effect while a queued intent is still running
            if ((ACTIONS_PREFIX + "action.CANCEL").equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // The CANCEL intent is still passed to super, so it is queued as well and ignored
                // when onHandleIntent reaches it; stopSelf leads to onDestroy, which repeats the
                // cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
