/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so static helpers such as readStatus
 * and isExpanding can answer from any component without a service instance. The current playlist
 * sits in a static field: a load fills it, an expand reads it and replaces it with the expanded
 * result, and a save writes it to a file. Cancel intents are handled in onStartCommand on the main
 * thread, which flags the loader and expander the worker is using.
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

public class Audio89440_PlaylistManager extends IntentService {
	
	/**
	 * Loader for the current load or save. It is volatile because the worker thread replaces it
	 * while onStartCommand and onDestroy read it on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader fileIo;
	
	/**
	 * Expander for the current expand. It is set on the worker thread and cancelled from the main
	 * thread in the same way.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private static final String ACTION_LOAD = 
		"com.welronor.com.Audio89440.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = 
		"com.welronor.com.Audio89440.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = 
		"com.welronor.com.Audio89440.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = 
		"com.welronor.com.Audio89440.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcasts go to LocalBroadcastManager receivers. Every action and broadcast name shares the
	 * prefix returned by getActionPrefix, unlike the extra keys below.
	 */
	private static final String ACTION_PLAYLIST_LOADED = 
		"com.welronor.com.Audio89440.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String ACTION_PLAYLIST_NOT_LOADED = 
		"com.welronor.com.Audio89440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_PLAYLIST_EXPANDED = 
		"com.welronor.com.Audio89440.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_PLAYLIST_SAVED = 
		"com.welronor.com.Audio89440.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_ERROR = 
		"com.welronor.com.Audio89440.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = 
		"com.welronor.com.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID = 
		"com.welronor.com.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = 
		"com.welronor.com.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = 
		"com.welronor.com.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// if this is 0 the playlist file is loaded regardless of its age, 
	// otherwise we will check how old the file is:
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Read only by the EXPAND branch, which then saves the expanded playlist to the file named by
	 * EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = 
		"com.welronor.com.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file that holds the last status under STATUS_KEY, stored as the enum constant's
	 * name.
	 */
	private static final String SHARED_PREFERENCES_KEY = 
		"com.welronor.com.Audio89440.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Mirror of the persisted status. broadcastError and the not-loaded broadcast send its name as
	 * EXTRA_STATUS, so it has to be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives the service instance, which an IntentService stops once its queue is
	 * empty. getLoadedPlaylist and setLoadedPlaylist expose it to other classes.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Set by a CANCEL intent. The load branch checks it after reading, and the expand branch
	 * checks it before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Builds a LOAD intent with a max age of 0, which skips the age check in loadPlaylist, so the
	 * file is read however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio89440_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS, 
				0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(
						SHARED_PREFERENCES_KEY, 
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusName = prefs.getString(
						STATUS_KEY, 
						PlaylistStatus.UNKNOWN.name());
			rv = PlaylistStatus.valueOf(statusName);
		}
		return rv;
	}
	
	/**
	 * This is the shared start of every ACTION_ name in this class, including the broadcast ones.
	 * The extras and the preferences key use different strings.
	 */
	public static String getActionPrefix() {
		return "com.welronor.com.Audio89440.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(final Playlist value) {
		loadedPlaylist = value;
	}
	
	/**
	 * Writes through a new PlaylistLoader and ends either in SAVED plus a saved broadcast, or in
	 * ERROR_SAVING plus an error broadcast. The error case covers a null playlist, a null or empty
	 * filename, and a write that throws IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean savingOK = false;
		if (playlist != null && 
				filename != null && 
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in a field so that onStartCommand() and onDestroy() 
			// can cancel it from another thread
			fileIo = new Playlist.PlaylistLoader(playlist);
			if (fileIo != null) {
				try {
					fileIo.write(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					savingOK = true;
					
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!savingOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
	}
	
	/**
	 * Updates the field and persists the same value, so status readers in other components see
	 * every transition.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	/**
	 * commit() writes synchronously on the calling thread, so the value is stored before the
	 * broadcast that follows is sent.
	 */
	private void saveStatus(String statusKey, PlaylistStatus statusValue) {
		SharedPreferences sharedPreferences = 
				getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
	    if (sharedPreferences != null) {
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
	    	if (editor != null) {
	    		editor.putString(statusKey, statusValue.name());
	    		editor.commit();
	    	}
	    }
	} 
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Receivers tell failures apart by EXTRA_STATUS, e.g. CANCELLED_LOADING or ERROR_EXPANDING.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public Audio89440_PlaylistManager() {
		super("Audio89440_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the instance field, so any
	 * ContextWrapper can call them, not just this service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
		// Created here because the broadcast helpers called later from onHandleIntent use it
		// without a null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		// A save in progress is not flagged, so its file write is left to run. A running or
		// pending load is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (fileIo != null && (fileIo.isRunning() || fileIo.isPending())) {
				fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            // The status goes to LOADING, then loadPlaylist may set FRESH, STALE, NOT_FOUND or
	            // ERROR_LOADING, and the broadcast is chosen from the result.
	            setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // When the extra is absent, the age limit defaults to 86,400,000 ms.
	            // createLoadIntent passes 0 instead.
	            long maxAgeMillis = intent.getLongExtra(
	            			EXTRA_MAX_AGE_MILLISECS, 
	            			86400000L);
	            Playlist playlist = null;
	            if (filename != null && !"".equals(filename)) {
	            	playlist = loadPlaylist(filename, maxAgeMillis);
	            	// Cancellation wins over a result: even a fully read playlist is dropped and
	            	// reported as CANCELLED_LOADING when any of these flags is set.
	            	if (cancelled || (fileIo != null && fileIo.isCancelled()) || 
	            			(expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else if (playlist != null) {
	            		if (playlist != null) {
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// A load replaces the shared playlist only here, so a failed, stale or
	            			// cancelled load keeps the previous one.
	            			loadedPlaylist = playlist;
	            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            			broadcastManager.sendBroadcast(broadcastIntent);
	            		}
	            	} else {
	            		// Covers stale, missing and unreadable files. EXTRA_STATUS says which,
	            		// e.g. STALE when the file was too old.
	            		Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            		broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	            } else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	        
	        } else if (ACTION_EXPAND.equals(action)) {
	        	// Rebuilds the loaded playlist's tracks from four string-array resources whose ids
	        	// arrive as int extras, each defaulting to 0.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = loadedPlaylist;
	        	if (playlist != null) {
	        		String playlistId = playlist.id;
	        		Playlist expandedPlaylist = null;
	        		String destinationFileName = null;
	        		boolean needsSaving = false;
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		destinationFileName = intent.getStringExtra(EXTRA_FILENAME);
	        		// Saving is requested only when the flag is true and the filename is not the
	        		// empty string.
	        		if (!"".equals(destinationFileName) && 
	        				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
	        			needsSaving = true;
	        		// A CANCEL that arrived before this point stops the expand before any
	        		// resources are read.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
	        		} else if (playlist != null) {
	        			Resources resources = getResources();
	        			if (resources != null) {
	        				expander = new Playlist.PlaylistExpander(
	        						playlist.id, playlist.name);
	        				if (expander != null) {
	        					String[] files = resources.getStringArray(filesResId);
	        					String[] titles = resources.getStringArray(titlesResId);
	        					String[] descriptions = resources.getStringArray(descriptionsResId);
	        					String[] trackTypes = resources.getStringArray(trackTypesResId);
	        					// The expanded playlist keeps the header fields of the loaded one
	        					expander.expandMode = playlist.expandMode;
	        					expander.shuffleMode = playlist.shuffleMode;
	        					expander.repeatMode = playlist.repeatMode;
	        					expander.activityClassName = playlist.activityClassName;
	        					// The four arrays are passed in this order, and build() produces
	        					// the playlist that replaces loadedPlaylist on success.
	        					expandedPlaylist = expander.expand(
	        							files, 
	        							titles, 
	        							descriptions, 
	        							trackTypes
	        							).build();
	        				} else {
	        					expandedPlaylist = null;
	        				}
	        			}
	        		}
	        		// Cancellation is checked on the expander itself, so a cancel during expand()
	        		// discards the result even if one was built.
	        		if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		} else if (expandedPlaylist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService gets the playlist read from loadedPlaylist at the start of
	        			// this branch, before the field is replaced below.
	        			AudioService.onPlaylistExpanded(playlist);
	        			if (expandedPlaylist != null) {
	        				Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				loadedPlaylist = expandedPlaylist;
	        				broadcastIntent.putExtra(
	        						EXTRA_PLAYLIST_ID, 
	        						expandedPlaylist.id);
	        				broadcastManager.sendBroadcast(broadcastIntent);
	        			}
	        			// Saving runs on this same worker thread, so the next queued intent waits
	        			// until the file is written.
	        			if (needsSaving) {
	        				savePlaylist(expandedPlaylist, destinationFileName);
	        			}
	        		} else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
	        	} else {
	        		// No playlist has been loaded, or it was set to null through
	        		// setLoadedPlaylist, so there is nothing to expand.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Saves whatever loadedPlaylist holds when this intent is handled, so a SAVE
	        	// queued after a LOAD or EXPAND sees their result.
	        	setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand().
	        }
        }  
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
		// busy with an earlier intent. That is why cancelling happens here rather than in the
		// queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileIo != null) {
				fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still handed to super, which queues it, and its branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reads the playlist only if open succeeded, the loader was not cancelled and the file is
	 * young enough. Otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
		// Kept in a field so that onStartCommand() and onDestroy() 
		// can cancel it from another thread
		fileIo = new Playlist.PlaylistLoader();
		if (fileIo != null) {
			try {
				// now is taken before open, so the time spent opening does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				fileIo.open(this, filename);
				if (!fileIo.isCancelled() && !fileIo.hasFailed()) {
					long lastModifiedMillis = fileIo.timestamp;
					boolean processPlaylist = true;
					if (maxAgeMillis > 0) {
						long ageMillis = now - lastModifiedMillis;
						// Example: with a limit of 86,400,000 ms and a file modified 90,000,000 ms
						// before now, the age exceeds the limit and the status becomes STALE. A
						// timestamp later than now gives a negative age and is also treated as
						// STALE.
						if (ageMillis < 0 || ageMillis > maxAgeMillis) {
							processPlaylist = false;
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (processPlaylist) {
						playlist = fileIo.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			playlist = null;
		}
		return playlist;
	}
	
}
