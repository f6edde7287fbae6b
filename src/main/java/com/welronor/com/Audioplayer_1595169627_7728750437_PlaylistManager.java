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
 * A playlist manager - it loads, saves, and expands playlists (it does not play
 * them).
 * <p>
 * <b>Note:</b> This service is implemented to consume a playlist Intent and
 * perform the requested operation then stop itself. Multiple requests are
 * serialized through a worker thread.
 */
public class Audioplayer_1595169627_7728750437_PlaylistManager extends IntentService {

  /**
   * Returns the prefix for playlist manager Intent action identifiers.
   * 
   * @return The action prefix string.
   */
  public static String getActionPrefix() {
    // Action and broadcast names are built on this prefix, so receivers must match it; the EXTRA_
    // keys below use their own fixed prefix.
    return "com.welronor.com.Audioplayer_1595169627_7728750437.PlaylistManager.";
  }

  /**
   * Static, so it outlives any single service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
      + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
      + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
      + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
      + "broadcast.PLAYLIST_SAVED";
  public static final String EXTRA_FILENAME = "com.welronor.com.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS = "com.welronor.com.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.welronor.com.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.welronor.com.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.welronor.com.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Persisted state:
  private static final String PLAYLIST_MANAGER_PREFS = "com.welronor.com.Audioplayer_1595169627_7728750437.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";

  /**
   * These fields are volatile because onStartCommand writes them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  /**
   * Kept in step with SharedPreferences by setStatus, which the static is* helpers read.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set in onCreate; every broadcast goes through it.
   */
  private LocalBroadcastManager broadcastManager;

  /** Creates an PlaylistManager instance. */
  public Audioplayer_1595169627_7728750437_PlaylistManager() {
    // Names the worker thread that serializes requests.
    super("Audioplayer_1595169627_7728750437_PlaylistManager");
  }

