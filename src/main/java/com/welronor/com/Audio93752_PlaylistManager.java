/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time, and reports each
 * outcome as a local broadcast. A load reads a playlist file and can reject it as stale, an expand
 * builds a new playlist from string-array resources, and a save writes the current playlist to a
 * file. Every step records a PlaylistStatus in the volatile field and in private
 * SharedPreferences, so other components can poll progress through readStatus and the is...
 * helpers. Expand and save both act on the static currentPlaylist, so a load or an earlier
 * expansion must have set it first.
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

public class Audio93752_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared by this class.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Audio93752_PlaylistManager() {
		super("Audio93752_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra gets one day from onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = null;
		intent = new Intent(ACTION_LOAD, null, context,
				Audio93752_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns null, with the status saying why, when the file is stale, missing or unreadable, or
	 * when open leaves the loader cancelled or failed. Example: with a max age of 86,400,000 ms, a
	 * file stamped 90,000,000 ms before now is STALE, and so is one stamped in the future, because
	 * its difference is negative.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist;
		// This local shadows the field; setStatus is what updates the field and the stored value.
		PlaylistStatus status;
		loader = new Playlist.PlaylistLoader();
		playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
			  	loader.open(this, fileName);
			  	// If open ends cancelled or failed, nothing is read and the status stays LOADING;
			  	// onHandleIntent then checks for cancellation.
			  	if (!loader.isCancelled() && !loader.hasFailed()) {
					long difference = (long)now - (long)loader.timestamp;
					if (maxAgeMillis > 0 && (difference < 0 || difference > maxAgeMillis)) {
						status = PlaylistStatus.STALE;
			    		setStatus(status);
				    	playlist = null;
				    	return playlist;
					}
					playlist = loader.read(this);
					status = PlaylistStatus.FRESH;
					setStatus(status);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}
			catch (IOException exc) {
				exc.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when no status is stored; stored values are enum names written by
	 * putStatus, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result;
		result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";	
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";  
	static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.welronor.com.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.welronor.com.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.welronor.com.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welronor.com.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.welronor.com.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFS_NAME = "com.welronor.com.Audio93752.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the default max age for load intents that lack the
     * extra.
     */
    private static final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;    
    
	public static String getActionPrefix() {
		return "com.welronor.com"
		+ ".Audio93752" +
		".PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
    }

	/**
	 * commit writes synchronously, so the status is stored before the next step runs.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}    				
	}
	
	/**
	 * broadcastError reads the field, so callers must set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}	
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
    	intent.setAction(ACTION_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * loader field is replaced by one wrapping the playlist, which lets a cancel intent reach this
	 * write, while onDestroy leaves it alone because the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try { 
					loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException exc) {
					exc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Broadcast an error message, including the filename or playlist id
	 * if either one is not null.
	 */
    private void broadcastError(String fileName, String playlistId) {
		// The status extra is whatever setStatus stored last.
		Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (fileName != null) {
    		intent.putExtra(EXTRA_FILENAME, fileName);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcaster.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach the loader or
	 * expander that the worker thread is using at that moment. The cancel intent is still passed
	 * to super, queued, and then ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
    	// Every broadcast method uses this, so it must be set before any intent is handled.
    	broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running loader is cancelled unless a save is in progress
		if ((this.status != PlaylistStatus.SAVING) && (loader != null) && 
			((loader.isRunning()) || (loader.isPending()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status is.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    /**
     * These helpers read the stored status, not the field, so they work without a service
     * instance; the value stays at its last setting after the service ends.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
	/**
	 * Runs on the worker thread; intents are handled one after another, in the order they were
	 * queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist expandedPlaylist;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent has no max-age extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				Playlist playlist = null;
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					playlist = 
						loadPlaylist(fileName, maxAgeMillis);
					// Cancellation wins over success: a playlist that was read is discarded and
					// CANCELLED_LOADING is reported instead.
					if (cancelled || ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);		                
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent resultIntent = new Intent();
				                
				                resultIntent.setAction(ACTION_PLAYLIST_LOADED);
				                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                // Set before the broadcast so receivers can fetch the playlist
				                // through getCurrentPlaylist.
				                currentPlaylist = playlist;
					    		resultIntent.putExtra(EXTRA_FILENAME, fileName);
					    		resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    		broadcaster.sendBroadcast(resultIntent);
				             }
						}
						else {
							Intent resultIntent = new Intent();
			                resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // The status tells receivers why nothing loaded, e.g. STALE, NOT_FOUND
			                // or ERROR_LOADING.
			                resultIntent.putExtra(EXTRA_STATUS, status.name());
	                		resultIntent.putExtra(EXTRA_FILENAME, fileName);
	            			broadcaster.sendBroadcast(resultIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Each array comes from a string-array resource id in the intent, defaulting to 0.
				expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A missing filename passes this test; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrives before expansion starts skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
					}
					else {
						Resources resources;
						expandedPlaylist = null;
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source playlist's expand,
								// shuffle and repeat modes and its activity class.
								expander.expandMode = playlist.expandMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.activityClassName = playlist.activityClassName; 
								expandedPlaylist = expander.expand(files, titles, 
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins, even if a playlist was built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								Intent resultIntent = new Intent();
					            resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // Replaced before the broadcast and before any save, so receivers
						        // and savePlaylist see the expanded playlist.
						        currentPlaylist = expandedPlaylist;
					    		resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    		broadcaster.sendBroadcast(resultIntent);
					        }
							// The save outcome is broadcast after the expanded broadcast, so the
							// status ends as SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
}
