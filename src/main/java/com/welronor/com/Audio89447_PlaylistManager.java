/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through in-process local broadcasts, and a status is recorded both in a
 * field and in shared preferences so other components can poll it through the static readers. Load
 * opens a file with a PlaylistLoader, checks its age and stores the result in the static
 * current-playlist slot. Expand builds a new playlist from string-array resources, keeps the
 * current one's modes and replaces that slot, and save writes the current playlist out. A cancel
 * is caught on the main thread in onStartCommand, which flags the live loader or expander that the
 * queued work later checks.
 */
package com.welronor.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio89447_PlaylistManager extends IntentService {
	/**
	 * The status is kept in this private preferences file under the PREFS_STATUS key as the enum
	 * constant's name.
	 */
	private final static String PREFS_NAME = "com.welronor.com.Audio89447.PlaylistManager";
	private final static String PREFS_STATUS = "STATUS";
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int. It is the
	 * default max age when a load intent carries no max-age extra.
	 */
	private final static int PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24;
	private final static String ACTION_PREFIX = "com.welronor.com.Audio89447.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.welronor.com.PlaylistManager.extra.";

	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because these are assigned on the worker thread but cancelled from the main thread
	 * in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value persisted by setStatus and supplies the status extra in failure
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** the most recently loaded or expanded playlist */
	private static Playlist currentPlaylist;

	/** set once a cancel action has been received */
	private volatile boolean cancelled;

	public Audio89447_PlaylistManager() {
		super("Audio89447_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any intent is handled, since every outcome is reported
		// through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(Audio89447_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer created in savePlaylist rather than a
		// read in progress, so it is not marked cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null &&
			(loader.isRunning() || loader.isPending())) {
			// cancel the loader
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			// cancel the expander if it is still running
			if (expander.isRunning() || expander.isPending()) { 
				expander.cancel();
			}
		}
		super.onDestroy();
	}	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio89447_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age test in loadPlaylist (it requires maxAge > 0), so a
		// load built here is never marked STALE.
		intent.putExtra(EXTRA_MAX_AGE, (long)0);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, PLAYLIST_MAX_AGE); 
				Playlist playlist = null;
				// A missing or empty filename fails at once with ERROR_LOADING; broadcastError
				// leaves out a null filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
				else {
					// load the playlist
					playlist = loadPlaylist(filename, maxAge);
					// did the user cancel it?
					if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						// Cancellation is checked before the result, so a playlist read just
						// before a cancel is still discarded and reported as an error with
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcast failure
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// broadcast the loading of this playlist
						if (playlist != null) {
							Intent toBroadcast = new Intent();
							toBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static slot is updated before the broadcast is sent so receivers
							// calling getCurrentPlaylist see this playlist.
							Audio89447_PlaylistManager.setCurrentPlaylist(playlist);
							toBroadcast.putExtra(EXTRA_FILENAME, filename);
							toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(toBroadcast);
						}						
					}
					else {
						// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader reported failure.
						// Receivers read it from the status extra to tell these apart.
						Intent failIntent = new Intent();
						failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						failIntent.addCategory(Intent.CATEGORY_DEFAULT);
						failIntent.putExtra(EXTRA_STATUS, status.name());
						failIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(failIntent);
					}

				}
			} // ACTION_LOAD
			else if (ACTION_EXPAND.equals(action)) {
				// expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load or expand; with none, it
				// ends with ERROR_EXPANDING and an error broadcast without an id.
				Playlist toExpand = Audio89447_PlaylistManager.getCurrentPlaylist();
				String playlistId = null, filename = null;
				Playlist expanded = null;
				boolean saveAfterExpanding = false;
				
				if (toExpand != null) {
					playlistId = toExpand.id; // for the broadcasting of FAILURE

					// Each id defaults to 0 when absent, so the caller must supply all four array
					// resources.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME); // for saving
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test but is then rejected by savePlaylist, which reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	

					// A cancel that arrived before this intent was handled skips building the
					// expander altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					else if (toExpand != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander is stored in the field before expand runs so that a
							// cancel from onStartCommand can reach it mid-expansion.
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
							if (expander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descs = r.getStringArray(descriptionsResId);
								final String[] types = r.getStringArray(typesResId);
								// Copying the modes makes the expanded playlist keep the source
								// playlist's expand, shuffle and repeat settings and activity
								// class.
								expander.expandMode = toExpand.expandMode;
								expander.shuffleMode = toExpand.shuffleMode;
								expander.repeatMode = toExpand.repeatMode;
								expander.activityClassName = toExpand.activityClassName;
								expanded = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					// A cancelled expander wins over any result it produced, so the expansion is
					// reported as CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist; the expanded one goes into
						// the static slot below.
						AudioService.onPlaylistExpanded(toExpand);
						// broadcast the expanded playlist
						if (expanded != null) {
							Intent toBroadcast = new Intent();
							toBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio89447_PlaylistManager.setCurrentPlaylist(expanded);
							toBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(toBroadcast);
						}
						// The save runs on this same worker thread before the next queued intent,
						// moving the status EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {	
							// synchronous call
							savePlaylist(expanded, filename);
						}							
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} // ACTION_EXPAND
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio89447_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do! we handle this in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the file opens and its timestamp lies within maxAge. For
	 * example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
	 * maxAge, so the status becomes STALE and null is returned without reading the body. A
	 * timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Stored in the field so that onStartCommand can mark it cancelled while it is open.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				final long now = System.currentTimeMillis();
				loader.open(Audio89447_PlaylistManager.this, filename);
				// Returns null with the status still LOADING; the caller's cancel checks then
				// decide what is broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: the status is left unchanged
					return playlist;
				} else {
					final long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						playlist = loader.read(Audio89447_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// tell the AudioService about the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				} // not-cancelled
				// Both the success and stale paths return here, so the setStatus below runs only
				// after one of the caught exceptions.
				return playlist;
			} catch (FileNotFoundException fex) {
				// no saved playlist
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException iex) {
				iex.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * The success path returns after broadcasting SAVED. Any other path falls through to
	 * ERROR_SAVING and an error broadcast: a null playlist, a null or empty filename, or an
	 * IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// write the playlist to the file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(Audio89447_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// cancel any loading
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// cancel any expanding
				if (this.expander != null) {
					expander.cancel();
				}
				// After stopSelf, onDestroy repeats the cancellation for any loader or expander
				// still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These readers use the persisted status, so callers need no reference to the running service.
	 * They see the last value written, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final android.content.ContextWrapper ctx) {
		PlaylistStatus status = Audio89447_PlaylistManager.readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final android.content.ContextWrapper ctx) {
		PlaylistStatus status = Audio89447_PlaylistManager.readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final android.content.ContextWrapper ctx) {
		PlaylistStatus status = Audio89447_PlaylistManager.readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// The status is persisted right after the field changes, so the field and the preference
		// stay in step.
		this.putStatus(PREFS_STATUS, this.status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// valueOf throws if the stored string is not a constant name; putStatus only ever
			// writes name().
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void putStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(final String filename) {
		Intent toBroadcast = new Intent();
		toBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		toBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(toBroadcast);
	}

	private void broadcastError(final String filename, final String id) {
		Intent toBroadcast = new Intent();
		toBroadcast.setAction(BROADCAST_ERROR);
		toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status lets receivers tell a cancel from a load, expand or save failure.
		toBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			toBroadcast.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			toBroadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(toBroadcast);
	}

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers in the
	 * same process. It is null until a load or expand succeeds.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
