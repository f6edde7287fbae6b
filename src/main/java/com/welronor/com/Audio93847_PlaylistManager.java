/*
 * Runs playlist load, expand, save and cancel requests for an IntentService, keeping the resulting
 * playlist in a static field that other components read and reporting each outcome through local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so callers can check progress with the static readStatus helpers without binding to
 * the service. Loading opens a file, rejects it if it is too old, then reads it. Expansion builds
 * a new playlist from four string-array resources, copies the current playlist's modes onto it,
 * and can then save it. A cancel is handled in onStartCommand, which marks the loader or expander
 * that is running.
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

public class Audio93847_PlaylistManager extends IntentService {
	private final static String ACTION_PREFIX = "com.welronor.com.Audio93847.PlaylistManager.";
	private final static String PREFS_NAME = "com.welronor.com.Audio93847.PlaylistManager";
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Extras use their own prefix, not the action prefix, so senders and receivers must use these
	 * exact keys.
	 */
	private final static String EXTRA_PREFIX = "com.welronor.com.PlaylistManager.extra.";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Preference key under PREFS_NAME that holds the enum name written by writeStatus and parsed
	 * back by readStatus.
	 */
	private static final String STATUS = "STATUS";
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand on a cancel request and never cleared here, so it stays true for
	 * the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so other components share it through getCurrentPlaylist and setCurrentPlaylist. A
	 * successful load or expand replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio93847_PlaylistManager() {
		super("Audio93847_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
	 * positive limit. Without this extra, onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
				new Intent(ACTION_LOAD, null, context, Audio93847_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null if the loader is cancelled or failed, leaving the status as the caller set it.
	 * It also returns null when the file is stale (STALE), missing (NOT_FOUND) or unreadable
	 * (ERROR_LOADING). Only a full read sets FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The time is taken before open, so age is the gap between the loader's timestamp and
			// the start of the request. With a limit of 86,400,000 ms, a timestamp 90,000,000 ms
			// earlier is stale. A timestamp in the future gives a negative age, which is also
			// stale.
			long time = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			long age = time - loader.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the load before onHandleIntent updates currentPlaylist and
			// broadcasts.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			errStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (errStatus != null) {
			setStatus(errStatus);
		}
		return playlist;
	}

	/**
	 * Reads the status from preferences, so it works from any context even when the service is not
	 * running. A missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				0);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without writing
	 * anything. The loader field is replaced by one that wraps the playlist, and onDestroy does
	 * not cancel it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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
	
	/**
	 * commit writes at once, so the value that readStatus sees is current when this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);		
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				0);
		SharedPreferences.Editor editor;
		if (prefs != null && (editor = prefs.edit()) != null) {
			editor.putString(key, status.name());
			editor.commit();
		}
	}

	/**
	 * The extra holds the current status name, which lets receivers tell the cause apart, so
	 * callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * All three helpers read the stored status, so a run that stopped while it was expanding still
	 * reports true here.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any onHandleIntent call, because every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		// A save still in progress is left to finish. A pending or running load is stopped by
		// setting its state to CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86,400,000 ms applies only when the extra is absent, and
			// createLoadIntent always supplies 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // 1 day
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// This check runs before the null check, so a cancelled load ends as CANCELLED_LOADING
			// with an error broadcast and not as PLAYLIST_NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
			// LOADING if the loader failed.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Updated before the broadcast, so receivers that call getCurrentPlaylist get the
				// new playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whichever playlist is current now. If there is none, it reports
			// ERROR_EXPANDING with no filename or id.
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			Playlist expandedPlaylist = null;
			if (playlist != null) {
				playlistId = playlist.id;
				// Each resource id falls back to 0 when its extra is absent, so senders supply all
				// four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag to be true and the filename to be non-empty. A null
				// filename still passes here, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					// a cancelled expansion stops here
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					final Resources res = getResources();
					if (playlist != null && res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
						if (expander != null) {
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);
							// The source playlist's modes and activity class are copied so the
							// expanded playlist keeps them.
							expander.expandMode = playlist.expandMode;
							expander.activityClassName = playlist.activityClassName;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expandedPlaylist = expander.expand(filesArray,
									titlesArray, descriptionsArray,
									trackTypesArray).build();
						}
					}
				}
				// A cancellation during expand is checked before the null result, so it reports
				// CANCELLED_EXPANDING, not ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// The status and AudioService are updated before currentPlaylist is replaced and
				// the broadcast is sent.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// The save runs on the same worker thread after the broadcast, so
				// PLAYLIST_EXPANDED always comes before the save's SAVED or error broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again unless its arguments are rejected, in which case it
			// becomes ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// The cancel work was already done in onStartCommand before this intent was queued.
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// or expander in flight instead of waiting behind it. stopSelf then leads to onDestroy.
		// The super call still queues the intent, which onHandleIntent ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
