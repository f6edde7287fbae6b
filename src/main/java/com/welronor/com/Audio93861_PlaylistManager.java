package com.welronor.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.welronor.com.Playlist.PlaylistExpander;
import com.welronor.com.Playlist.PlaylistLoader;
import com.welronor.com.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service which manages loading, saving and playlist track expansion.
 */
public class Audio93861_PlaylistManager extends IntentService {
	/**
	 * Mirrored to shared preferences by setStatus, so the static isLoading/isSaving/isExpanding
	 * helpers see the last persisted value, not this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistBuilder;
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service within the
	 * process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Builds a new instance of the PlaylistManager.
	 */
	public Audio93861_PlaylistManager() {
		super("Audio93861_PlaylistManager");
	}
	
	
	/**
	 * Builds an intent to load a playlist.
	 * @param context The context in which to build the intent.
	 * @param filename The filename of the playlist to be loaded.
	 * @return An intent that can be used for loading the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.welronor.com.Audio93861.PlaylistManager.action.LOAD", null, context,
				Audio93861_PlaylistManager.class);
		intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
		// The cast keeps this a long extra, which getLongExtra needs to find it; a max age of 0
		// accepts a cached playlist of any age.
		intent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	
	/**
	 * Loads a playlist from the device's file system.
	 *
	 * @param filename The filename where the playlist can be found.
	 * @param maxAgeMillis If greater than zero, the  maximum age, in milliseconds, that a cached
	 * playlist can be before being considered "stale". Use zero if the "freshness" of the playlist
	 * doesn't matter.
	 * @return The loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader == null) {
			return null;
		}
		
		try {
			// Taken before the read, so a slow read does not add to the playlist's age.
			long now = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			// Returns without changing status, so it stays whatever the caller set.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return null;
			}
			
			// If the playlist maximum age is zero, any age is fine (including stale).
			long playlistAge = now - playlistLoader.timestamp;
			// With a positive max age, a timestamp in the future counts as stale: maxAge 86400000
			// and a timestamp 1000 ms ahead give age -1000, so STALE.
			if ((maxAgeMillis <= 0) || 
					((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the load before the caller broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				// Caller should ask for a fresh copy.
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// This catch must precede the IOException one, since FileNotFoundException is a
			// subclass and a later catch would not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	/**
	 * Retrieves the status from shared preferences.
	 * 
	 * @param contextWrapper The context for the shared preferences we want to use.
	 * @return The status from shared preferences, or UNKNOWN if it couldn't be retrieved.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.
				getSharedPreferences("com.welronor.com.Audio93861.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	
	/**
	 * Retrieves the prefix used on the actions and broadcasts of this service.
	 * @return The action prefix used by this service.
	 */
	public static String getActionPrefix() {
		return "com.welronor.com.Audio93861.PlaylistManager.";
	}
	
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist The playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Saves a playlist to disk with the given filename.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The filename where the playlist should be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename is passed on, so the error broadcast then carries no filename extra.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set before writing so onDestroy does not cancel the loader mid-write.
		setStatus(PlaylistStatus.SAVING);	
		playlistLoader = new PlaylistLoader(playlist);
		
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Sets the manager's status and saves it to shared preferences.
	 * @param newStatus The status that will be kept in the manager.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so the static status helpers see the new value as soon as
		// this returns.
		saveStatus("STATUS", newStatus);
	}
	
	
	/**
	 * Sends a broadcast intent announcing that a playlist was saved.
	 * @param playlistFilename The filename of the saved playlist.
	 */
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction("com.welronor.com.Audio93861.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", playlistFilename);
		// broadcastManager is assigned in onCreate, so broadcasts only work after it.
		broadcastManager.sendBroadcast(intent);	
	}
	
	
	/**
	 * Saves the current playlist manager status to shared preferences.
	 * 
	 * @param key The key to store the status at.
	 * @param value The playlist status to save.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = 
				getSharedPreferences("com.welronor.com.Audio93861.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts an error intent indicating a failure during loading, saving or track expansion.
	 * @param playlistFilename The filename of the playlist. 
	 * Should be null if no filename applies to the error that occurred.
	 * @param playlistId The ID of the playlist that couldn't be used to begin or finish the track 
	 * expansion. Should be null if expansion is not applicable to the error that occurred.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.welronor.com.Audio93861.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the error status before calling this.
		intent.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Retrieves the current playlist.
	 * 
	 * @return The current playlist, or null if none has been set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * A convenience function that returns true if the playlist manager is in the midst of expanding
	 * a playlist.
	 * 
	 * @param contextWrapper Allows this method to look up the last saved playlist status.
	 * @return True if the playlist manager is expanding a playlist; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Checks the status of the playlist manager to see if the playlist is loading or expanding.
	 * 
	 * @param contextWrapper Allows this method to look up the last saved playlist status.
	 * @return True if the playlist manager is either loading a playlist or expanding one's tracks; 
	 * false otherwise.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * Determines if the playlist is in the process of saving or expanding.
	 * 
	 * @param contextWrapper Allows this method to look up the last saved playlist status.
	 * @return True if the playlist manager is either saving or expanding a playlist; false otherwise.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Cancels a running load, unless the manager is saving, and a running expansion.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the write is allowed to finish.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && 
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = LoaderState.CANCELLED;
		}
		if ((playlistBuilder != null) && 
				(playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		Playlist playlist = null;
		String filename;
		boolean saveAfterExpanding;
		
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.welronor.com.Audio93861.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted first so isLoading reports true for the whole request, including the
				// early-error paths.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
				// Used only when the extra is absent: 86400000 ms = 24 × 60 × 60 × 1000, one day.
				long maxAgeMillis = intent.getLongExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loading because a CANCEL can arrive through onStartCommand while
				// the read runs.
				if (cancelled || 
						((playlistLoader != null) && playlistLoader.isCancelled()) ||
						((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.welronor.com.Audio93861.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.welronor.com.Audio93861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING if the loader failed.
					broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.welronor.com.Audio93861.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so a concurrent setCurrentPlaylist cannot change the
				// playlist mid-expansion.
				Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String expandedPlaylistId = existingPlaylist.id;
				// All four resource ids must be supplied; getStringArray throws
				// Resources.NotFoundException for an id of 0.
				int filesResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty check, so saving then depends only on the flag
				// and savePlaylist reports ERROR_SAVING.
				saveAfterExpanding = 
						!"".equals(filename) && intent.getBooleanExtra(
								"com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Do this check before attempting to create a PlaylistBuilder.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
					broadcastError(null, existingPlaylist.id);
					return;
				} else if (existingPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistBuilder = new PlaylistExpander(
								existingPlaylist.id, 
								existingPlaylist.name);
						if (playlistBuilder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							PlaylistExpander builder = playlistBuilder;
							// Copies these fields from the existing playlist so the expanded one
							// keeps them.
							builder.expandMode = existingPlaylist.expandMode;
							builder.shuffleMode = existingPlaylist.shuffleMode;
							builder.repeatMode = existingPlaylist.repeatMode;
							builder.activityClassName = existingPlaylist.activityClassName;
							playlist = builder.expand(files, 
										titles, 
										descriptions, 
										trackTypes).
									build();
						}
					}
				}
				
				if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
					broadcastError(null, expandedPlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Called before currentPlaylist is replaced with the expanded playlist.
					AudioService.onPlaylistExpanded(existingPlaylist);
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.welronor.com.Audio93861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so status then moves on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			} else if ("com.welronor.com.Audio93861.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
				// Saves whatever is current; with no current playlist this reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.welronor.com.Audio93861.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	
	/**
	 * Handles the incoming CANCEL intent right away.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while onHandleIntent is busy on the worker thread.
		if ((intent != null) && "com.welronor.com.Audio93861.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// The running work is stopped by the flags above, not by stopSelf itself.
			stopSelf();
		}
		
		// Still queues the intent, so CANCEL also reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	

}
