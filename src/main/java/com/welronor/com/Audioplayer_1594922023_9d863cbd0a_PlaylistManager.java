/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps one process-wide current playlist, and reports each outcome as a local broadcast. Every
 * step records a PlaylistStatus in a field and in shared preferences, so other components can poll
 * it through the static status checks without binding to the service. LOAD reads a saved file and
 * keeps it only if it is fresh enough; EXPAND builds a new playlist from the current one plus four
 * string-array resources and may save it; SAVE writes the current playlist. A CANCEL intent is
 * acted on at once from onStartCommand on the main thread, where it flags the worker and cancels
 * its loader or expander.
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

public class Audioplayer_1594922023_9d863cbd0a_PlaylistManager
  extends IntentService
{
  /**
   * These four fields are written on the worker thread in onHandleIntent and read or changed on
   * the main thread in onStartCommand and onDestroy, so volatile makes each write visible across
   * the two threads.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it is shared by every instance in the process and outlives the service stopping;
   * LOAD and EXPAND replace it, and SAVE reads it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return playlistStatus == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Reads the persisted status rather than the instance field, so callers outside the service see
   * the last value setStatus committed; it returns UNKNOWN when the preferences are missing or
   * hold no STATUS key yet.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // The preference file name and mode 0 (MODE_PRIVATE) must match writeStatus, or the stored
    // status is never found.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager.";
  }
  
  public Audioplayer_1594922023_9d863cbd0a_PlaylistManager()
  {
    super(Audioplayer_1594922023_9d863cbd0a_PlaylistManager.class.getSimpleName());
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager, and onHandleIntent only runs after onCreate, so it
    // is always set by then.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While saving, the loader holds the playlist being written and is left alone; a load in
    // progress is marked cancelled. The expander is cancelled whatever the status.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
        // The one-day default (86,400,000 ms) applies only to intents without this extra;
        // createLoadIntent always sends 0.
        long maxAge = intent.getLongExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty filename ends the request with ERROR_LOADING before any loader is
        // created.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // A cancel can arrive from onStartCommand while loadPlaylist runs, so it is checked
        // afterwards, and a playlist that was read is then dropped.
        if ((this.cancelled) || 
          ((this.loader != null) && (this.loader.isCancelled())) || 
          ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist on
            // this broadcast already sees the new playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
        }
        else
        {
          // The status extra carries whatever loadPlaylist recorded, such as NOT_FOUND or STALE,
          // so receivers can tell why nothing was loaded.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
        }
      }
      else if ("com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          playlistId = playlist.id;
          // Each resource id defaults to 0, which is not a valid resource id; getStringArray
          // throws Resources.NotFoundException for it, so callers must pass all four ids.
          int filesResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
          // Saving needs both the SAVE_AFTER_EXPANDING flag and a filename other than the empty
          // string; savePlaylist itself rejects a null name with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          
          Playlist expandedPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist != null ? playlist.id : null);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander is kept in a field so onStartCommand and onDestroy can cancel it
              // mid-expansion; it takes the source playlist's expand, shuffle and repeat modes and
              // activity class name.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.expandMode = playlist.expandMode;
                this.expander.shuffleMode = playlist.shuffleMode;
                this.expander.repeatMode = playlist.repeatMode;
                this.expander.activityClassName = playlist.activityClassName;
                
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel may arrive during expansion, so it is checked afterwards, and a cancelled run
          // is reported even when build returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the current one, so a later SAVE or EXPAND works on
              // it.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs after the expanded broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist, because neither LOAD nor setCurrentPlaylist has run, EXPAND
          // fails with no playlist id in the error.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current when this intent is handled; savePlaylist reports
        // ERROR_SAVING if there is none.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
        
        savePlaylist(playlist, filename);
      }
      else
      {
        "com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel requests are handled immediately instead of being queued behind running work.
    if ((intent != null) && ("com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The worker checks this flag after loading and before expanding, while the loader and
      // expander are stopped directly here.
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still handed to IntentService, which queues it for onHandleIntent like
    // any other intent.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Builds an explicit LOAD intent for this service; a max age of 0 makes loadPlaylist accept the
   * saved file however old it is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager.action.LOAD", null, context, Audioplayer_1594922023_9d863cbd0a_PlaylistManager.class);
    
    intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist that was read, or null, and leaves the reason in status: FRESH, STALE,
   * NOT_FOUND or ERROR_LOADING, or LOADING unchanged when open reports the loader cancelled or
   * failed.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return playlist;
    }
    try
    {
      // The clock is read before open, so the age is measured from when loading started.
      long now = System.currentTimeMillis();
      this.loader.open(this, filename);
      if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
        return playlist;
      }
      // Example: with maxAge 86,400,000 and a timestamp two hours old, age is 7,200,000 and within
      // range, so the file is read; a timestamp later than now gives a negative age and STALE.
      long age = now - this.loader.timestamp;
      // A max age of zero or less accepts a saved playlist of any age.
      if ((maxAge <= 0L) || (
            ((age >= 0L) && (age <= maxAge)))) {

        playlist = this.loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } else {
        setStatus(PlaylistStatus.STALE);
      }

    }
    catch (FileNotFoundException notFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast
    // before any loader is made.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    
    // The new loader goes into the shared field, so onDestroy, seeing SAVING, does not mark this
    // write cancelled, while a CANCEL in onStartCommand still does.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * The field is updated first because the error and not-loaded broadcasts read the status name
   * from it, so setStatus must always run before broadcasting.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    writeStatus("STATUS", this.status);
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    // The filename and playlist id extras are added only when non-null, so receivers must treat
    // both as optional.
    Intent intent = new Intent();
    intent.setAction("com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void writeStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.welronor.com.Audioplayer_1594922023_9d863cbd0a.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes to storage before it returns, so the new status is persisted by the time
        // setStatus returns.
        editor.commit();
      }
    }
  }
}
