/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a stored playlist, checks its age, and
 * publishes it as the static current playlist. An expand uses that current playlist as a template,
 * builds a new playlist from four string-array resources, and may save it. A save writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll progress through the static is* helpers. Cancel
 * requests are caught on the main thread and flag the loader and expander that the worker thread
 * is using.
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
public class Audio89457_PlaylistManager extends IntentService
{
    static final String ACTION_LOAD = "com.welronor.com.Audio89457.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welronor.com.Audio89457.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welronor.com.Audio89457.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welronor.com.Audio89457.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.welronor.com.PlaylistManager.extra.FILENAME";
    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app process get them.
     */
    static final String ACTION_PLAYLIST_SAVED = "com.welronor.com.Audio89457.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_LOADED = "com.welronor.com.Audio89457.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.welronor.com.Audio89457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_ERROR = "com.welronor.com.Audio89457.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_PLAYLIST_ID = "com.welronor.com.PlaylistManager.extra.PLAYLIST_ID";
    static final String ACTION_PLAYLIST_EXPANDED = "com.welronor.com.Audio89457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Resource ids of the string arrays used by handleExpand; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.welronor.com.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.welronor.com.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.welronor.com.Audio89457.PlaylistManager";

    /**
     * A value of 0 or less disables the age check in loadPlaylist; when the extra is absent,
     * MAX_PLAYLIST_AGE_MS is used.
     */
    private static final String EXTRA_MAX_AGE_MS = "com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_STATUS = "com.welronor.com.PlaylistManager.extra.STATUS";

    // default maximum playlist age: one day
    private static final long MAX_PLAYLIST_AGE_MS = 86400000L;

    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by all service instances and outlives the service: it is the
     * template for expand and the source for save, and it is replaced after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read
     * their status extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read and cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistFileIo;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so once a cancel arrives, later load and expand requests handled by
     * the same instance report as cancelled.
     */
    private volatile boolean cancelled;

