/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work in onHandleIntent by the intent's action. Cancel requests are caught earlier,
 * in onStartCommand on the main thread, which flags the loader or expander already in progress.
 * Every step goes through setStatus, which updates a volatile field and also commits the status to
 * SharedPreferences so that the static readStatus helpers can query it without a service instance.
 * Results go out as local broadcasts. Loaded and expanded playlists are kept in the static
 * currentPlaylist, which the expand and save actions read, so one of those must be set before
 * expand or save is requested.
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

public class Audio596255_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance; it is set by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist, and read by the EXPAND and SAVE actions.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio596255_PlaylistManager() {
		super("Audio596255_PlaylistManager");
	}
	/**
	 * Passes a max age of 0 so that loadPlaylistFile skips the freshness test; an intent without
	 * the extra falls back to the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio596255_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);//0 disables the age check
		return intent;
	}
	/**
	 * Opens the file and compares its timestamp with maxAgeMillisecs, and reads the body only when
	 * it is fresh enough. Example with a max of 86400000: a file written 7200000 ms ago is read
	 * and marked FRESH, one written 90000000 ms ago is STALE, and an age of -5000 (clock moved
	 * back) is also STALE. It returns null for stale, not found, I/O error, or a cancelled or
	 * failed open, and the status tells these apart.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the age is measured from the start of the
				// call.
				long now = System.currentTimeMillis();

				loader.open(this, filename);
				// A cancelled or failed open leaves the status at LOADING, set by the caller, and
				// returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					//a negative age is treated as stale
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Returns UNKNOWN when the key has never been written; otherwise it maps the stored enum name
	 * back to its constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    /**
     * Returns the preferences name with a dot appended,
     * "com.welronor.com.Audio596255.PlaylistManager.", not the exact name that readStatus and
     * saveStatus open.
     */
    public static String getPrefsName()
    {
   	 return PLAYLIST_PREFS + ".";
    }
    static void setCurrentPlaylist(Playlist playlist){
   	 currentPlaylist = playlist;
    }
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Uses the persisted status, so it reflects the last setStatus call from any instance of this
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast that
	 * leaves out the null filename. Otherwise the playlist is wrapped in a loader and written, and
	 * the result is SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storing the writer in the loader field makes it visible to onDestroy, which skips
		// cancelling while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any intent is
		// delivered.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//abort long-running operations; the loader is left alone while saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true while the load runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);//one day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);

					// Cancellation is checked after the load returns and wins over a successful
					// read. The expander test also sees an expander left by an earlier EXPAND in
					// this instance.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					}
					else {
						// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart, or LOADING when the open failed without an exception.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding starts from the static playlist; when it is null the result is
				// ERROR_EXPANDING with neither filename nor id.
				Playlist inputPlaylist = Audio596255_PlaylistManager.currentPlaylist;
				if (inputPlaylist != null) {
					final String playlistId = inputPlaylist.id;
					Playlist playlist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) passes the empty-string test, so the save is
					// attempted and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist != null) {
						final Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expand, shuffle and repeat modes and the activity class are
								// copied so that the expanded playlist keeps the input's settings.
								expander.expandMode = inputPlaylist.expandMode;
								expander.shuffleMode = inputPlaylist.shuffleMode;
								expander.repeatMode = inputPlaylist.repeatMode;
								expander.activityClassName = inputPlaylist.activityClassName;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// onStartCommand may cancel the expander while expand runs; this check turns
					// that into CANCELLED_EXPANDING even if a playlist was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						// Order matters: EXPANDED is set, the broadcast then stores the new
						// playlist as currentPlaylist, and an optional save then overwrites the
						// status with SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(inputPlaylist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio596255_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				//cancelling is done in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Handled here because onHandleIntent takes intents one at a time, so a queued cancel
			// would only run after the current load or expand ended. The cancelled flag is never
			// cleared in this class, so it stays set for the rest of this instance.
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
		// The cancel intent is still queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent notLoadedIntent = new Intent();

		notLoadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(notLoadedIntent);
	}
	/**
	 * Keeps the in-memory status used in broadcasts and the persisted status read by readStatus in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	private void broadcastPlaylistExpanded(final Playlist playlist) 
	{
		if (playlist != null) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before sending, so receivers that call
			// getCurrentPlaylist get the new playlist; only its id travels in the intent.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	private void saveStatus(String preferenceName, PlaylistStatus status) 
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(preferenceName, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus sees the new
				// value.
				editor.commit();
			}
		}
	}
	/**
	 * The status name is always included; filename and playlist id are added only when non-null.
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
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with expansion, the static playlist is updated before the broadcast that
			// announces it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private static final String PREF_STATUS = "STATUS";
	private static final String PLAYLIST_PREFS = "com.welronor.com.Audio596255.PlaylistManager";
	private static final String ACTION_LOAD = "com.welronor.com.Audio596255.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.welronor.com.Audio596255.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.welronor.com.Audio596255.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.welronor.com.Audio596255.PlaylistManager.action.SAVE";
	public static final String EXTRA_FILENAME = "com.welronor.com.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.welronor.com.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.welronor.com.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.welronor.com.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.welronor.com.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED  = "com.welronor.com.Audio596255.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welronor.com.Audio596255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.welronor.com.Audio596255.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.welronor.com.Audio596255.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.welronor.com.Audio596255.PlaylistManager.broadcast.PLAYLIST_SAVED";
}
