/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome to in-process listeners through LocalBroadcastManager. Every state
 * change goes through setStatus, which keeps the status both in a field and in private
 * SharedPreferences, so the static readStatus helpers can answer from any Context without a
 * service instance. The loaded or expanded playlist is kept in a static field that other code
 * reads and replaces through the static accessors. A CANCEL intent is acted on in onStartCommand
 * on the main thread, which flags the loader and expander the worker may be using.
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

public class Audioplayer_1595442847_fd97956348_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last value written by setStatus; the error and NOT_LOADED broadcasts copy it
	 * into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives any one service instance; it is replaced after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
		
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker; nothing in this class
	 * clears it again for this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The worker creates this and the main thread reads it in onStartCommand and onDestroy;
	 * volatile lets the main thread see the instance the worker last created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
		
	public Audioplayer_1595442847_fd97956348_PlaylistManager() {
		super("Audioplayer_1595442847_fd97956348_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a maximum age of zero, so the load skips the staleness check
	 * whatever the file's timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent("com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager.action.LOAD", null, context,
							Audioplayer_1595442847_fd97956348_PlaylistManager.class);
		
		loadIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", fileName);
		loadIntent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return loadIntent;
	}
	
	/**
	 * Opens the file, checks its age against longestDurationMillis and reads it. It returns null
	 * when the playlist is stale, the file is missing, an I/O error occurs, or the loader was
	 * cancelled or failed. Only the fresh path sets its status in place and notifies AudioService.
	 * A cancelled or failed loader leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long longestDurationMillis) {
		Playlist playlist = null;
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			PlaylistStatus newStatus = null;
			try {
				// Captured before open, so the age is measured from this moment.
				long createdTimeMillis = System.currentTimeMillis();
				
				loader.open(this, fileName);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With a limit of 86400000 ms and a file timestamp two hours earlier, the age
					// is 7200000 and the playlist is read. A timestamp ahead of the clock gives a
					// negative age and counts as STALE.
					long playlistAge = (createdTimeMillis - loader.timestamp);
					// A non-positive maximum age means the playlist never goes stale
					if (longestDurationMillis > 0 && (playlistAge < 0 || playlistAge > longestDurationMillis))
						newStatus = PlaylistStatus.STALE;
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {newStatus = PlaylistStatus.NOT_FOUND;}
			catch (IOException e) {
				// FileNotFoundException is caught on its own above, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (newStatus != null)
				setStatus(newStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Defaults to UNKNOWN when nothing has been stored yet. The stored name is mapped back with
	 * valueOf, so it must match a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager", 
					Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read SharedPreferences rather than the field, so they reflect whichever
	 * instance last wrote a status, even after that instance is destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast uses this. onCreate runs before any onHandleIntent, so the field is set
		// by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not flagged as
		// cancelled. An expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
				
				// Without the extra, a load accepts files up to 86400000 ms (24 hours) old;
				// intents from createLoadIntent always carry 0.
				long maxAgeMillis = intent.getLongExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A null or empty name skips loading and goes straight to ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Cancellation is checked before the result, so a playlist read just before
					// CANCEL arrived is reported as CANCELLED_LOADING and is not stored. An
					// expander left from an earlier EXPAND in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(fileName, null);
					}
					else if (playlist == null) {
						// Here status holds NOT_FOUND, STALE or ERROR_LOADING, or is still LOADING
						// if the loader failed without throwing.
						Intent brdcstIntent = new Intent();
						brdcstIntent.setAction("com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
						brdcstIntent.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", status.name());
						brdcstIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(brdcstIntent);
					}
					else if (playlist != null) {
                        Intent brdcstIntent = new Intent();
						brdcstIntent.setAction("com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager.broadcast.PLAYLIST_LOADED");
						brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						brdcstIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", fileName);
						brdcstIntent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(brdcstIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(fileName, null);
				}
			}
			else if ("com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands whatever playlist is current; with none loaded, the request ends in
				// ERROR_EXPANDING and the error broadcast carries no ids.
				Playlist srcPlaylist = currentPlaylist;
				
				if (srcPlaylist != null) {
					String playlistId = srcPlaylist.id;
					
					playlist = null;
					boolean savePlaylist = false;
					
					// Each of the four IDs must name a string array resource; 0 is the value used
					// when an extra is absent.
					int filesResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String fileName = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
					
					// Saving needs the flag and a non-empty name. A null name still passes this
					// test and then fails inside savePlaylist with ERROR_SAVING.
					if (!"".equals(fileName) && intent.getBooleanExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						savePlaylist = true;
					
					// Checked before any resources are read, so an early CANCEL avoids the
					// expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							if ((expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name)) != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copies the source playlist's modes and activity class so the
								// built playlist keeps them.
								expander.expandMode = srcPlaylist.expandMode;
								expander.repeatMode = srcPlaylist.repeatMode;
								expander.shuffleMode = srcPlaylist.shuffleMode;
								expander.activityClassName = srcPlaylist.activityClassName;
								
								playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the source playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(srcPlaylist);
						
						if (playlist != null) {
                            Intent brdcstIntent = new Intent();
							brdcstIntent.setAction("com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							brdcstIntent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(brdcstIntent);
						}
						
						// Saving runs on the same worker thread after the EXPANDED broadcast and
						// moves the status on to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, fileName);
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
			else if ("com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager.action.SAVE".equals(action)) {
                // Writes currentPlaylist as it stands. savePlaylist sets SAVING again and handles
                // a null playlist or name.
                setStatus(PlaylistStatus.SAVING);
                
            	String fileName = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.FILENAME");
            	savePlaylist(currentPlaylist, fileName);
            }
			else if ("com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager.action.CANCEL".equals(action))
				; // handled in onStartCommand
		}
	}
	
	/**
	 * Writes through a loader built around the playlist and broadcasts PLAYLIST_SAVED on success.
	 * A missing playlist or name, or an IOException, ends in ERROR_SAVING and an error broadcast
	 * carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean failed = true;
		
        if (playlist != null && fileName != null && !"".equals(fileName)) {
        	setStatus(PlaylistStatus.SAVING);

    		loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
                try {
                	loader.write(this, fileName);
                	
                	setStatus(PlaylistStatus.SAVED);
            		broadcastPlaylistSaved(fileName);
                	                	
                	failed = false;
                }
                catch (IOException e) {
                	e.printStackTrace();
                }
        	}
        }
        
        if (failed) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
			if ("com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Must run before broadcastError or the NOT_LOADED broadcast, since both copy status into
	 * their STATUS extra.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences("com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the status is stored before the worker moves on
				// and readStatus can see it.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welronor.com.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.welronor.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Common prefix of the action and broadcast names used above; the extra keys use a different
	 * prefix.
	 */
	public static String getPrefix() {
		return "com.welronor.com.Audioplayer_1595442847_fd97956348.PlaylistManager.";
	}

}
