/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * choosing the work by the suffix of the intent action. Each step records a PlaylistStatus both in
 * a volatile field and in private shared preferences, so the static helpers such as readStatus can
 * query progress from other components. Results go out as local broadcasts carrying the filename,
 * the playlist ID or the status name. The loaded or expanded playlist is kept in a static field
 * shared across the process. A CANCEL intent is handled in onStartCommand on arrival, marking the
 * loader and expander cancelled and stopping the service, and onDestroy also cancels work unless a
 * save is under way.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * Intent actions for this service should use the prefix returned by 
 * {@link Audio93844_PlaylistManager#getActionPrefix() getActionPrefix()}
 */
public class Audio93844_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors what setStatus writes to preferences; volatile because onDestroy runs on the main
	 * thread while onHandleIntent updates it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader of the current load or save; onStartCommand and onDestroy set its state to CANCELLED
	 * from the main thread while the worker thread may be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/**
	 * Expander of the current EXPAND request, which onStartCommand and onDestroy may cancel.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND handling.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Currently loaded playlist
	 */
	private static Playlist currentPlaylist;
    
    /**
	 * Broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;
    
    /**
     * Constructor
     */
    public Audio93844_PlaylistManager() {
        super("Audio93844_PlaylistManager");
    }

    /**
     * @return  String    The prefix to be used when creating Intents with actions 
     *                    targeted at this IntentService
     */
    public static String getActionPrefix() {
		// Every action handled here is this prefix followed by "action.LOAD", "action.EXPAND",
		// "action.SAVE" or "action.CANCEL".
		return "com.welronor.com.Audio93844.PlaylistManager.";
	}
    
    /**
	 * Read status from shared preferences
	 * 
	 * @return status
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same preferences file and "STATUS" key that putStatus writes; with no stored key the
		// result stays UNKNOWN, and a stored string naming no constant makes valueOf throw
		// IllegalArgumentException.
		final SharedPreferences prefs = c.getSharedPreferences("com.welronor.com.Audio93844.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String resultString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(resultString);
			}
		}
		return result;
	}
    
    /**
     * Read status from shared preferences
     * 
     * @return true if status = {@link PlaylistStatus#LOADING LOADING} or {@link PlaylistStatus#EXPANDING EXPANDING}
     */
    static boolean isLoading(ContextWrapper c) {
    	// Works from the persisted value, so it reflects the last setStatus even when called from
    	// another component.
    	final PlaylistStatus status = readStatus(c);
		return 	status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Read status from shared preferences
     * 
     * @return true if status = {@link PlaylistStatus#EXPANDING EXPANDING}
     */
    static boolean isExpanding(ContextWrapper c) {
    	final PlaylistStatus status = readStatus(c);
		return 	status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Read status from shared preferences
     * 
     * @return true if status = {@link PlaylistStatus#SAVING SAVING} or {@link PlaylistStatus#EXPANDING EXPANDING}
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	final PlaylistStatus status = readStatus(c);
		return 	status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @return    Intent to load a playlist
     */
    static Intent createLoadIntent(Context c, String filename) {
    	// Naming the service class makes the intent explicit, so it reaches this service only.
    	final Intent result = new Intent(getActionPrefix() + "action.LOAD", null, c, Audio93844_PlaylistManager.class);
    	result.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filename);
    	// Turn off cache expiration
    	result.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return result;
    }
    
   /**
    * @param filename playlist filename
    * @param maxAgeMillis maximum age of the file (in milliseconds); 0 or less to ignore its age
    *                     <br/>{@link PlaylistStatus#STALE STALE} if the file is older
    *                     <br/>{@link PlaylistStatus#FRESH FRESH} if the playlist was loaded
    * @return    a playlist if successful, otherwise null
    */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		// A new loader replaces any earlier one, so a cancel request reaches the operation now in
		// progress.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before open, so the age is measured from when loading started.
				final long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// If the loader reports that it was cancelled or failed, no status is set here,
				// leaving LOADING, and null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// Example: with the default limit of 86400000 ms and a timestamp 90000000 ms
					// before now, the age exceeds the limit, so the result is STALE and null; a
					// timestamp in the future gives a negative age and is STALE too, while a limit
					// of 0 skips the check.
					if (maxAgeMillis > 0L && 
							(age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND and any other IOException gives ERROR_LOADING;
				// either way null is returned.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
    }

    /**
     * Save playlist
     */
    private void savePlaylist(Playlist p, String filepath) {
    	// A null playlist, or a null or empty path, skips straight to ERROR_SAVING and an error
    	// broadcast.
    	if (p != null && filepath != null && !"".equals(filepath)) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistFile = new Playlist.PlaylistLoader(p);
			if (playlistFile == null) return;
				
			try {
				playlistFile.write(this, filepath);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filepath);
				// Returning here keeps a successful save out of the error path below.
				return;
				
			} catch (IOException e) {
				// An IOException falls through to ERROR_SAVING.
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filepath, null);
    }
    
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError sends this field's value.
		this.status = newStatus;
		putStatus("STATUS", newStatus);
	}

    /**
	 * Save status in shared preferences
	 */
	private void putStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences("com.welronor.com.Audio93844.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so status readers in other components see the new
				// value once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Notify listeners that loading, expanding or saving a playlist failed or was cancelled
	 */
	private void broadcastError(String filepath, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.welronor.com.Audio93844.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Send current status
		broadcast.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", status.name());
		if (filepath != null)
			broadcast.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filepath);
		if (playlistID != null)
			broadcast.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Notify listeners that the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filepath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.welronor.com.Audio93844.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filepath);
		broadcastManager.sendBroadcast(broadcast);
	}

    /**
     * @return currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	@Override
    public void onCreate() {
		super.onCreate();
    	// Every broadcast method uses this manager, so the service relies on onCreate having run
    	// before any intent is handled.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// A save in progress is left to finish; a load whose loader is running or pending is
		// marked CANCELLED directly.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && 
					(playlistFile.isRunning() || playlistFile.isPending())) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one intent at a time, so requests
		// never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (("" + getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filepath = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
				// Default maximum age: one day
		    	final long maxAgeMillis = intent.getLongExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		    	if (filepath != null && !"".equals(filepath)) {
		    		final Playlist playlist = loadPlaylist(filepath, maxAgeMillis);
		    		// Cancellation is checked after the load returns, through the service flag,
		    		// the loader, or an expander left by an earlier EXPAND.
		    		if (!cancelled && 
		    				(playlistFile == null || !playlistFile.isCancelled()) && 
		    				(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.welronor.com.Audio93844.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before broadcasting, so
								// receivers can fetch it through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								// Send original file name
								broadcast.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filepath);
								broadcast.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
				        }
				        else {
				        	// Failed to load playlist
							final Intent broadcast = new Intent();
							broadcast.setAction("com.welronor.com.Audio93844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is the one loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader reported failure.
							broadcast.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", filepath);
							broadcastManager.sendBroadcast(broadcast);
				        }
		    		}
		    		else {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filepath, null);
		    		}
		    	}
		    	else {
		    		// Reached when the filename extra is null or empty.
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filepath, null);
		    	}
		    }
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				final Playlist playlist = getCurrentPlaylist();
				// Expansion works on the playlist set by an earlier LOAD or EXPAND.
				if (playlist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistID = playlist.id;

				// Get resource IDs
				final int filesResID = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				// Get filename if should save expanded playlist afterwards
				final String filename = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
				// The flag counts only when the filename is not empty; a null filename passes this
				// check, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
				        // Start expanding right away
				        expander =
				                new Playlist.PlaylistExpander(
				                		playlist.id,
				                		playlist.name);
			        
				        if (expander != null) {
				        	// The four arrays are passed to expand in this order, and the expander
				        	// takes the playlist's expand, shuffle and repeat modes and activity
				        	// class name.
				        	final String[] filenames =    res.getStringArray(filesResID);
				            final String[] titles =       res.getStringArray(titlesResID);
				            final String[] descriptions = res.getStringArray(descriptionsResID);
				            final String[] trackTypes =   res.getStringArray(trackTypesResID);
				            expander.expandMode = playlist.expandMode;
				            expander.shuffleMode = playlist.shuffleMode;
				            expander.repeatMode = playlist.repeatMode;
				            expander.activityClassName = playlist.activityClassName;
							newPlaylist = 
								expander.expand(
										filenames,
										titles,
										descriptions,
										trackTypes)
										.build();
				        }
					}
				}
            	 // Expansion was cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist that was expanded, before it is replaced
					// as current.
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.welronor.com.Audio93844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						broadcast.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// The save runs in the same worker call, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					// Reached when there are no resources or expand produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filepath = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
		    	// With no current playlist, savePlaylist reports ERROR_SAVING.
		    	savePlaylist(getCurrentPlaylist(), filepath);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect
        // while an earlier request is still being handled.
        if (intent != null && ("" + getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
        	cancelled = true;
        	if (playlistFile != null) {
        		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null)
    			expander.cancel();
        	
        	// Cancelling an operation stops the service
        	stopSelf();
        }
        // The intent is still queued; onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