  /**
   * Synchronously tries to load the playlist file for {@code filespec} if it is
   * no older than {@code maxAgeMillis}.
   * 
   * @param filespec
   *          The playlist filename.
   * @param maxAgeMillis
   *          The maximum age in milliseconds allowed for the playlist file; a
   *          value of zero or less disables the age check.
   * @return A {@link Playlist Playlist} containing the track list, or on any
   *         kind of failure or a stale file, {@code null}.
   */
  private Playlist loadPlaylist(String filespec, long maxAgeMillis) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // Age is measured from when loading starts, not from when it ends.
        final long now = System.currentTimeMillis();
        playlistLoader.open(this, filespec);
        // The playlist is read only when the loader reports neither cancelled nor failed.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          final long age = now - playlistLoader.timestamp;
          // A timestamp in the future gives a negative age and counts as stale. Example: with a
          // 86400000 ms limit, a file 90000000 ms old is STALE.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller's broadcast goes out.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the current playlist manager status from persistent storage.
   * 
   * @param c
   *          A {@code ContextWrapper} instance for accessing
   *          {@code SharedPreferences}.
   * @return The current playlist manager status {@link PlaylistStatus
   *         PlaylistStatus}.
   */
  static PlaylistStatus readStatus(ContextWrapper c) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = c
        .getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_STATUS)) {
      // valueOf throws if the stored name matches no constant, so renaming a PlaylistStatus
      // constant breaks previously saved preferences.
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Sets the current playlist. Note that the current playlist is global and only
   * one instance exists.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves the playlist {@code Playlist} to the local playlist file defined by
   * {@code filespec}.
   * 
   * @param playlist
   *          A {@code Playlist} object containing the tracks to persist.
   * @param filespec
   *          The playlist filename for saving the playlist file.
   */
  private void savePlaylist(Playlist playlist, String filespec) {
    // A null playlist, a null filespec or an empty filespec falls through to ERROR_SAVING and an
    // error broadcast.
    if (playlist != null && filespec != null && !"".equals(filespec)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null)
        return;
      try {
        playlistLoader.write(this, filespec);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filespec);
        // Returning here skips the error path below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filespec, null);
  }

  /*
   * Update playlist managers persistent status
   */
  private void setStatus(PlaylistStatus status) {
    // Memory is updated first; the preference copy lets other components query status without
    // binding to the service.
    this.status = status;
    writeStatus(PREFS_STATUS, status);
  }

  /*
   * Broadcasts that a playlist has been saved.
   */
  private void broadcastPlaylistSaved(String filespec) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filespec);
    broadcastManager.sendBroadcast(intent);
  }

  /*
   * Write playlist manager status preferences to internal storage.
   */
  private void writeStatus(String key, PlaylistStatus status) {
    final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
        Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(key, status.name());
        // commit() writes synchronously, so readStatus sees the new value as soon as this returns.
        // It runs on the worker thread.
        ed.commit();
      }
    }
  }

  /**
   * Broadcast a load playlist, expand playlist, save playlist or playlist file
   * not found error message.
   * 
   * @param filespec
   *          The file path and name of the playlist file.
   * @param playlistId
   *          The playlist identifier of a playlist file.
   */
  private void broadcastError(String filespec, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This carries whatever status is set at call time, so callers call setStatus before this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filespec != null)
      intent.putExtra(EXTRA_FILENAME, filespec);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Get the current playlist. Note that the current playlist is global and only
   * one instance exists.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Creates an Intent to load the playlist defined by the filename
   * {@code filespec}.
   * 
   * @param c
   *          A Context of the application package implementing
   *          PlaylistManager.
   * @param filespec
   *          The playlist filename.
   * @return An Intent for the Playlist Manager.
   */
  static Intent createLoadIntent(Context c, String filespec) {
    // Built as an explicit Intent for this service class.
    final Intent intent = new Intent(ACTION_LOAD, null, c,
        Audioplayer_1595169627_7728750437_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filespec);
    // Fetch the playlist regardless of age
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Static call to test if the PlaylistManager service is expanding the current
   * playlist.
   * 
   * @param c
   *          A context.
   * @return {@code true} if the current playlist is being expanded by the
   *         playlist manager; {@code false} otherwise.
   */
  static boolean isExpanding(ContextWrapper c) {
    return readStatus(c) == PlaylistStatus.EXPANDING;
  }

  /**
   * Static call to test if the PlaylistManager service is loading or expanding
   * the current playlist.
   * 
   * @param c
   *          A context.
   * @return {@code true} if the current playlist is being loaded or expanded by
   *         the playlist manager; {@code false} otherwise.
   */
  static boolean isLoadingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Static call to test if the PlaylistManager service is saving or expanding
   * the current playlist.
   * 
   * @param c
   *          A context.
   * @return {@code true} if the current playlist is being saved or expanded by
   *         the playlist manager; {@code false} otherwise.
   */
  static boolean isSavingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is not marked cancelled while the status is SAVING.
    if (status != PlaylistStatus.SAVING && playlistLoader != null
        && (playlistLoader.isRunning() || playlistLoader.isPending()))
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (playlistExpander != null
        && (playlistExpander.isRunning() || playlistExpander.isPending()))
      playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before validation, so isLoadingOrExpanding is true for the whole request.
        setStatus(PlaylistStatus.LOADING);
        final String filespec = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means a limit of one day (86400000 ms); createLoadIntent passes 0 to
        // disable it.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filespec != null && !"".equals(filespec)) {
          final Playlist playlist = loadPlaylist(filespec, maxAgeMillis);
          // Any of these three conditions is reported as a cancelled load, even if a playlist was
          // returned.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filespec, null);
          } else if (playlist == null) {
            // Failed to get playlist
            Intent pi = new Intent();
            pi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            pi.addCategory(Intent.CATEGORY_DEFAULT);
            pi.putExtra(EXTRA_STATUS, status.name());
            pi.putExtra(EXTRA_FILENAME, filespec);
            broadcastManager.sendBroadcast(pi);
          } else {
            Intent pi = new Intent();
            pi.setAction(BROADCAST_PLAYLIST_LOADED);
            pi.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced only on a successful load.
            currentPlaylist = playlist;
            pi.putExtra(EXTRA_FILENAME, filespec);
            pi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(pi);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filespec, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A snapshot is taken so that changes to the shared playlist during expansion do not
        // affect this request.
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          // All four resource ids must be supplied. The default 0 is not a valid resource id, so
          // getStringArray would throw.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filespec = intent.getStringExtra(EXTRA_FILENAME);
          // A null filespec passes this check; savePlaylist then rejects it with ERROR_SAVING.
          final boolean saveAfterExpand = !"".equals(filespec)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist epl = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            final Resources r = getResources();
            if (r != null) {
              playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                  playlist.name);
              if (playlistExpander != null) {
                final String[] files = r.getStringArray(filesResId);
                final String[] titles = r.getStringArray(titlesResId);
                final String[] descriptions = r.getStringArray(descriptionsResId);
                final String[] trackTypes = r.getStringArray(trackTypesResId);
                final Playlist.PlaylistExpander expander = playlistExpander;
                expander.expandMode = playlist.expandMode;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;
                expander.activityClassName = playlist.activityClassName;
                epl = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked after expand returns, because cancel() can arrive from the
          // main thread at any point.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (epl != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist from before expansion; the shared playlist
            // becomes the expanded one only on the next lines.
            AudioService.onPlaylistExpanded(playlist);
            // We'll post a playlist expanded
            // message
            Intent pi = new Intent();
            pi.setAction(BROADCAST_PLAYLIST_EXPANDED);
            pi.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = epl;
            pi.putExtra(EXTRA_PLAYLIST_ID, epl.id);
            // The expanded broadcast is sent before any save, so listeners see EXPANDED before
            // SAVING and SAVED.
            broadcastManager.sendBroadcast(pi);
            // Save the current playlist
            if (saveAfterExpand)
              savePlaylist(epl, filespec);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // Failed to expand the current playlist.
            // We'll post an error message
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again when its inputs are valid.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // This runs on the main thread before the intent is queued, so it can stop the request the
      // worker is running now.
      if (ACTION_CANCEL.equals(action)) {
        // Never reset; it stays true for the rest of this service instance.
        cancelled = true;
        if (playlistLoader != null)
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null)
          playlistExpander.cancel();
        // After stopSelf the service is destroyed, so requests still waiting in the queue are not
        // handled.
        stopSelf();
      }
    }
    // The cancel intent is still queued; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
