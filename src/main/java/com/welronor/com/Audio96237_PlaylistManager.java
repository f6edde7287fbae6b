/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the action string of each incoming intent. Each step records a status in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static helpers without a service instance. Results go out as local broadcasts whose action names
 * start with getPrefix(). A playlist that loads or expands successfully becomes the static current
 * playlist. A CANCEL intent is caught in onStartCommand on the main thread, which flags the
 * service and the live loader or expander before the worker checks them.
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

public class Audio96237_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance. It is replaced only after a load or
     * expansion finishes without cancellation, and getCurrentPlaylist and setCurrentPlaylist
     * expose it to other code in the package.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last status written by setStatus. The error broadcasts read its name from here,
     * so setStatus must run before each broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by the worker, hence volatile; nothing
     * in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, whether it is reading or writing, so that onStartCommand and
     * onDestroy can cancel it from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public Audio96237_PlaylistManager(){ super("Audio96237_PlaylistManager"); }

    /**
     * Opens the file, checks its age, reads it and reports the outcome through the status. Returns
     * null when the file is stale, missing or unreadable, or when the loader is cancelled or
     * failed after open. A maximum age of zero or less skips the age check.
     */
    private Playlist loadPlaylist(String playListFile, long loadIfOlderThan)
    {
        Playlist newPlayList = null;

        loader = new Playlist.PlaylistLoader();
        if(null != loader)
        {
            try {
                // Example: now 10,000, timestamp 4,000, maximum age 5,000 gives an age of
                // 6,000, which is STALE. A timestamp of 12,000 gives -2,000, which is also
                // STALE.
                final long MaxMillisecsSince1970 = System.currentTimeMillis();

                loader.open(this, playListFile);
                // If open ends cancelled or failed, the status stays at LOADING, as set by
                // onHandleIntent, and null is returned.
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    final long LastModifiedMillisecsSince1970 = loader.timestamp;
                    final long Millisecs = MaxMillisecsSince1970 - LastModifiedMillisecsSince1970;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if((0 < loadIfOlderThan) && (Millisecs < 0 || Millisecs > loadIfOlderThan))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return newPlayList;
                    }

                    // An IOException thrown by read also lands in the ERROR_LOADING branch below,
                    // so FRESH is set only after a complete read.
                    newPlayList = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlayList);
                    return newPlayList;
                }
            } catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report a missing file apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe)
            {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlayList;
    }

    /**
     * Writes the playlist and announces PLAYLIST_SAVED. A null playlist, a null or empty file
     * name, or an IOException each end in ERROR_SAVING and an error broadcast carrying the file
     * name.
     */
    private void savePlaylist(Playlist playList, String fileName)
    {
        if(null != playList && null != fileName && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so that a cancel arriving during the write reaches this loader,
            // although onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playList);
            if (null == loader) {
                return;
            }
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch(IOException ioerror)
            {
                ioerror.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", fileName);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status name plus whichever of file name and playlist id are non-null.
     * Receivers tell the kind of failure apart by the STATUS extra.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", status.name());
        if(null != fileName) broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", fileName);
        if(null != playlistID) broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlistID);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field first and then persists it, so this instance and readers going through
     * getStatus see the same value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        putStatus("STATUS", status);
    }

    private void putStatus(String name, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences("com.welronor.com.Audio96237.PlaylistManager", Context.MODE_PRIVATE);
        if(null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(null != editor)
            {
                editor.putString(name, status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    public static String getPrefix() {
        return "com.welronor.com.Audio96237.PlaylistManager.";
    }

    /**
     * Reads the persisted status for callers outside the service and returns UNKNOWN when nothing
     * is stored yet. putStatus stores enum names, which valueOf maps back to constants.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences("com.welronor.com.Audio96237.PlaylistManager", Context.MODE_PRIVATE);
        if(null != preferences && preferences.contains("STATUS"))
        {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 turns off the staleness
     * check in loadPlaylist, so the file loads whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String playlistFile)
    {
        Intent loadIntent = new Intent(getPrefix() + "action.LOAD", null, context, Audio96237_PlaylistManager.class);
        loadIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", playlistFile);
        loadIntent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);

        return loadIntent;
    }

    /**
     * These predicates read the persisted status, so they reflect the last state written even when
     * no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus newStatus = getStatus(contextWrapper);
        return newStatus == PlaylistStatus.LOADING || newStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus newStatus = getStatus(contextWrapper);
        return newStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus newStatus = getStatus(contextWrapper);
        return newStatus == PlaylistStatus.SAVING || newStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses the broadcaster, so it must be set before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only loading work is marked cancelled here. A loader that is writing, with status
        // SAVING, is left to finish.
        if(PlaylistStatus.SAVING != status && null != loader && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(null != expander && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(null != intent)
        {
            final String action = intent.getAction();
            // Each action is compared against the prefixed name, so intents not built with
            // getPrefix() fall through and are ignored.
            if((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit defaults to 24 hours, that is 86,400,000 ms.
                // buildLoadIntent always sends 0, which turns the limit off.
                long maxAgeMillisecs = intent.getLongExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS",24 * 3600 * 1000);
                Playlist newPlayList = null;
                if(null != fileName && !"".equals(fileName)) {
                    newPlayList = loadPlaylist(fileName, maxAgeMillisecs);

                } else {
                    // A missing file name is treated as a load error before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Cancellation is checked after loading finishes, so a playlist that did load is
                // discarded and currentPlaylist stays unchanged. The expander check can also see a
                // cancelled expander left over from an earlier EXPAND request in this instance.
                if(cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if(null != newPlayList) {

                    if (null != newPlayList) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlayList;
                        broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", newPlayList.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // Reached when loadPlaylist returned null. The STATUS extra then holds STALE,
                // NOT_FOUND, ERROR_LOADING or LOADING, depending on where loading stopped.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", fileName);

                broadcaster.sendBroadcast(broadcastIntent);
            } else if((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the current playlist's id, name and modes, so it fails at
                // once if nothing has been loaded.
                Playlist oldPlaylist = currentPlaylist;
                String playlistID = null;
                if (null != oldPlaylist) {
                    playlistID = oldPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                // Each extra names a string-array resource, and the four arrays are handed to the
                // expander together.
                final int files_res_id = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titles_res_id = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptions_res_id = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int track_types_res_id = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                final String fileName = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
                // A null file name passes the empty check, so save can be true. savePlaylist then
                // sets ERROR_SAVING and broadcasts an error.
                final boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if(null != oldPlaylist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (null != expander) {
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] trackTypes = resources.getStringArray(track_types_res_id);
                            // Copy the modes and the owner activity so the expanded playlist keeps
                            // them.
                            expander.expandMode = oldPlaylist.expandMode;
                            expander.activityClassName = oldPlaylist.activityClassName;
                            expander.shuffleMode = oldPlaylist.shuffleMode;
                            expander.repeatMode = oldPlaylist.repeatMode;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from onStartCommand during expand is detected here, after the build,
                // and the result is dropped.
                if ((null != expander) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                if(null != newPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if(null != newPlaylist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers that call getCurrentPlaylist see it.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving happens after the EXPANDED broadcast, so listeners hear of the
                    // expansion even if the save then fails.
                    if(save){
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if((getPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again and broadcasts its own result. A null
                // currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if((getPrefix() + "action.CANCEL").equals((action))) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null != intent)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so cancellation is flagged here instead of waiting in the queue behind the
            // running job.
            if((getPrefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;
                if(null != loader){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(null != expander){
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancellation of any running loader or expander.
                stopSelf();
            }
        }

        // Passing every intent to super lets IntentService queue it for onHandleIntent, CANCEL
        // included, where it does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

}
