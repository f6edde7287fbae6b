/*
 * Runs playlist load, expand and save jobs on a background worker, one queued intent at a time,
 * and reports each outcome through local broadcasts. A load reads a named file into the static
 * current playlist unless the file is older than an age limit. An expand builds a new playlist
 * from the current one plus four string-array resources, makes it current and can save it right
 * after. A save writes the current playlist to a file. Each step records a PlaylistStatus both in
 * a volatile field and in private shared preferences, so the static status queries can read
 * progress from other components, while a cancel intent is caught on the main thread and flags the
 * running loader or expander.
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

public class Audioplayer_1597316607_17b314080a_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.";
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.welronor.com.PlaylistManager.extra.";
	private static final String PREFS_FILENAME = "com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String KEY_STATUS = "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Age limit used when a load intent carries no max-age extra: 86,400,000 ms is 24 hours. A
	 * value of 0 or less switches the age check in loadPlaylist off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Static, so it outlives each service instance. Loads and expansions replace it, while expand
	 * and save read it, as do outside callers through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile. Once true it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
	 * its name, so the status has to be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader ran last, for a load or a save, so a cancel or onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status persisted by setStatus and falls back to UNKNOWN when nothing is stored. A
	 * stored name that is not a PlaylistStatus constant would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	public Audioplayer_1597316607_17b314080a_PlaylistManager()
	{
		super("Audioplayer_1597316607_17b314080a_PlaylistManager");
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status goes to SAVING, then either to SAVED with a saved broadcast, or to ERROR_SAVING with
	 * an error broadcast if the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Updates the in-memory copy and the preferences copy together. putStatus uses commit, which
	 * writes synchronously, so a reader on another thread sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Builds a load request for this service with a max age of 0, which makes loadPlaylist accept
	 * the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597316607_17b314080a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent. The cancel intent is still passed to super and
	 * later reaches onHandleIntent, where no branch matches it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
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
		// stop any active load or expansion, but never interrupt a save
		if (status != PlaylistStatus.SAVING && loader != null &&
		    (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Opens the file, checks its age and reads it only when it is fresh enough. For example, now
	 * 1,000,000 and file timestamp 900,000 give an age of 100,000, which is within 86,400,000, so
	 * the status becomes FRESH and the playlist is returned. When a limit is set, a negative age
	 * (a timestamp in the future) counts as STALE. The STALE, NOT_FOUND and ERROR_LOADING cases
	 * return null, as does an open that was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// only use the result if the loader was neither cancelled nor failed
			if (!(loader.isCancelled() || loader.hasFailed())) {
				long fileModTime = loader.timestamp;
				final long fileAge = now - fileModTime;
				if (maxAgeMillisecs <= 0 || !(fileAge < 0 || fileAge > maxAgeMillisecs)) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before the caller stores it as
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else
					setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Intents are handled one at a time on the worker thread, so load, expand and save requests
	 * run strictly in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// cancelled by an ACTION_CANCEL intent, or the loader or the
				// expander reports that it was cancelled
				if (cancelled ||
				    ((loader != null && loader.isCancelled()) ||
				     (expander != null && expander.isCancelled()))) {
					// This check comes before the null test, so a cancelled load reports
					// CANCELLED_LOADING instead of sending the not-loaded broadcast.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The not-loaded broadcast carries the status that loadPlaylist left, such as
				// STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
				if (playlist == null) {
					Intent loadNotSuccessfulIntent = new Intent();
					loadNotSuccessfulIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadNotSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadNotSuccessfulIntent.putExtra(EXTRA_STATUS, status.name());
					loadNotSuccessfulIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadNotSuccessfulIntent);
				} else {
					if (playlist != null) {
						Intent loadSuccessfulIntent = new Intent();
						loadSuccessfulIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored as current before the broadcast goes out, so a
						// receiver calling getCurrentPlaylist sees the new playlist.
						setCurrentPlaylist(playlist);
						loadSuccessfulIntent.putExtra(EXTRA_FILENAME, filename);
						loadSuccessfulIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadSuccessfulIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistArg = getCurrentPlaylist();
				if (playlistArg == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistArg.id;
				// Each of the four extras needs to name a string-array resource. A missing extra
				// is read as 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the first test, so saving then depends only on the
				// boolean extra and ends in ERROR_SAVING inside savePlaylist. An empty filename
				// turns saving off.
				boolean saveAfterExpanding = !("".equals(filename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				// Catches a cancel that arrived before expansion started.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistArg.id);
					return;
				} else if (playlistArg != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlistArg.id,
							playlistArg.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(typesResId);
							// Copies the current playlist's modes and activity class name into the
							// expander, so the built playlist carries the same settings.
							expander.expandMode = playlistArg.expandMode;
							expander.shuffleMode = playlistArg.shuffleMode;
							expander.repeatMode = playlistArg.repeatMode;
							expander.activityClassName = playlistArg.activityClassName;
							expanded = expander.expand(files, titles,
								descriptions, types).build();
						}
					}
				}
				// the expander was cancelled while it was running
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion. The expanded
					// playlist becomes current just below.
					AudioService.onPlaylistExpanded(playlistArg);
					if (expanded != null) {
						Intent expandSuccessfulIntent = new Intent();
						expandSuccessfulIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						expandSuccessfulIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandSuccessfulIntent);
					}
					// Saving runs after the expanded broadcast, so receivers see EXPANDED before
					// the status moves on to SAVING.
					if (saveAfterExpanding)
						savePlaylist(expanded, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is written here and again in savePlaylist. A null current playlist ends
				// in ERROR_SAVING with an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}
	}
}
