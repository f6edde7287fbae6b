/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome through local broadcasts. A LOAD request reads a playlist file, accepts it only if it is
 * young enough, and stores it as the process-wide loaded playlist. EXPAND builds a new playlist
 * from string-array resources on top of the loaded one and can chain into a save. SAVE writes the
 * loaded playlist to a file. Every state change goes through setStatus, which also persists the
 * status so the static status queries work from other components, while a CANCEL request is acted
 * on at start time so it can interrupt work already running.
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
 * IntentService handles one request at a time on a single worker thread, so LOAD, EXPAND and SAVE
 * never overlap within this service.
 */
public class Audio93856_PlaylistManager extends IntentService {
	// Broadcast intents
	private static final String BROADCAST_PLAYLIST_LOADED = "com.welronor.com.Audio93856.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welronor.com.Audio93856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.welronor.com.Audio93856.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.welronor.com.Audio93856.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.welronor.com.Audio93856.PlaylistManager.broadcast.ERROR";
	
	// Actions
	private static final String ACTION_LOAD = "com.welronor.com.Audio93856.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.welronor.com.Audio93856.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.welronor.com.Audio93856.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.welronor.com.Audio93856.PlaylistManager.action.CANCEL";
	
	// Extras
	private static final String EXTRA_FILES_RES_ID = "com.welronor.com.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.welronor.com.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.welronor.com.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.welronor.com.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.welronor.com.PlaylistManager.extra.STATUS";
	
	/**
	 * Names the shared-preferences file that holds the status; with a trailing dot it is also the
	 * prefix shared by the action and broadcast names, though not by the extra names.
	 */
	private static final String PREFERENCES_NAME = "com.welronor.com.Audio93856.PlaylistManager";
	private static final String STATUS_KEY_NAME = "STATUS";
	
	/**
	 * Static so the playlist outlives each request and each service instance in the process;
	 * EXPAND and SAVE both start from it, so without a prior LOAD or setLoadedPlaylist they report
	 * an error.
	 */
	private static Playlist sLoadedPlaylist;
	
	// Thread safe status of playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio93856_PlaylistManager() {
		super("Audio93856_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return PREFERENCES_NAME + ".";
	}
	
	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as accepting a
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio93856_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist read from filename, or null, and records the outcome in the status:
	 * FRESH when read, STALE when too old, NOT_FOUND or ERROR_LOADING on exceptions. The loader is
	 * stored in the field before opening so a CANCEL arriving meanwhile can mark it cancelled; a
	 * cancelled or failed open returns null without a new status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// For example, with a maximum age of 60000 ms and a timestamp 10000 ms
						// before now, age is 10000 and the playlist is read; a timestamp later
						// than now gives a negative age, which is rejected whenever the maximum is
						// positive.
						final long age = now - loader.timestamp;
						// A non-positive maximum age accepts a playlist of any age
						if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService receives the playlist here, before onHandleIntent
							// checks for cancellation, so it gets it even if the request is then
							// reported as cancelled.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							playlist = null;
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getLoadedPlaylist() {
		return sLoadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		sLoadedPlaylist = playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so any component with a context can query progress;
	 * UNKNOWN is returned when nothing has been stored yet. Values are stored as enum names and
	 * turned back with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final String keyName = STATUS_KEY_NAME;
			if (prefs.contains(keyName)) {
				final String defaultValue = PlaylistStatus.UNKNOWN.name();
				status = PlaylistStatus.valueOf(prefs.getString(keyName, defaultValue));
			}
		}

		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {		
		// The loader is also used for writing in savePlaylist, so it is left alone while SAVING;
		// otherwise a pending or running load is marked cancelled and a pending or running
		// expansion is cancelled on teardown.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Carries the current status name as the reason, so callers set the status first; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // Handle action "load"
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing maximum-age extra defaults to 86400000 ms; createLoadIntent always
				// supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An empty or missing filename fails at once with ERROR_LOADING instead of
				// reaching the loader.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation overrides a successful read: if the CANCEL flag or either
					// worker's cancelled state is set, the result is reported as CANCELLED_LOADING
					// even though loadPlaylist may already have set FRESH.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							final String requestedFilename = filename;
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast is sent, so
								// receivers calling getLoadedPlaylist see it.
								setLoadedPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, requestedFilename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, tells receivers why nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) { // Handle action "expand"
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getLoadedPlaylist();
				if (playlist != null) {
					final String basePath = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a non-empty filename; a null
					// filename with the flag set still reaches savePlaylist, which then reports
					// ERROR_SAVING.
					final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the long expand call so onStartCommand or
							// onDestroy can cancel it; it takes over the loaded playlist's modes
							// and activity class name before expanding.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.expandMode = playlist.expandMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.activityClassName = playlist.activityClassName;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander is reported as CANCELLED_EXPANDING whatever expand
					// returned; a null result without cancellation becomes ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePath);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							setLoadedPlaylist(expanded);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (save) {
							// The chained save runs on the same worker thread and moves the status
							// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { // Handle action "save"
				// Saves whatever playlist is currently loaded; with none loaded or an empty
				// filename, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) { // Handle action "cancel"
				// Cancelling is done in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL marks the current loader
	 * and expander cancelled while onHandleIntent may still be busy, then stops the service; the
	 * intent is still passed to the superclass, which queues it like any other.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Writes through a new loader built around the playlist, kept in the loader field; the status
	 * goes to SAVED with a saved broadcast, or to ERROR_SAVING with an error broadcast if writing
	 * throws or the arguments are missing.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				boolean exceptionOnSave = false;
				try {
					loader.write(this, filename);
				} catch (final IOException e1) {
					exceptionOnSave = true;
					e1.printStackTrace();
				}
				if (!exceptionOnSave) {
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on and readStatus elsewhere sees it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Updates both copies: the volatile field used in this instance's broadcasts and the persisted
	 * value read by the static queries.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY_NAME, status);
	}
}
