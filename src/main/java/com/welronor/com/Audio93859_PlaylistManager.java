/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and announces each outcome with a local broadcast. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so static helpers such as isLoading can
 * report progress without binding to the service. A successful load or expansion becomes the
 * static current playlist, which later expand and save requests then work on. Cancellation is
 * handled in onStartCommand on the main thread, where it sets flags and loader or expander state
 * that the worker checks after its steps.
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

public class Audio93859_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = Audio93859_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = Audio93859_PlaylistManager.getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = Audio93859_PlaylistManager.getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = Audio93859_PlaylistManager.getActionPrefix() + "action.EXPAND";

	/**
	 * Receivers of BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR can read EXTRA_STATUS to tell
	 * which status produced them.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio93859_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = Audio93859_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = Audio93859_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Audio93859_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = Audio93859_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	/**
	 * Preferences file holding the last stored status.
	 */
	private static final String PREFS_NAME = "com.welronor.com.Audio93859.PlaylistManager";
	/**
	 * Key under which setStatus persists the status name; getStoredStatus reads it back with
	 * PlaylistStatus.valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";

	public static final String EXTRA_FILENAME = "com.welronor.com.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.welronor.com.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.welronor.com.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.welronor.com.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.welronor.com.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	/**
	 * Intent extra for the maximum playlist age; when it is absent onHandleIntent falls back to
	 * one day, and zero or a negative value turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static so it outlives a single service instance; set after a successful load or expansion
	 * and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	/**
	 * Used for both reading and writing: loadPlaylist and savePlaylist each replace it, so a
	 * cancel or onDestroy affects whichever operation ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;

	/**
	 * Broadcast Sender.
	 */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Builds an explicit load intent for this service; the maximum age of 0 makes loadPlaylist
     * accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(Audio93859_PlaylistManager.ACTION_LOAD,
				null, context, Audio93859_PlaylistManager.class);
		intent.putExtra(Audio93859_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio93859_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the given file; returns null if it is missing, unreadable or older than maxAgeMillis.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A loader that was cancelled or failed leaves the status as the caller set it,
				// LOADING for the load action, and the method returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age is measured from the time taken before open: with the one-day default of
					// 86,400,000 ms, a file stamped two hours earlier (age 7,200,000) is read,
					// while a timestamp in the future gives a negative age and counts as stale.
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND; other I/O errors become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored name must match a PlaylistStatus
	 * constant, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    if (settings != null && settings.contains(STATUS_KEY)) {
	    	String statusString = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
	    	status = PlaylistStatus.valueOf(statusString);
	    }
        return status;
	}

	/**
	 * Because the status is persisted, these checks reflect the last stored status even when the
	 * service is not running; EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context) {
        
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
        
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
        
		PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		
		return "com.welronor.com.Audio93859.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}

	public Audio93859_PlaylistManager() {
		
		super("Audio93859_PlaylistManager");
	}

	@Override
    public void onCreate() {

        super.onCreate();

        // Every broadcast is sent through this instance, so it must be set here before any intent
        // reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	/**
	 * Keeps the in-memory status, used in broadcast extras and by onDestroy, in step with the
	 * persisted copy read by getStoredStatus.
	 */
	private void setStatus(PlaylistStatus status) {

	    this.status = status;
	    storeStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(Audio93859_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(Audio93859_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
    public void onDestroy() {

	    // A running save is left to finish, while a pending or running load is marked cancelled;
	    // an expander is cancelled whatever the status.
	    if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null) {
	    		if (playlistLoader.isRunning() || playlistLoader.isPending()) {
	    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
	    }
	    if (playlistExpander != null) {
	    	if (playlistExpander.isPending() || playlistExpander.isRunning()) {
	    		playlistExpander.cancel();
	    	}
	    }
	    
		super.onDestroy();
	}

	private void storeStatus(String key, PlaylistStatus status) {
        
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString(key, status.name());
	    		// commit writes synchronously, so a getStoredStatus call made after setStatus
	    		// returns sees the new value.
	    		editor.commit();
	    	}
	    }
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(Audio93859_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
		// The current status tells receivers which failure occurred, such as CANCELLED_LOADING,
		// ERROR_EXPANDING or ERROR_SAVING.
		intent.putExtra(Audio93859_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio93859_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio93859_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			if (Audio93859_PlaylistManager.ACTION_LOAD.equals(action)) {
				
				// Stored before the read so isLoading reports true while the file is being opened.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio93859_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(Audio93859_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and takes precedence, so even a
					// playlist that was read is neither made current nor announced as loaded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent newIntent = new Intent();
						newIntent.setAction(Audio93859_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						newIntent.putExtra(Audio93859_PlaylistManager.EXTRA_STATUS, status.name());
						newIntent.putExtra(Audio93859_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					} else {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(Audio93859_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast so a receiver that calls getCurrentPlaylist
							// gets the playlist just loaded.
							setCurrentPlaylist(playlist);
							newIntent.putExtra(Audio93859_PlaylistManager.EXTRA_FILENAME, filename);
							newIntent.putExtra(Audio93859_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio93859_PlaylistManager.ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				boolean saveAfterExpanding = false;
				Playlist currentPlaylist = Audio93859_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Each of the four extras must name a string-array resource; the arrays go to
					// the expander in the order files, titles, descriptions, track types.
					int filesResId = intent.getIntExtra(Audio93859_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio93859_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio93859_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio93859_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio93859_PlaylistManager.EXTRA_FILENAME);
					// Saving needs the extra set to true and a filename that is not empty; a null
					// filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(Audio93859_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel already received stops expansion before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (this.playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The new playlist keeps the current playlist's id, name, expand,
								// shuffle and repeat modes and activity class name.
								this.playlistExpander.expandMode = currentPlaylist.expandMode;
								this.playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
								this.playlistExpander.repeatMode = currentPlaylist.repeatMode;
								this.playlistExpander.activityClassName = currentPlaylist.activityClassName;
								newPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Outcomes are chosen in order: no current playlist, then an expander cancelled
				// during expand, then a built playlist, and otherwise an error.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (newPlaylist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(Audio93859_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before broadcasting so receivers see the expanded playlist as
						// current.
						setCurrentPlaylist(newPlaylist);
						newIntent.putExtra(Audio93859_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					// When saving follows, the stored status moves from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, intent.getStringExtra(Audio93859_PlaylistManager.EXTRA_FILENAME));
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Audio93859_PlaylistManager.ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio93859_PlaylistManager.getCurrentPlaylist();
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio93859_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio93859_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a new loader wrapping the playlist; a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING with an error broadcast, and only a
	 * completed write sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			// With the status at SAVING, onDestroy skips this loader, so the write is not marked
			// cancelled there.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Runs on the main thread before IntentService queues the intent, so a cancel reaches a loader
	 * or expander while the worker is still busy with an earlier intent; the cancel intent itself
	 * is still queued and ignored by onHandleIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
        	
        	final String action = intent.getAction();
        	
			if (Audio93859_PlaylistManager.ACTION_CANCEL.equals(action)) {
				
				// Nothing clears this flag, so it stays set for the rest of this service instance
				// and later load or expand intents in it are treated as cancelled.
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
