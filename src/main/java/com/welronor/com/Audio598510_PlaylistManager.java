/*
 * A background intent service that loads, expands and saves playlists, handling one queued intent
 * at a time on its worker thread and reporting each outcome as a local broadcast. Progress is kept
 * as a PlaylistStatus both in the status field and in private shared preferences, so other
 * components can poll it through the static getStatus, isExpanding, isLoadingOrExpanding and
 * isSavingOrExpanding helpers without binding. LOAD reads a saved playlist through
 * Playlist.PlaylistLoader and makes it the static current playlist. EXPAND builds a new playlist
 * from four string-array resources through Playlist.PlaylistExpander and can chain into a save,
 * and SAVE writes the current playlist. CANCEL is caught in onStartCommand on the main thread,
 * which is why cancelled, loader and expander are volatile: the worker thread reads what the main
 * thread writes.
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

public class Audio598510_PlaylistManager
    extends IntentService
{
    /**
     * The name given to super also names the worker thread; status starts as UNKNOWN in memory
     * only, and the stored preference is not touched until the first setStatus.
     */
    public Audio598510_PlaylistManager()
    {
        super("Audio598510_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a playlist built by this intent
     * is accepted however old it is; an intent without the extra gets the one-day default instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent;

        intent = new Intent(ACTION_LOAD, null, context, Audio598510_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an I/O error. Stale,
     * missing and error each set their own status, while cancel and failure leave the status at
     * LOADING. Age check example: maxMilliSecs 86,400,000 and a file saved 25 hours ago gives
     * ageMillisecs 90,000,000, which is over the limit, so the result is STALE and null. A
     * timestamp in the future gives a negative age and is also rejected.
     */
    private Playlist loadPlaylist(String fileName, long maxMilliSecs1)
    {
        Playlist playlist;

        playlist = (Playlist)null;

        // The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
        // while this method runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;

        try{
            long timeNowMilliSecs;
            long ageMillisecs;

            timeNowMilliSecs = System.currentTimeMillis();

            loader.open(this, fileName);

            // Returning here leaves the status unchanged; onHandleIntent tells cancel apart from
            // failure afterwards by asking the loader again.
            if (loader.isCancelled() || loader.hasFailed())
            {
                return playlist;
            }

            ageMillisecs = timeNowMilliSecs - loader.timestamp;

            // A max age of zero or less skips the check entirely.
            if (maxMilliSecs1 > 0)
            {
                if ((ageMillisecs < 0) || (ageMillisecs > maxMilliSecs1))
                {
                    // Saved playlist is older than the allowed age
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            playlist = loader.read(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the new playlist before onHandleIntent makes it current and
            // sends the LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException exception)
        {
            // This catch must stay before the IOException catch, because FileNotFoundException is
            // a subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, or UNKNOWN if none was ever stored; valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status1;
        SharedPreferences preferences;

        status1 = PlaylistStatus.UNKNOWN;

        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences == null)
            return status1;

        if (preferences.contains(PLAYLIST_STATUS))
        {
            String status_string = preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());

            status1 = PlaylistStatus.valueOf(status_string);
        }
        return status1;
    }

    public static String getPrefix()
    {
        return "com.welronor.com.Audio598510.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives each service instance and is shared with every caller in
     * the process.
     */
    static void setCurrentPlaylist(Playlist playlist1)
    {
        currentPlaylist = playlist1;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast. Otherwise the status moves from SAVING to SAVED with a saved broadcast, or to
     * ERROR_SAVING with an error broadcast if the write throws.
     */
    private void savePlaylist(Playlist playlist1, String filename)
    {
        if ((playlist1 == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces any loader left by a load in the field; onDestroy leaves it alone while
        // the status is SAVING, so a write in progress is not cancelled.
        loader = new Playlist.PlaylistLoader(playlist1);
        if (loader == null) return;

        try{
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds onDestroy and the broadcasts, and the preference feeds the static getters,
     * so both must change together.
     */
    private void setStatus(PlaylistStatus status1)
    {
        status = status1;

        putStatus(PLAYLIST_STATUS, status1);
    }

    /**
     * commit() writes before returning, so a getStatus call made afterwards sees the new value;
     * its boolean result is ignored.
     */
    private void putStatus(String showsKey, PlaylistStatus value)
    {
        String status_name;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences == null)
            return;

        editor = preferences.edit();
        if (editor == null)
            return;

        status_name = value.name();

        editor.putString(showsKey, status_name);

        editor.commit();
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status1;

        status1 = getStatus(context);

        return (status1 == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * Each of these predicates reads the persisted status, not the field, so it also works from
     * outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status1;

        status1 = getStatus(context);

        return ((status1 == PlaylistStatus.LOADING) || (status1 == PlaylistStatus.EXPANDING)) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status1;

        status1 = getStatus(context);

        return ((status1 == PlaylistStatus.SAVING) || (status1 == PlaylistStatus.EXPANDING)) ? true : false;
    }

    /**
     * The extra holds the status name, which lets receivers tell a cancel from an error apart
     * under the single ERROR action; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent;

        intent = new Intent();

        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent;

        intent = new Intent();

        intent.setAction(ACTION_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to be set here; onHandleIntent only
        // runs after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A load still pending or running is marked cancelled, except while a save is under way;
        // an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so the status is visible as
                // soon as work on the intent begins.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the age limit falls back to one day.
                long maxMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist1 = loadPlaylist(filename, maxMilliSecs);

                // Cancellation wins over any result, so a playlist that loaded fully is still
                // thrown away if a cancel arrived meanwhile.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander !=null) && (expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                // when the loader failed.
                if (playlist1 == null)
                {
                    Intent intent1 = new Intent();

                    intent1.setAction(ACTION_BROADCAST_FAILED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);

                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(intent1);

                    return;
                }

                if (playlist1 != null)
                {
                    Intent intent2 = new Intent();

                    intent2.setAction(ACTION_BROADCAST_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is made current before the broadcast, so a receiver that calls
                    // getCurrentPlaylist gets the new one.
                    setCurrentPlaylist(playlist1);
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist1.id);

                    localBroadcastManager.sendBroadcast(intent2);
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist1 = getCurrentPlaylist();
                if (playlist1 != null)
                {
                    String currentPlaylistId = playlist1.id;

                    // Resource ids default to 0 when their extras are absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when newFilename is not the empty string.
                    if (!"".equals(newFilename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist newPlaylist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        return;
                    }
                    else if (playlist1 != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                            if (expander != null)
                            {
                                // The arrays are passed to expand in this order: the one from
                                // filesResId, then titles, descriptions and track types.
                                String[] titles = resources.getStringArray(filesResId);
                                String[] titles1 = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The modes and activity class are copied over so that the
                                // expanded playlist keeps the settings of the source playlist.
                                expander.expandMode = playlist1.expandMode;
                                expander.shuffleMode = playlist1.shuffleMode;
                                expander.repeatMode = playlist1.repeatMode;
                                expander.activityClassName = playlist1.activityClassName;

                                newPlaylist = expander.expand(titles, titles1, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand throws away the result, even if a
                    // playlist was built.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the original playlist, before the expanded one
                        // replaces it as current.
                        AudioService.onPlaylistExpanded(playlist1);

                        if (newPlaylist != null)
                        {
                            Intent intent1 = new Intent();

                            intent1.setAction(ACTION_BROADCAST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(newPlaylist);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            localBroadcastManager.sendBroadcast(intent1);
                        }

                        // The save runs only when asked for, and it reports SAVING, SAVED or
                        // ERROR_SAVING through savePlaylist.
                        if (!saveAfterExpanding) return;

                        savePlaylist(newPlaylist, newFilename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    return;
                }

                // Reached only when no current playlist exists, so the error broadcast carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Unlike LOAD and EXPAND, this path never checks the cancelled flag.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist1 = getCurrentPlaylist();

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist1, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL can reach work that is
     * already running on the worker thread. The cancelled flag is never cleared, which means that
     * later LOAD and EXPAND intents in this instance also end as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }
        // The CANCEL intent is still queued by super; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status;

    private static Playlist currentPlaylist;

    private static final String PREFERENCES_NAME = "com.welronor.com.Audio598510.PlaylistManager";

    private static final String PLAYLIST_STATUS = "STATUS";

    public static final String ACTION_LOAD = "com.welronor.com.Audio598510.PlaylistManager.action.LOAD";

    static final String EXTRA_FILENAME = "com.welronor.com.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.welronor.com.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.welronor.com.PlaylistManager.extra.STATUS";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND = "com.welronor.com.Audio598510.PlaylistManager.action.EXPAND";

    static final String EXTRA_FILES_RES_ID = "com.welronor.com.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.welronor.com.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_CANCEL = "com.welronor.com.Audio598510.PlaylistManager.action.CANCEL";

    static final String ACTION_SAVE = "com.welronor.com.Audio598510.PlaylistManager.action.SAVE";

    /**
     * Load intent that was not cancelled, failed or not loaded
     */
    static final String ACTION_BROADCAST_FAILED = "com.welronor.com.Audio598510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_LOADED = "com.welronor.com.Audio598510.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_EXPANDED = "com.welronor.com.Audio598510.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Includes cancel and error
     */
    static final String ACTION_BROADCAST_ERROR = "com.welronor.com.Audio598510.PlaylistManager.broadcast.ERROR";
    static final String ACTION_BROADCAST_SAVED = "com.welronor.com.Audio598510.PlaylistManager.broadcast.PLAYLIST_SAVED";
}
