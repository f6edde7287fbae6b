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
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio93850_PlaylistManager extends IntentService {

	/**
	 * Shared by all service instances and the static accessors. LOAD and EXPAND replace it; SAVE
	 * and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * setStatus mirrors this into shared preferences, so readStatus can report it without a
	 * service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * It is never reset for this instance.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return "com.welronor.com.Audio93850.PlaylistManager.";
	}

	/**
	 * Returns the current status of the playlist.
	 * 
	 * @param context
	 *            The {@link Context} the application.
	 * @return A {@link PlaylistStatus} identifying the current status of the
	 *         playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet. The stored string must be an enum
		// constant name, or valueOf throws IllegalArgumentException. setStatus only ever writes
		// name().
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.welronor.com.Audio93850.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				pStatus = PlaylistStatus
						.valueOf(prefs
								.getString(
										"STATUS",
										PlaylistStatus.UNKNOWN.name()));
			}
		}

		return pStatus;
	}

	/**
	 * Returns a flag indicating whether the playlist manager is currently saving
	 * or expanding a playlist.
	 * 
	 * @param context
	 *            the {@link Context} of the application.
	 * @return true if the playlist manager is saving or expanding a playlist,
	 *         otherwise false.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus pStatus = readStatus(context);
		// EXPANDING counts as both saving and loading, so callers of either check also wait for an
		// expansion.
		return pStatus == PlaylistStatus.SAVING
				|| pStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a flag indicating whether the playlist is currently loading or
	 * expanding.
	 * 
	 * @return true if the playlist is currently loading or expanding, otherwise
	 *         false.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus pStatus = readStatus(context);
		return pStatus == PlaylistStatus.LOADING
				|| pStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a flag indicating whether the playlist is currently expanding.
	 * 
	 * @return true if the playlist is currently expanding, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus pStatus = readStatus(context);
		return pStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return a {@link Playlist} instance containing the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist. A LOAD intent without this extra
	 * falls back to 86400000 ms (24 hours).
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.welronor.com.Audio93850.PlaylistManager.action.LOAD",
				null, context, Audio93850_PlaylistManager.class);
		intent.putExtra(
				"com.welronor.com.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	public Audio93850_PlaylistManager() {
		super("Audio93850_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent handles intents
			// one at a time. A CANCEL queued behind a running LOAD or EXPAND would otherwise be
			// seen only after that work ended.
			if ("com.welronor.com.Audio93850.PlaylistManager.action.CANCEL"
					.equals(action)) {
				this.cancelled = true;

				// Notify the playlist loader that cancel was requested
				if (this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				// Notify the playlist expander (if there is one) that cancel
				// was requested
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();

				// Stop the service
				stopSelf();
				// The intent is still passed on and queued. onHandleIntent ignores CANCEL.
				return super.onStartCommand(intent, flags, startId);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel any work still in progress when the service is destroyed
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null
					&& (this.playlistLoader.isRunning() || this.playlistLoader
							.isPending())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null
				&& (this.playlistExpander.isRunning() || this.playlistExpander
						.isPending())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.welronor.com.Audio93850.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
				long maxAge = intent
						.getLongExtra(
								"com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// A null or empty filename gives ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					Playlist currentPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading. A cancelled load therefore reports
					// CANCELLED_LOADING even if a playlist was read, and that playlist is
					// discarded.
					if (this.cancelled
							|| (this.playlistLoader != null && this.playlistLoader
									.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (currentPlaylist != null) {
						if (currentPlaylist != null) {
							// Signal to the UI that the playlist has finished
							// loading
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent
									.setAction("com.welronor.com.Audio93850.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is replaced before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							Audio93850_PlaylistManager.currentPlaylist = currentPlaylist;

							playlistLoadedIntent
									.putExtra(
											"com.welronor.com.PlaylistManager.extra.FILENAME",
											filename);
							playlistLoadedIntent
									.putExtra(
											"com.welronor.com.PlaylistManager.extra.PLAYLIST_ID",
											currentPlaylist.id);
							this.broadcastManager
									.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// Playlist must be stale (due to max age setting), or
						// an error occurred

						Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction("com.welronor.com.Audio93850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when prepare left the loader cancelled or
						// failed.
						notLoadedIntent.putExtra(
								"com.welronor.com.PlaylistManager.extra.STATUS",
								this.status.name());
						notLoadedIntent
								.putExtra(
										"com.welronor.com.PlaylistManager.extra.FILENAME",
										filename);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.welronor.com.Audio93850.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				String currentPlaylistId = null;
				if (Audio93850_PlaylistManager.currentPlaylist != null)
					currentPlaylistId = Audio93850_PlaylistManager.currentPlaylist.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// All four resource ids must be supplied. The default 0 is not a valid resource
				// id, and getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent
						.getIntExtra(
								"com.welronor.com.PlaylistManager.extra.FILES_RES_ID",
								0);
				int titlesResId = intent
						.getIntExtra(
								"com.welronor.com.PlaylistManager.extra.TITLES_RES_ID",
								0);
				int descriptionsResId = intent
						.getIntExtra(
								"com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int trackTypesResId = intent
						.getIntExtra(
								"com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				String filename = intent
						.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");

				// A missing filename is null, not the empty string. With the flag set, a null
				// filename still reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding =
						!"".equals(filename) && intent
								.getBooleanExtra(
										"com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				} else if (Audio93850_PlaylistManager.currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						this.playlistExpander =
								new Playlist.PlaylistExpander(
										Audio93850_PlaylistManager.currentPlaylist.id,
										Audio93850_PlaylistManager.currentPlaylist.name);
						if (this.playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);

							// The expander is seeded with the current playlist's lists before the
							// resource arrays are passed to expand.
							this.playlistExpander.expandMode =
									Audio93850_PlaylistManager.currentPlaylist.expandMode;
							this.playlistExpander.shuffleMode =
									Audio93850_PlaylistManager.currentPlaylist.shuffleMode;
							this.playlistExpander.repeatMode =
									Audio93850_PlaylistManager.currentPlaylist.repeatMode;
							this.playlistExpander.activityClassName =
									Audio93850_PlaylistManager.currentPlaylist.activityClassName;
							expandedPlaylist =
									this.playlistExpander
											.expand(files, titles,
													descriptions, trackTypes)
											.build();
						}
					}
				}

				// Checked before the result, so a cancel during expand wins over a built playlist.
				if (this.playlistExpander != null
						&& this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Receives the playlist as it was before expansion. The static is replaced
					// with expandedPlaylist only below.
					AudioService.onPlaylistExpanded(Audio93850_PlaylistManager.currentPlaylist);

					if (expandedPlaylist != null) {
						// Signal to the UI that the playlist has been expanded
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent
								.setAction("com.welronor.com.Audio93850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio93850_PlaylistManager.currentPlaylist = expandedPlaylist;
						
						
						playlistExpandedIntent
								.putExtra(
										"com.welronor.com.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
						this.broadcastManager
								.sendBroadcast(playlistExpandedIntent);
					}

					// The save runs after the EXPANDED broadcast. Receivers see EXPANDED first,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					
				} else {
					// An error occurred while expanding current playlist

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if ("com.welronor.com.Audio93850.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent
						.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current. With none loaded this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.welronor.com.Audio93850.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// This is handled in onStartCommand()
			}
		}
	}

	/**
	 * Loads a playlist from a file, unless it is older than the given maximum
	 * age.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs
	 *            maximum age; zero or less means no limit.
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Taken before prepare so time spent preparing does not count toward the age.
				long now = System.currentTimeMillis();
				this.playlistLoader.open(this, filename);
				if (!this.playlistLoader.isCancelled()
						&& !this.playlistLoader.hasFailed()) {
					// Check age (if max specified)
					long age =
							now - this.playlistLoader.timestamp;
					// When a limit is set, a negative age (timestamp in the future) counts as
					// stale. Example: limit 86400000, file written 90000000 ms ago, so the age
					// exceeds the limit, status becomes STALE and null is returned.
					if (maxAgeMillisecs <= 0 || (age >= 0L && age <= maxAgeMillisecs)) {
						playlist = this.playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Saves a playlist to a file.
	 * 
	 * @param filename
	 * @param playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader used for loading, so a later CANCEL or onDestroy acts on this
			// save.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Signal to the UI that the playlist has been saved
				broadcastPlaylistSaved(filename);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on any invalid argument or failed save. The success path returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcasts an error with the current status to the UI.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.welronor.com.Audio93850.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first. It tells receivers which operation failed and whether it
		// was cancelled.
		errorIntent.putExtra(
				"com.welronor.com.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			errorIntent
			.putExtra(
					"com.welronor.com.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			errorIntent
			.putExtra(
					"com.welronor.com.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent
				.setAction("com.welronor.com.Audio93850.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent
				.putExtra(
						"com.welronor.com.PlaylistManager.extra.FILENAME",
						filename);

		this.broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * Store a status string in the app preferences.
	 * 
	 * @param key
	 * @param status
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		// The same preferences file that readStatus reads.
		SharedPreferences prefs =
				getSharedPreferences(
						"com.welronor.com.Audio93850.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The write is committed before setStatus returns, so readStatus sees the new
				// value at once. The result of commit is not checked.
				editor.putString(key, status.name());

				// Write synchronously
				editor.commit();
			}
		}
	}

	/**
	 * Sets the current status and stores it in the app preferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the STATUS extra of broadcasts. The stored copy feeds readStatus.
		this.status = status;
		persistStatus(
				"STATUS",
				status);
	}

}