    public Audio89457_PlaylistManager()
    {
        super("Audio89457_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept the stored playlist whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio89457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only on the FRESH path, which also hands it to AudioService; stale,
     * missing, unreadable, cancelled or failed loads return null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist spl = null;
        playlistFileIo = new Playlist.PlaylistLoader();

        if (playlistFileIo != null)
        {
            try
            {
                // Age is measured from when this call started, before open runs.
                long now = System.currentTimeMillis();
                playlistFileIo.open(this, filename);

                // If the loader reports cancelled or failed after open, no status is set here, so
                // the caller's LOADING status stays and null is returned.
                if (!playlistFileIo.isCancelled() && !playlistFileIo.hasFailed())
                {
                    long age = now - playlistFileIo.timestamp;

                    // Example: maxAgeMs 86400000 and a timestamp 1000 ms before now gives age
                    // 1000, which is FRESH; a timestamp in the future gives a negative age, which
                    // is STALE.
                    if (maxAgeMs <= 0 || age >= 0 && age <= maxAgeMs)
                    {
                        spl = playlistFileIo.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(spl);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return spl;
    }

    /**
     * Reads the persisted status rather than a field, so any context can poll it; returns UNKNOWN
     * when nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN
                    .name()));
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return "com.welronor.com.Audio89457.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist cpl)
    {
        currentPlaylist = cpl;
    }

    /**
     * commit writes synchronously, so readStatus callers see the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatusPref(STATUS_KEY, status);
    }

    /**
     * Handle an expand playlist request.
     *
     * @param intent the intent from which to extract the params
     */
    private void handleExpand(Intent intent)
    {
        // Set first, so isExpanding, isLoading and isSaving all report true while the expansion
        // runs.
        setStatus(PlaylistStatus.EXPANDING);

        Playlist rspl = null;
        String saveFname = null;
        String templateId = null;
        Resources resources = null;
        // With no current playlist there is no template, so the else branch at the end reports
        // ERROR_EXPANDING with no playlist id.
        Playlist spl = Audio89457_PlaylistManager.currentPlaylist;

        if (spl != null)
        {
            templateId = spl.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            saveFname = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string check; savePlaylist then rejects it and
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveFname)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Checked before any resources are read, so a cancel that arrived earlier skips the
            // expansion entirely.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, spl.id);
                return;
            }
            else if (spl != null)
            {
                resources = getResources();

                if (resources != null)
                {
                    // The expander takes the template's id and name; the modes and activity class
                    // copied below carry the template's settings into the new playlist.
                    playlistExpander = new Playlist.PlaylistExpander(spl.id, spl.name);

                    if (playlistExpander != null)
                    {
                        // The four arrays are passed together as parallel inputs to expand.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        playlistExpander.expandMode = spl.expandMode;
                        playlistExpander.shuffleMode = spl.shuffleMode;
                        playlistExpander.repeatMode = spl.repeatMode;
                        playlistExpander.activityClassName = spl.activityClassName;
                        rspl = playlistExpander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the result, so a cancelled run reports
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, templateId);
            }
            else if (rspl != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(spl);

                Intent intent2 = null;

                if (rspl != null)
                {
                    intent2 = new Intent();
                    intent2.setAction(Audio89457_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers that call getCurrentPlaylist get
                    // the expanded playlist.
                    Audio89457_PlaylistManager.currentPlaylist = rspl;
                    intent2.putExtra(Audio89457_PlaylistManager.EXTRA_PLAYLIST_ID, rspl.id);

                    broadcastManager.sendBroadcast(intent2);
                }

                // savePlaylist replaces the EXPANDED status with SAVING and then SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(rspl, saveFname);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, templateId);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when write throws, it ends
     * at ERROR_SAVING with an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        if (pl != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so that onStartCommand and onDestroy can see the write in
            // progress.
            playlistFileIo = new Playlist.PlaylistLoader(pl);

            if (playlistFileIo != null)
            {
                try
                {
                    playlistFileIo.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error path below, which is reached only after a
                    // failed check or an IOException.
                    return;
                } catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent cpsIntent = new Intent();

        cpsIntent.setAction(ACTION_PLAYLIST_SAVED);
        cpsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cpsIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(cpsIntent);
    }

    private void writeStatusPref(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit blocks until the value is stored; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the new status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errIntent = new Intent();
        errIntent.setAction(ACTION_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);

        // EXPANDING counts as saving too, so during an expansion all three helpers return true.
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
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFileIo != null && (playlistFileIo.isRunning() || playlistFileIo.isPending()))
            {
                // interrupt an unfinished file operation unless a save is in progress
                playlistFileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the file loader, the expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time, in arrival
     * order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = null;

        if (intent != null)
        {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                Intent lplIntent = null;
                String fname = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, MAX_PLAYLIST_AGE_MS);

                // A null or empty filename reports ERROR_LOADING without any file access.
                if (fname != null && !"".equals(fname))
                {
                    Playlist pl = loadPlaylist(fname, maxAgeMs);

                    // The expander is checked too, because a cancel during an earlier expand on
                    // this instance leaves it marked cancelled.
                    if (cancelled || (playlistFileIo != null && playlistFileIo.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fname, null);
                    }
                    else if (pl != null)
                    {
                        if (pl != null)
                        {
                            lplIntent = new Intent();
                            lplIntent.setAction(ACTION_PLAYLIST_LOADED);
                            lplIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers can fetch it with
                            // getCurrentPlaylist.
                            Audio89457_PlaylistManager.currentPlaylist = pl;
                            lplIntent.putExtra(EXTRA_FILENAME, fname);
                            lplIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(lplIntent);
                        }
                    }
                    else if (pl == null)
                    {
                        lplIntent = new Intent();
                        lplIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        lplIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lplIntent.putExtra(EXTRA_STATUS, status.name());
                        lplIntent.putExtra(EXTRA_FILENAME, fname);

                        broadcastManager.sendBroadcast(lplIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fname, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                handleExpand(intent);
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again once its checks pass, or ERROR_SAVING if they
                // fail.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio89457_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            // cancel requests are handled in onStartCommand

        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a job that is
     * already running on the worker thread; the cancel intent is still passed to super and later
     * reaches onHandleIntent, where no branch matches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistFileIo != null)
            {
                playlistFileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
