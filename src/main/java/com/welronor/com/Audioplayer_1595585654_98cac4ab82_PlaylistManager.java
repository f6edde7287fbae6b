/*
 * Background service that loads, expands and saves one playlist at a time on its worker thread,
 * choosing the work from the intent's action. Each step records a PlaylistStatus in the status
 * field and in shared preferences, so the static getStatus and is-helpers can read progress from
 * any context. Results go out as local broadcasts whose action names start with getPrefix() and
 * carry the filename, playlist id or status name. The working playlist lives in the static
 * currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD or setCurrentPlaylist left
 * there. A CANCEL intent takes effect in onStartCommand on the main thread, while earlier intents
 * may still be running.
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

public class Audioplayer_1595585654_98cac4ab82_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names are this prefix followed by a suffix such as action.LOAD or
     * broadcast.ERROR; extra keys use a separate fixed prefix.
     */
    public static String getPrefix()
    {
        return "com.welronor.com.Audioplayer_1595585654_98cac4ab82.PlaylistManager.";
    }

    public Audioplayer_1595585654_98cac4ab82_PlaylistManager()
    {
        super("Audioplayer_1595585654_98cac4ab82_PlaylistManager");
        // The initial status is held in memory only; nothing is written to preferences until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Opens the file, checks its age, then reads it, returning null for stale, missing,
     * unreadable, cancelled or failed files. The loader is kept in the field so onStartCommand and
     * onDestroy can cancel it mid-load. Status is set on every outcome except a loader that
     * reports cancellation or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if(currentLoader != null)
        {
            PlaylistStatus failure;
            try
            {
                // now is taken before open, so time spent opening is not counted in the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // A positive max age rejects playlists older than that
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age
                    // exceeds the limit and the result is STALE. A timestamp in the future gives a
                    // negative age and is also stale. A max age of 0 skips the check.
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks, and both of them go on to return null.
            setStatus(failure);
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // Persisting the name under STATUS lets getStatus read it from other components, even
        // after this service has stopped.
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename)
    {
        // Sent through the local broadcast manager, so only receivers in this process see it;
        // broadcastManager must already be set by onCreate.
        Intent intent = new Intent();
        intent.setAction((new StringBuilder()).append(getPrefix()).append("broadcast.PLAYLIST_SAVED").toString());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.welronor.com.Audioplayer_1595585654_98cac4ab82.PlaylistManager", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction((new StringBuilder()).append(getPrefix()).append("broadcast.ERROR").toString());
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the current status name, so callers set the failure status before calling this.
        // FILENAME and PLAYLIST_ID are added only when they are non-null.
        intent.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent that targets this service. A max age of 0 turns off the age check in
        // loadPlaylist, while an intent without the extra gets the default set in onHandleIntent.
        Intent intent = new Intent((new StringBuilder()).append(getPrefix()).append("action.LOAD").toString(), null, context, Audioplayer_1595585654_98cac4ab82_PlaylistManager.class);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING, with an error broadcast carrying the filename.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces the loader field; the SAVING status set just before keeps
            // onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        // Reached on bad input or on an IOException from the write; a successful write returns
        // early after SAVED and PLAYLIST_SAVED.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        // EXPANDING counts as loading here, and isSaving also counts it as saving.
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    public void onCreate()
    {
        super.onCreate();
        // This must run before any intent is handled, because every broadcast helper uses
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // A loader that is running or pending is cancelled unless a save is in progress, so a
        // write can finish. The expander is cancelled whenever it is running or pending.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order; unrecognised
     * actions do nothing.
     */
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if((new StringBuilder()).append(getPrefix()).append("action.LOAD").toString().equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
            // Without the extra, the max age defaults to 0x5265c00 ms, which is 86,400,000 ms or
            // 24 hours. createLoadIntent sends 0, which accepts a playlist of any age.
            long maxAgeMillis = intent.getLongExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading returns. The cancelled flag, a cancelled
                // loader, or an expander left cancelled by an earlier EXPAND each count, and they
                // override a playlist that did load.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction((new StringBuilder()).append(getPrefix()).append("broadcast.PLAYLIST_LOADED").toString());
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The loaded playlist becomes the shared current one that EXPAND and SAVE
                        // use.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                } else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction((new StringBuilder()).append(getPrefix()).append("broadcast.PLAYLIST_NOT_LOADED").toString());
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status here may be STALE, NOT_FOUND or ERROR_LOADING. It is still
                    // LOADING when the loader reported failure without throwing.
                    notLoadedIntent.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            }
        } else
        if((new StringBuilder()).append(getPrefix()).append("action.EXPAND").toString().equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist;
            // without one it fails at once.
            Playlist original = currentPlaylist;
            if(original == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = original.id;
            // Each resource id defaults to 0 when its extra is missing.
            int filesResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding;
            // Only an empty filename prevents saving. A null filename with the flag set still
            // reaches savePlaylist, which then reports ERROR_SAVING.
            if(!"".equals(filename) && intent.getBooleanExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = true;
            else
                saveAfterExpanding = false;
            Playlist expanded;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else
            {
                expanded = null;
                if(original != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The expander is stored in the field before expanding, so onStartCommand
                        // can cancel it part-way through.
                        expander = new Playlist.PlaylistExpander(original.id, original.name);
                        if(expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander currentExpander = expander;
                            // Carry the playlist's metadata over to the expanded playlist
                            currentExpander.expandMode = original.expandMode;
                            currentExpander.shuffleMode = original.shuffleMode;
                            currentExpander.repeatMode = original.repeatMode;
                            currentExpander.activityClassName = original.activityClassName;
                            expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else
            if(expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the original playlist, before currentPlaylist is replaced
                // by the expanded one.
                AudioService.onPlaylistExpanded(original);
                if(expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction((new StringBuilder()).append(getPrefix()).append("broadcast.PLAYLIST_EXPANDED").toString());
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving sets SAVING and then SAVED or ERROR_SAVING, so after a save the stored
                // status no longer reads EXPANDED.
                if(saveAfterExpanding)
                    savePlaylist(expanded, filename);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else
        if((new StringBuilder()).append(getPrefix()).append("action.SAVE").toString().equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if there is none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME"));
            return;
        } else
        if((new StringBuilder()).append(getPrefix()).append("action.CANCEL").toString().equals(action))
            return;
    }

    /**
     * Runs on the main thread as each start request arrives, ahead of the worker queue, which lets
     * CANCEL interrupt work in progress. The cancelled flag is never cleared, so any later LOAD or
     * EXPAND handled by this instance reports cancellation. The CANCEL intent is still queued
     * through super, where onHandleIntent does nothing with it.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && (new StringBuilder()).append(getPrefix()).append("action.CANCEL").toString().equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name must match a PlaylistStatus
     * constant for valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.welronor.com.Audioplayer_1595585654_98cac4ab82.PlaylistManager", 0);
        if(sharedpreferences != null)
        {
            String s = sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            if(sharedpreferences.contains("STATUS"))
                playliststatus = PlaylistStatus.valueOf(s);
        }
        return playliststatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Static, so the playlist outlives a service instance, which an IntentService stops once its
     * queue is empty; it is held in memory only, not in preferences.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These volatile fields are written on the main thread by onStartCommand or onDestroy and read
     * on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
}
