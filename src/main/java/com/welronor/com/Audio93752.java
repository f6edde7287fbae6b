/*
 * Runs a screen that lists one playlist, plays it through a bound AudioService and keeps per-track
 * download state through a bound AudioCacheService. The list is either built directly from the
 * track resource arrays or loaded and expanded by the playlist manager service; results come back
 * as local broadcasts and through the manager's static current-playlist slot. Player state changes
 * arrive as local broadcasts, which update the seek bar, time labels, title and play/pause
 * buttons. Shuffle and repeat modes live in a shared preferences file, and the list scroll
 * position lives in the activity's own preferences. Services are bound and receivers registered in
 * onStart and released in onStop, so the fields holding them are only valid between those two
 * calls.
 */
package com.welronor.com;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio93752 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ClassNamesProvider, PlaylistAdapter.ItemClickListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance of this screen; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AccessPolicy adHelper = new AndromoActivity.AccessPolicy();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list. It can be replaced by the service's own instance when both
	 * hold the same list, or by the one the playlist manager loads or expands.
	 */
	private Playlist playlist;

	/**
	 * Reconciles the cache service's record for each playlist entry with the files on disk and,
	 * when the player is bound, with what is playing. It returns whether any record changed so
	 * onPostExecute can redraw the list. Its activity field must be set before execute, since
	 * doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

		Audio93752 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			// With no playlist or no bound cache service nothing is checked and the task returns
			// false.
			if(playlist != null && activity.cacheService != null) {
				boolean cacheInternal = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null) {
					// When another playlist is playing, AudioItem.empty() is used as the playing
					// item, so each isPlaying test below compares against that instead of a real
					// track.
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();

					// isCancelled is tested on every pass so that onStop's cancel(true) ends the
					// walk at the next item.
					for(int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);

						if(playlistItem != null) {
							String fileUrl = playlistItem.uri;
							boolean isPlaying = playlistItem.isSameAs(playingItem);

							if(activity.cacheService.hasItem(fileUrl)) {
								CacheItem item = activity.cacheService.getCacheItem(fileUrl);

								// A cached flag is kept only while caching is enabled and the file
								// is still present; otherwise the flag is cleared.
								if(item.cached) {
									if(!(cacheInternal && activity.cachedFileExists(item.fileName))) {
										activity.cacheService.setItemFlag(fileUrl, false);
										changed = true;
									}
								} else if(item.state == CacheItem.CacheState.DOWNLOADED) {
									if(cacheInternal && activity.cachedFileExists(item.fileName)) {
										activity.cacheService.setItemFlag(fileUrl, true);
									} else {
										activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// Read from the record fetched at the start of this pass, so the
								// setItemFlag or setItemStatus calls just above do not affect it.
								CacheItem.CacheState downloadState = item.state;

								// Automatic downloading re-queues QUEUED entries, but only those
								// that can be downloaded and are not live streams.
								if(autoDownload && downloadState == CacheItem.CacheState.QUEUED) {
									if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.queueDownload(playlistItem.uri);
									}
								} else if((downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isPlaying)) {
									// A record left at PLAYING or STREAMING is marked STOPPED
									// unless it belongs to the track now playing from this
									// playlist.
									activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The playing track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other player state
							// skips to the next entry and leaves the record unchanged.
							if(playingThisPlaylist && isPlaying) {
								CacheItem.CacheState newState;

								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if(activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								activity.cacheService.setItemStatus(fileUrl, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player only the on-disk checks run; no play states are
					// touched.
					int itemCount = activity.playlist.size();

					for(int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);

						if(playlistItem != null) {
							String fileUrl = playlistItem.uri;

							if(activity.cacheService.hasItem(fileUrl)) {
								CacheItem item = activity.cacheService.getCacheItem(fileUrl);

								if(item.cached) {
									if(!(cacheInternal && activity.cachedFileExists(item.fileName))) {
										activity.cacheService.setItemFlag(fileUrl, false);
										changed = true;
									}
								} else if(item.state == CacheItem.CacheState.DOWNLOADED) {
									if(cacheInternal && activity.cachedFileExists(item.fileName)) {
										activity.cacheService.setItemFlag(fileUrl, true);
									} else {
										activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only for a run that finished without cancellation and changed at
			// least one record.
			if(!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();

				if(recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver asr;
	private PlaylistManagerReceiver pmr;
	private SetRingtoneReceiver rsr;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set when playerConnection connects and cleared in onServiceDisconnected and onStop.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * Marks a bind already sent, so onStart and playTrack do not bind twice while the connection
	 * is pending. onStop unbinds when either this or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;
	private InfoLoader cacheObserver;
	/**
	 * Requests playing the first track once the service and playlist are both ready; onCreate sets
	 * it to false.
	 */
	private boolean autoPlayFirst;
	private boolean playlistExpandable;
	/**
	 * Remembers that the refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; kept in saved instance state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Track position taken from the launch intent's "AutoPlayTrack" extra; -1 means none. It is
	 * consumed once the service and the playlist are both present.
	 */
	private int autoPlayTrackIndex = -1;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	/**
	 * Theme resource id passed to ResourceHelper.getAppName when share text falls back to the app
	 * name.
	 */
	int fallbackId = -1;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied when the
	 * dialog is prepared.
	 */
	int trackInfoScrollY;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	private MenuItem refreshMenuItem;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * pendingRequestCode holds the context menu group (1 ringtone, 2 notification, 3 alarm) while
	 * permission dialogs are open; pendingTrackType holds the track position. Both are -1 when
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackType = -1;
	/**
	 * URL of the last live stream whose metadata fetch failed; written from the fetch callback and
	 * kept in saved state under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast so new messages replace the shown one.
	 */
	private Toast toast = null;
	private int controlsBackgroundColor;
	/**
	 * Replaced by applyColorTheme before the controls are tinted.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean shareActionEnabled = false;
	/**
	 * Flipped on every blinker tick to make the current time flash while paused.
	 */
	private boolean timeVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private LocalBroadcastManager localBroadcastManager;
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private TextView totalTimeView;
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

/**
 * Returns false when the cache service is not bound or the name is null or empty; otherwise checks
 * whether the path the cache service builds for that name exists.
 */
private boolean cachedFileExists(String fileName) {
	return (cacheService != null && fileName != null && fileName.length() > 0 &&
	        new File(cacheService.getItemPath(fileName)).exists());
}

/**
 * Checks in order that external storage is mounted, a playlist exists, the position is valid, the
 * item is not a live stream and, for ringtones, that the device has a phone. Only then does it
 * hand the item, the playlist folder and the sound type to SetRingtoneService; each failed check
 * shows its own toast instead.
 */
private void setAsSound(int trackNumber, int type) {
    if (isStorageMounted()) {
        if (this.playlist != null) {
            AudioItem trackItem = null;

            if (this.playlist.isValidIndex(trackNumber)) {
                trackItem = this.playlist.getItem(trackNumber);
            }

            if (trackItem != null) {
                // Live streams have no file that could be set as a sound, so the toast names the
                // requested sound type instead.
                if (trackItem.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(
                            com.welronor.com.R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Devices without telephony cannot take a ringtone.
                    Toast.makeText(this,
                        com.welronor.com.R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the whole item plus the playlist folder, which it needs
                    // to find asset files stored under that folder.
                    Intent intent =
                        new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.folder);
                    intent.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(
                    this,
                    com.welronor.com.R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                com.welronor.com.R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }

    } else {
        Toast.makeText(
            this,
            getString(com.welronor.com.R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
}

/**
 * The group id encodes the action and the item id carries the list position, which
 * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4
 * share. With an invalid position no menu entries are added.
 */
@Override
public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	if (this.playlist != null && this.playlist.isValidIndex(position)) {
	    AudioItem playlistItem = this.playlist.getItem(position);
	    if (playlistItem != null) {
	  
	        menu.setHeaderTitle(playlistItem.title);
	        menu.add(6, position, 0, com.welronor.com.R.string.audio_context_menu_track_info);
	    } else {
	        // When the row has no item, only the generic header is set and the track info entry is
	        // left out.
	        menu.setHeaderTitle(com.welronor.com.R.string.audio_context_menu_title);
	    }
	    
	    // Ringtone entries are offered only on devices with telephony.
	    if(ringtoneMenuEnabled && hasPhone()) {
	        menu.add(1, position, 0, com.welronor.com.R.string.audio_context_menu_ringtone);
	    }
	    
	    if(notificationMenuEnabled) {
	        menu.add(2, position, 0, com.welronor.com.R.string.audio_context_menu_notification_sound);
	    }
	    
	
	    if(alarmMenuEnabled) {
	        menu.add(3, position, 0, com.welronor.com.R.string.audio_context_menu_alarm_sound);
	    }
	    
	    if(shareMenuEnabled) {
	        menu.add(4, position, 0, com.welronor.com.R.string.audio_context_menu_share);
	    }
	}
}

@Override
public final void onItemClick(int position) {
	// Negative positions are ignored; any other position starts playback through playTrack.
	if(position >= 0) {
	    playTrack(position);
	
	    // Event details are computed but not reported anywhere
	    getEventName();
	    getString(com.welronor.com.R.string.Audio93752_activity_title);
	}
}

@Override
protected final String getActivityType() {
	return "Audio";
}

/**
 * Returns "audio_event" for every call.
 */
private static String getEventName() {
	return "Audio".toLowerCase() + "_event";
}

/**
 * Supplies the string-array resource the list adapter asks for through ClassNamesProvider.
 */
@Override
public final String[] getActivityClasses() {
	return getResources().getStringArray(com.welronor.com.R.array.activity_000_classes);
}

@Override
protected final String getActivityTitle() {
	return getString(com.welronor.com.R.string.Audio93752_activity_title);
}

/**
 * The answer depends on adHelper's policy for the key "none".
 */
@Override
protected final boolean shouldShowAds() {
	return adHelper.isAllowed(this, "none");
}

@Override
protected final void setContentLayout() {
	setContentView(com.welronor.com.R.layout.audio_main);
}

/**
 * Runs the base class's ad loading first, then fills the in-content ad slot.
 */
@Override
public final void loadAds() {
	super.loadAds();
	
	LinearLayout contentAdLayout = (LinearLayout) findViewById(com.welronor.com.R.id.contentAdLayout);
	AdManager.loadContentAd(this, contentAdLayout);
}

/**
 * Swaps the refresh item's action view for the progress layout. If the options menu has not been
 * created yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
 */
private void startRefreshAnimation() {
	if (refreshMenuItem != null) {
	    MenuItemCompat.setActionView(refreshMenuItem, com.welronor.com.R.layout.refresh_progress);
	    startProgressWhenReady = false;
	} else {
	    startProgressWhenReady = true;
	}
}

/**
 * Clears the pending flag even when the menu item does not exist, so a later onCreateOptionsMenu
 * will not start the spinner.
 */
private void stopRefreshAnimation() {
	if (refreshMenuItem != null) {
	    MenuItemCompat.setActionView(refreshMenuItem, (View) null);
	}
	
	startProgressWhenReady = false;
}

/**
 * On connect it takes the service out of the binder, refreshes the controls and syncs playlists.
 * It also plays any pending auto-play track and redraws the shuffle and repeat indicators.
 */
private ServiceConnection playerConnection = new ServiceConnection() {  //interact with AudioService

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
	       // The checks below allow audioService to be null after this line.
	       audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
	       serviceBound = true;			
	       updateControls();
	        // A paused player for this playlist makes the current time start blinking.
	        if(audioService != null && isPlayingThisPlaylist()) {
	            AudioService.PlayerState playerState = audioService.getState();
	            if(playerState == AudioService.PlayerState.Paused) {
	                if(blinker != null) {
	                    blinker.start();
	                }
	            }
	        }

	        if(playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no tracks gets this activity's playlist, from position 0 and without
            // starting playback.
            if(servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
            } else {
                // When both hold the same list, the activity adopts the service's instance so the
                // current index and shuffle order are shared, and the adapter is switched to it.
                if(playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if(recyclerAdapter != null) {
                        recyclerAdapter.setPlaylist(servicePlaylist);
                    }
                }
            }
	        // An explicit track index wins over autoPlayFirst; both are cleared so the auto-play
	        // happens once. This block runs only when both a playlist and the service exist.
	        if(autoPlayTrackIndex >= 0) {
	            playTrack(autoPlayTrackIndex);
	            autoPlayTrackIndex = -1;
	            autoPlayFirst = false;
	        } else if(autoPlayFirst) {
	            playTrack(0);
	            autoPlayFirst = false;
	        }
	    }
		// Runs on every connect, even without a playlist, so the indicators match the stored
		// modes.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		serviceBound = false;
	}
};

/**
 * Points the cache service at the shared file, and merges this activity's own file into it.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
		// Set again here so onStop knows to unbind even if the earlier bindService result was
		// lost.
		cacheBound = true;
		cacheService.setCurrentFile("audio_cache.dat");
		cacheService.mergeAndDeleteCache("Audio93752_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the observer reference is dropped; cacheService and cacheBound keep their values.
		cacheObserver = null;
	}
};

/**
 * Moves the local playlist to the position, then reads the item from the adapter. Playback needs
 * both the item and a bound service: the service gets this playlist and a play intent with
 * TRACK_INDEX. If the connection is not marked bound, a bind is sent; otherwise the controls are
 * refreshed.
 */
private void playTrack(int position) {
	if(playlist != null) {
	    playlist.setCurrentIndex(position);
	}
	
	PlaylistAdapter recyclerAdapter =
	    (PlaylistAdapter) recyclerView.getAdapter();
	AudioItem item = (recyclerAdapter != null ? (AudioItem)recyclerAdapter.getItem(position) : null);
	
	if(item != null && audioService != null) {
	    audioService.setPlaylist(playlist);
	    audioService.startPosition = 0;
	    audioService.setAutoStart(false);
	    Intent serviceIntent =
	        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    serviceIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", position);
	    startService(serviceIntent);
	    // Dropping the cached title view makes updateControls see the title as unset and write the
	    // service's now-playing text.
	    trackTitleView = null;
	    
	    if(!serviceBound) {
	        serviceBindRequested = true;
	        bindService(serviceIntent, playerConnection,
	            Context.BIND_AUTO_CREATE);
	    } else {
	        updateControls();
	    }
	}
}

/**
 * Handles player broadcasts registered in onStart. Every broadcast is ignored unless the service
 * is playing this activity's playlist.
 */
public class AudioServiceReceiver 
extends BroadcastReceiver {
	
	public AudioServiceReceiver() {
	    super();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(isPlayingThisPlaylist()) {
			
			if("com.welronor.com.broadcast.STATE_CHANGED".equals(action)) {
				String stateCode = intent.getStringExtra("com.welronor.com.extra.STATE");
				intent.getIntExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
				
				// valueOf needs the STATE extra to be exactly the name of a PlayerState constant.
				switch(AudioService.PlayerState.valueOf(stateCode)) {
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
					       if(blinker != null) {
						        blinker.start();
						    }
						break;
					// While a track prepares, the service's now-playing text is shown, the pause
					// button appears and the position resets to 0:00.
					case Preparing:
						if (audioService != null) {
						    setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if(seekBar != null) {
						    seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
					// onStop drops seekBar, so it is looked up again here before being reset.
					if (seekBar == null) {
					seekBar = (SeekBar)findViewById(com.welronor.com.R.id.seekbar);
				        }
						if(seekBar != null) {
						    seekBar.setProgress(0);
						}
						
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// The title is cleared on stop unless it already shows the no_track text.
						if(statusText != null && !statusText.equals(getString(com.welronor.com.R.string.no_track))) {
						    setTrackTitle("");
						}
						break;
					default:
						break;
				}
				
				// Any state change redraws the rows so each row's state follows the player.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				
				if(recyclerAdapter != null) {
				    recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(action)) {
					
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// updateControls sets from the service's duration.
					int seekPosition = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);
					
			   seekBar.setProgress(seekPosition);
			   setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");
					
					// An empty text becomes the no_track message. A non-empty text is blanked
					// while the player is stopped, unless the title already reads no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(com.welronor.com.R.string.no_track);
					} else
					if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(com.welronor.com.R.string.no_track))) {
						    nowPlayingText = "";
					}
					
				setTrackTitle(nowPlayingText);
			}	
			else if ("com.welronor.com.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.welronor.com.broadcast.ERROR".equals(action)){
					String errorMessage = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
					
					if (errorMessage != null) {
						// Errors are shown in place of the track title.
						setTrackTitle(errorMessage);
					}
			}
		} 
	}
}

/**
 * Saves the list scroll position and the playlist's player state and index before the screen
 * leaves the foreground.
 */
@Override
public void onPause() {
	super.onPause();
	  saveListState();
	  configChanging = false;
}

/**
 * Builds a fresh playlist from the asset path and parks it in the manager's static slot, then asks
 * the manager service to expand it from the track resource arrays and save the result to the JSON
 * file. The answer arrives as a PLAYLIST_EXPANDED broadcast for PlaylistManagerReceiver; until
 * then the refresh spinner runs.
 */
private void expandPlaylist() {
	Intent serviceIntent = new Intent("com.welronor.com.Audio93752.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93752_PlaylistManager.class); 
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);  
	expander.path = "Audio93752/playlist_4";
	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	expander.shuffleMode = getShuffleMode();
	expander.repeatMode = getRepeatMode();
	expander.activityClassName = getClass().getName();
	
	Playlist expandedPlaylist = expander.build();
	Audio93752_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
	serviceIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", com.welronor.com.R.array.Audio93752_track_files);
	serviceIntent.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", com.welronor.com.R.array.Audio93752_track_titles);
	serviceIntent.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.welronor.com.R.array.Audio93752_track_descriptions);
	serviceIntent.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.welronor.com.R.array.Audio93752_track_types);
	serviceIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93752_playlist.json");
	serviceIntent.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
	startService(serviceIntent);
	startRefreshAnimation();
}



/**
 * Dialog 2 shows track info and is refilled from the trackInfo fields each time it appears; empty
 * artist, album, year, stream or description sections are hidden with GONE. Dialog 3 is the
 * progress dialog, and preparing it starts the lookup for trackInfoItem.
 */
@Override
@SuppressWarnings("deprecation")
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	
	if(id == 2) {
	    if(showingTrackInfo && trackInfoView != null) {
	        TextView textView = (TextView)trackInfoView.findViewById(com.welronor.com.R.id.title_text);
	
	        if(textView != null) {
	            String titleText = trackInfoTitle;
	
	            // A track with no title still gets a visible title line.
	            if(titleText == null || titleText.length() == 0) {
	                titleText = getString(com.welronor.com.R.string.track_has_no_title);
	            }
	
	            textView.setText(titleText);
	        }
	
	        View artistHeading = trackInfoView.findViewById(com.welronor.com.R.id.artist_heading);
	        View artistLine = trackInfoView.findViewById(com.welronor.com.R.id.artist_line);
	        TextView artistTextView = (TextView)trackInfoView.findViewById(com.welronor.com.R.id.artist_text);
	
	        // Heading, divider and text of each section share one visibility, so a section appears
	        // or disappears as a whole.
	        if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            if(artistHeading != null) {
	                artistHeading.setVisibility(View.VISIBLE);
	            }
	
	            if(artistLine != null) {
	                artistLine.setVisibility(View.VISIBLE);
	            }
	
	            if(artistTextView != null) {
	                artistTextView.setText(trackInfoArtist);
	                artistTextView.setVisibility(View.VISIBLE);
	            }
	        } else {
	            if(artistHeading != null) {
	                artistHeading.setVisibility(View.GONE);
	            }
	
	            if(artistLine != null) {
	                artistLine.setVisibility(View.GONE);
	            }
	
	            if(artistTextView != null) {
	                artistTextView.setVisibility(View.GONE);
	            }
	        }
	
	        View albumHeading = trackInfoView.findViewById(com.welronor.com.R.id.album_heading);
	        View albumLine = trackInfoView.findViewById(com.welronor.com.R.id.album_line);
	        TextView albumTextView =
	            (TextView)trackInfoView.findViewById(com.welronor.com.R.id.album_text);
	
	        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            if(albumHeading != null) {
	                albumHeading.setVisibility(View.VISIBLE);
	            }
	
	            if(albumLine != null) {
	                albumLine.setVisibility(View.VISIBLE);
	            }
	
	            if(albumTextView != null) {
	                albumTextView.setText(trackInfoAlbum);
	                albumTextView.setVisibility(View.VISIBLE);
	            }
	        } else {
	            if(albumHeading != null) {
	                albumHeading.setVisibility(View.GONE);
	            }
	
	            if(albumLine != null) {
	                albumLine.setVisibility(View.GONE);
	            }
	
	            if(albumTextView != null) {
	                albumTextView.setVisibility(View.GONE);
	            }
	        }
	
	        View yearHeading = trackInfoView.findViewById(com.welronor.com.R.id.year_heading);
	        View yearLine = trackInfoView.findViewById(com.welronor.com.R.id.year_line);
	        TextView yearTextView =
	            (TextView)trackInfoView.findViewById(com.welronor.com.R.id.year_text);
	
	        if(trackInfoYear != null && trackInfoYear.length() > 0) {
	            if(yearHeading != null) {
	                yearHeading.setVisibility(View.VISIBLE);
	            }
	
	            if(yearLine != null) {
	                yearLine.setVisibility(View.VISIBLE);
	            }
	
	            if(yearTextView != null) {
	                yearTextView.setText(trackInfoYear);
	                yearTextView.setVisibility(View.VISIBLE);
	            }
	        } else {
	            if(yearHeading != null) {
	                yearHeading.setVisibility(View.GONE);
	            }
	
	            if(yearLine != null) {
	                yearLine.setVisibility(View.GONE);
	            }
	
	            if(yearTextView != null) {
	                yearTextView.setVisibility(View.GONE);
	            }
	        }
	
	        View shoutcastHeading = trackInfoView.findViewById(com.welronor.com.R.id.shoutcast_heading);
	        View shoutcastLine = trackInfoView.findViewById(com.welronor.com.R.id.shoutcast_line);
	        TextView shoutcastTextView =
	            (TextView)trackInfoView.findViewById(com.welronor.com.R.id.shoutcast_text);
	
	        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            if(shoutcastHeading != null) {
	                shoutcastHeading.setVisibility(View.VISIBLE);
	            }
	
	            if(shoutcastLine != null) {
	                shoutcastLine.setVisibility(View.VISIBLE);
	            }
	
	            if(shoutcastTextView != null) {
	                shoutcastTextView.setText(trackInfoShoutcast);
	                shoutcastTextView.setVisibility(View.VISIBLE);
	            }
	        } else {
	            if(shoutcastHeading != null) {
	                shoutcastHeading.setVisibility(View.GONE);
	            }
	
	            if(shoutcastLine != null) {
	                shoutcastLine.setVisibility(View.GONE);
	            }
	
	            if(shoutcastTextView != null) {
	                shoutcastTextView.setVisibility(View.GONE);
	            }
	        }
	
	        View descriptionHeading = trackInfoView.findViewById(com.welronor.com.R.id.description_heading);
	        View descriptionLine = trackInfoView.findViewById(com.welronor.com.R.id.description_line);
	        TextView descriptionTextView =
	            (TextView)trackInfoView.findViewById(com.welronor.com.R.id.description_text);
	
	        if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            if(descriptionHeading != null) {
	                descriptionHeading.setVisibility(View.VISIBLE);
	            }
	
	            if(descriptionLine != null) {
	                descriptionLine.setVisibility(View.VISIBLE);
	            }
	
	            if(descriptionTextView != null) {
	                descriptionTextView.setText(trackInfoDescription);
	                descriptionTextView.setVisibility(View.VISIBLE);
	
	                final ScrollView scrollView =
	                    (ScrollView)trackInfoView.findViewById(com.welronor.com.R.id.scrollview);
	
	                // The scroll is posted so it runs after the dialog's views are laid out,
	                // restoring the offset from trackInfoScrollY.
	                if(scrollView != null) {
	                    scrollView.post(new Runnable() {
	                        @Override
	                        public void run() {
	                            scrollView.scrollTo(0, trackInfoScrollY);
	                        }
	                    });
	                }
	            }
	        } else {
	            if(descriptionHeading != null) {
	                descriptionHeading.setVisibility(View.GONE);
	            }
	
	            if(descriptionLine != null) {
	                descriptionLine.setVisibility(View.GONE);
	            }
	
	            if(descriptionTextView != null) {
	                descriptionTextView.setVisibility(View.GONE);
	            }
	        }
	    }
	}  else if(id == 3) {
    // The lookup result replaces progress dialog 3 with info dialog 2 through showTrackInfo or the
    // posted runnables below.
    final AudioItem item = this.trackInfoItem;
    
    if(item != null) {
        if(item.type.isLiveStream()) {
            // A stream whose last metadata fetch failed is not fetched again; the dialog opens at
            // once with empty metadata.
            if(isNewHtml(item.uri)) {
                this.trackInfoItem = item;
                
                MetadataFetchTask.ResultListener callback =
                    new MetadataFetchTask.ResultListener() {
                    @Override
                    public void onError(String url, int code) {
                        // Remembered so the next info request for this URL skips the network.
                        // onResult follows with the empty metadata.
                        lastBadHtml = url;
                    }
                    
                    @Override
                    public void onResult(TrackMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };
                
                // Kept in trackInfoTask so cancelling the progress dialog or destroying the
                // activity can cancel the fetch.
                MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(item.uri);
            } else {
               showTrackInfo(item, TrackMetadata.empty());
            }
        } else {
            // Non-stream tracks have their tags read, from the asset file descriptor for bundled
            // assets or from the URI otherwise; both tasks report to the same callback.
            this.trackInfoItem = item;
            
            TrackInfoCallback callback =
                new TrackInfoCallback() {
                @Override
                public void onTrackInfo(final TrackInfo trackInfo) {
                    // No tags could be read.
                    if(trackInfo == null) {
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    // Cleared before posting so a state save in between does not store
                    // "GettingTrackInfo" and restart the lookup after recreation.
                    trackInfoTask = null;
                    trackInfoItem = null;

                    if(handler != null) {
                        // The dialog swap is posted to the handler so it runs on the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                // The title comes from the playlist, the other fields from the tags.
                                trackInfoTitle = item.title;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
            };
            
            // Asset names are relative to the playlist folder; for example folder "music" and uri
            // "a.mp3" open "music/a.mp3", while a null or empty folder leaves the name as it is.
            if(item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                trackInfoTask = assetTask;
                
                try {
                    String fileName = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    
                    if(folder != null && !"".equals(folder)) {
                        fileName = folder + "/" + fileName;
                    }
                    
                    AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                    assetTask.execute(assetFd);
                } catch(IOException ex) {
                    ex.printStackTrace();
                    
                    trackInfoTask = null;
                    this.trackInfoItem = null;
                    
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                fillTrackInfo(item, TrackMetadata.empty());
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
            } else {
                FileInfoTask fileTask = new FileInfoTask(callback);
                trackInfoTask = fileTask;
                fileTask.execute(item.uri);
            }
        }
    } else {
        // With no item to look up, the progress dialog is simply removed.
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
        }
	    }
	}
}

/**
 * Creates the adapter with this activity as class-name provider and click listener on the first
 * call, and swaps the playlist into it on later calls. It then restores the saved scroll position.
 * A pending auto-play runs only when the service is stopped, or paused on another playlist, so a
 * track already playing from this list is not restarted.
 */
private void updateTrackList() {
	if(recyclerView == null) {
	    return;
	}
	
	RecyclerView.Adapter recyclerAdapter =
	    recyclerView.getAdapter();

	if(recyclerAdapter == null) {
	    recyclerView.setAdapter(new PlaylistAdapter(this, this,
	        this, this.playlist, com.welronor.com.R.layout.audio_list_row_audio93752));
	} else {
	   PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	
	    if(adapter != null) {
	        adapter.setPlaylist(this.playlist);
	    }
	}

	restoreListPosition();

	if(playlist != null && audioService != null) {
	    if(autoPlayTrackIndex >= 0) {
	        Playlist servicePlaylist = audioService.getPlaylist();
	        boolean samePlaylist = playlist.isSameAs(servicePlaylist);
	        
	        if(audioService.isStopped() ||
	           (audioService.isPaused() && !samePlaylist)) {               
	            playTrack(autoPlayTrackIndex);
	        }
	        
	        // The index is cleared even when no track was started, so the request is not retried.
	        autoPlayTrackIndex = -1;
	    } else if(autoPlayFirst) {
	        Playlist servicePlaylist = audioService.getPlaylist();
	        boolean samePlaylist = playlist.isSameAs(servicePlaylist);
	        
	        if(audioService.isStopped() ||
	           (audioService.isPaused() && !samePlaylist)) {                
	            playTrack(0);
  	        }
	    } else {
	        // With nothing pending, autoPlayFirst is left untouched.
	        return;
	    }

	    autoPlayFirst = false;
	}
}

/**
 * Builds "title (album, artist, year)" with only the parts that are present; remote items add a
 * space and the URI. For title "Song", no album, artist "Band" and year "1999" the result is "Song
 * (Band, 1999)". A missing title falls back to the URI, and the text is wrapped by the
 * listening_to string, or "" when nothing is left.
 */
private String getNowPlayingText(AudioItem item) {
	String nowPlayingText = "";
	
	if(item != null) {
	    String title = item.title;
	
	    if(title != null && title.length() > 0) {
	        String album = item.album;
	        String artist = item.artist;
	        String year = item.year;
	        boolean hasAlbum = (album != null && album.length() > 0);
	        boolean hasArtist = (artist != null && artist.length() > 0);
	        boolean hasYear = (year != null && year.length() > 0);
	
	        if(hasAlbum || hasArtist || hasYear) {
	            title += " (";
	
	            if(hasAlbum) {
	                title += album;
	
	                if(hasArtist) {
	                    title += ", " + artist;
	                }
	
	                if(hasYear) {
	                    title += ", " + year;
	                }
	            } else if(hasArtist) {
	                title += artist;
	
	                if(hasYear) {
	                    title += ", " + year;
	                }
	            } else if(hasYear) {
	                title += year;
	            }
	
	            title += ")";
	        }
	
	        nowPlayingText =
	            item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri :
	            title;
	    } else {
	        String displayName = item.uri;

	        if(displayName != null && displayName.length() > 0) {
	            nowPlayingText = item.uri;
	        }
	    }
	}
	
	return (nowPlayingText.length() > 0 ? getString(com.welronor.com.R.string.listening_to, nowPlayingText) : "");
}

/**
 * Asks the manager service to load the saved JSON playlist, passing the maximum age it will
 * accept. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
 * the playlist instead.
 */
private void loadPlaylist(long maxAgeMillis) {
	Intent loadIntent = new Intent("com.welronor.com.Audio93752.PlaylistManager.action.LOAD", null, this, Audio93752_PlaylistManager.class);
	loadIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93752_playlist.json");
	loadIntent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	startService(loadIntent);
}

/**
 * Fills the dialog fields for a stream. With metadata that is not TrackMetadata.empty(), the song
 * title follows the entry title after a blank line, and a stream block lists status, listeners,
 * peak, maximum and bitrate one per line. Artist, album and year are always cleared here.
 */
private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {

	String eol = System.getProperty("line.separator");
	
	// The check compares with TrackMetadata.empty() by reference.
	if(metadata != null && metadata != TrackMetadata.empty()) {
	    trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title);
	    StringBuilder stringBuilder = new StringBuilder();

	    // Any non-zero status is reported as online.
	    String statusString = getString(metadata.status != 0 ?
	        com.welronor.com.R.string.metadata_status_online :
	            com.welronor.com.R.string.metadata_status_offline);

	    stringBuilder.append(statusString).append(eol)
	    .append(getString(com.welronor.com.R.string.metadata_current_listeners,
	        metadata.currentListeners, metadata.uniqueListeners)).append(eol)
	    .append(getString(com.welronor.com.R.string.metadata_peak_listeners,
	        metadata.peakListeners)).append(eol)
	    .append(getString(com.welronor.com.R.string.metadata_max_listeners,
	        metadata.maxListeners)).append(eol)
	      .append(getString(com.welronor.com.R.string.metadata_bitrate, metadata.bitrate));
	
	    trackInfoShoutcast = stringBuilder.toString();
	} else {
	    trackInfoTitle = item.title;
	    trackInfoShoutcast = "";
	}
	
	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	trackInfoDescription = item.description;
}

/**
 * Clears the pending lookup, then on the UI thread replaces progress dialog 3 with info dialog 2
 * built from the item and metadata.
 */
private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
	trackInfoTask = null;
	trackInfoItem = null;

	if(handler != null) {
	    handler.post(new Runnable() {
	        @Override
	        public void run() {
	            removeDialog(3);
	            
	            fillTrackInfo(item, metadata);
	            trackInfoScrollY = 0;
	            showingTrackInfo = true;
	            showDialog(2);
	            isNewHtml(item.uri);
	        }
	    });
	}
}

/**
 * One private preferences file holds the shuffle and repeat modes read and written below.
 */
private SharedPreferences getAudioPrefs() {
	return getSharedPreferences("com.welronor.com.AudioActivity", Context.MODE_PRIVATE);
}

/**
 * Defaults to OFF when nothing is stored; the stored value must be a RepeatMode constant name for
 * valueOf to accept it.
 */
private Playlist.RepeatMode readRepeatPref() {

	SharedPreferences prefs = getAudioPrefs();   
	return (prefs != null ?
	        Playlist.RepeatMode.valueOf(prefs.getString(
	            "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
}

/**
 * The shuffle mode is stored under the key "PLAYLIST_MODE" and defaults to SEQUENTIAL.
 */
private Playlist.ShuffleMode readShuffleMode() {

	SharedPreferences prefs = getAudioPrefs();  
	   
	return (prefs != null ? Playlist.ShuffleMode.valueOf(
	    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
	    null);
}

private void setTrackTitle(String text) {      
	// The text is remembered even when the view is missing, so it can be saved in instance state
	// and compared by the broadcast receiver.
	statusText = text;
	
	if(trackTitleView == null) {
	    trackTitleView = (TextView)findViewById(com.welronor.com.R.id.track_title);
	}
	
	if(trackTitleView != null) {
	    trackTitleView.setText(text);
	}
}

/**
 * Reads the activity's own preferences file, not the shared audio file, and scrolls to the saved
 * row, or row 0 when none was saved.
 */
private void restoreListPosition() {
	SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
	
	if(preferences != null) {
	    int listIndex = preferences.getInt("listIndex", 0);
	    
	    if(layoutManager != null) {
	        layoutManager.scrollToPosition(listIndex);
	    }
	}
}

private void saveListState() {        
	if(layoutManager != null) {
	    // -1 means no row is fully visible, which is saved as row 0.
	    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

	    if(listIndex == -1) {
	        listIndex = 0;
	    }
	
	    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	
	    if(preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	
	        if(editor != null) {   
	            editor.putInt("listIndex", listIndex);

	            if(playlist != null) {
	                // Also records the playlist's player state by enum name and its current index
	                // alongside the scroll position.
	                editor.putString("playerState", playlist.playerState.name());
	                editor.putInt("currentTrack", playlist.getCurrentIndex());
	            }
	   
	            editor.commit();
	        }
	    }
	}
}

/**
 * A bg of -1 means "use the toolbar theme's text colour"; if that theme is missing, primaryColor
 * keeps its earlier value. The secondary colour comes from the toolbar theme's secondary text
 * colour, or equals the primary one. Transport buttons and time labels take the primary colour,
 * while shuffle and repeat take the secondary one until their indicator methods retint them by
 * mode.
 */
private void applyColorTheme(int bg) {
	if (bg == -1) 
	{
	int toolBarTheme = ThemeUtils.getThemeResourceId(this, com.welronor.com.R.attr.toolbar_theme);
		
	    if(toolBarTheme != 0) 
		{
	        bg = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolBarTheme));
	        primaryColor = bg;
	    }
	} 
	else {
	    primaryColor = bg;	}	
		secondaryColor = primaryColor;
    
	int toolbarTheme = ThemeUtils.getThemeResourceId(this, com.welronor.com.R.attr.toolbar_theme);
	
	if(toolbarTheme != 0) {
	     secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
	}
	
	ImageView ivPlay = (ImageView)findViewById(com.welronor.com.R.id.play);
	if(ivPlay != null) {
	
	    ivPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	
	ImageView ivPause = (ImageView)findViewById(com.welronor.com.R.id.pause);
	if(ivPause != null) {
	    
	    ivPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	
	TextView tvTitle = (TextView)findViewById(com.welronor.com.R.id.track_title);
	if(tvTitle != null) {
	    tvTitle.setTextColor(primaryColor);
	}
	
	TextView tvCurrentTime = (TextView)findViewById(com.welronor.com.R.id.time_current);
	if(tvCurrentTime != null) {
	    tvCurrentTime.setTextColor(primaryColor);
	}
	
	ImageView ivPrev = (ImageView)findViewById(com.welronor.com.R.id.prev);
	if(ivPrev != null) {
	    
	    ivPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	
	ImageView ivNext = (ImageView)findViewById(com.welronor.com.R.id.next);
	if(ivNext != null) {
	    
	    ivNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	
	ImageView ivShuffle = (ImageView)findViewById(com.welronor.com.R.id.indicator_shuffle);
	if(ivShuffle != null) {
	    
	    ivShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	}
	
	ImageView ivRepeat = (ImageView)findViewById(com.welronor.com.R.id.indicator_repeat);
	if(ivRepeat != null) {
	   
	    ivRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	}
	
	TextView tvTotalTime = (TextView)findViewById(com.welronor.com.R.id.time_total);
	if(tvTotalTime != null) {
	    
	    tvTotalTime.setTextColor(primaryColor);
	}
}

/**
 * Dialogs are managed by id: 2 inflates the info view and keeps it in trackInfoView, and closing
 * it in any way clears showingTrackInfo. For 3, cancelling the progress dialog cancels the lookup
 * and removes the dialog, so the next showDialog(3) builds and prepares it afresh.
 */
@Override
@SuppressWarnings("deprecation")
protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	
	switch(id) {
	    case 2:
	        LayoutInflater inflater = LayoutInflater.from(this);
	        trackInfoView =
	            inflater.inflate(com.welronor.com.R.layout.audio_track_info, null);
	        dialog =
	            new AlertDialog.Builder(this).setTitle(com.welronor.com.R.string.track_info_dialog_title)
	            .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                   showingTrackInfo = false;
	                }
	            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                 showingTrackInfo = false;
	                }
	            }).create();
	        break;
	    case 3:
	        ProgressDialog progressDialog = new ProgressDialog(this);
	        dialog = progressDialog;
	        progressDialog.setMessage(getString(com.welronor.com.R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	                if(trackInfoTask != null) {
	                    trackInfoTask.cancel(true);
	                    trackInfoTask = null;
	                    trackInfoItem = null;
	              		removeDialog(3);
	                }
	            }
	        });
	        break;
		default:
	        dialog = super.onCreateDialog(id);
	        break;
	  }
	
	return dialog;
}

/**
 * Checks the submenu entry that matches the current shuffle and repeat modes each time the menu is
 * shown.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	MenuItem shuffleModeMenuItem =
	    menu.findItem(com.welronor.com.R.id.shuffle_mode);
	
	if(shuffleModeMenuItem != null) {
	    SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
	    
	    if(shuffleModeMenu != null) {
	        Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        int menuId =
	            (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
	            com.welronor.com.R.id.shuffle_mode_off : com.welronor.com.R.id.shuffle_mode_on);

	        MenuItem item = shuffleModeMenu.findItem(menuId);

	        if(item != null) {
	            item.setChecked(true);
	        }
	    }
	}
	
	MenuItem repeatModeMenuItem =
	    menu.findItem(com.welronor.com.R.id.repeat_mode);
	
	if(repeatModeMenuItem != null) {
	    SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
	    
	    if(repeatModeMenu != null) {
	        
	        Playlist.RepeatMode repeatMode = getRepeatMode();
	        // repeat_mode_off stays checked for any mode not listed in the switch.
	        int menuId = com.welronor.com.R.id.repeat_mode_off;
	        
	        switch(repeatMode) {
	            case OFF:
	                menuId = com.welronor.com.R.id.repeat_mode_off;
	                break;
	            case ONE_TRACK:
	                menuId = com.welronor.com.R.id.repeat_mode_single;
	                break;
	            case ALL_TRACKS:
	                menuId = com.welronor.com.R.id.repeat_mode_all; 
	                break;
	            default:
	                break;
	        }
	
	        
	        MenuItem item = repeatModeMenu.findItem(menuId);
	        
	        if(item != null) {
	            item.setChecked(true);
	            
	        }
	    }
	}
	
	return super.onPrepareOptionsMenu(menu);
}

/**
 * Only PHONE_TYPE_NONE counts as no phone; a missing telephony service is treated as having one.
 */
private boolean hasPhone() {
	TelephonyManager tm =
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
       
	return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
}

/**
 * Before Android M, writing system settings needs no runtime grant, so the answer is true there.
 */
private boolean canWriteSettings() {
	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
	        Settings.System.canWrite(this) : true);
}

/**
 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
 * screen for this package with request code 50, which onActivityResult handles; the other button
 * or a cancel clears the pending request.
 */
private void requestWriteSettingsPermission(int requestCode, int trackNumber) {
	pendingRequestCode = requestCode;
	pendingTrackType = trackNumber;

	DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch(which) {
	            case DialogInterface.BUTTON_POSITIVE:
	                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                intent.setData(Uri.parse("package:com.welronor.com"));
	                startActivityForResult(intent, 50);
	                break;
	            default:
	                pendingRequestCode = -1;
	                pendingTrackType = -1;
	                break;
	        }
	    }
	};
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {
	        pendingRequestCode = -1;
	        pendingTrackType = -1;
	    }
	};

	showConfirmDialog(
	    getString(com.welronor.com.R.string.write_settings_permission_request), okListener, cancelListener);
}

private static boolean isStorageMounted() {
	return Environment.MEDIA_MOUNTED.equals(
	    Environment.getExternalStorageState());
}

/**
 * Used for both the write-settings and the storage permission prompts.
 */
private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener) {
	// The same listener handles both buttons
	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
	    .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
}

/**
 * When storage permission is missing, it either shows the rationale dialog first or asks the
 * system directly; the answer reaches onRequestPermissionsResult under the same request code, 1 to
 * 3. When permission is already granted, the sound is set at once and the pending request is
 * cleared.
 */
private void requestStoragePermission(int requestCode, int trackNumber) {
	pendingRequestCode = requestCode;
	pendingTrackType = trackNumber;
	
	if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
	   PackageManager.PERMISSION_GRANTED) {
	    if(ActivityCompat.shouldShowRequestPermissionRationale(this,
	       Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	   
	        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                switch(which) {
	                    case DialogInterface.BUTTON_POSITIVE:
	                        ActivityCompat.requestPermissions(Audio93752.this,
	                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
	                        break;
	                    default:
	             
	                        pendingRequestCode = -1;
	                        pendingTrackType = -1;
	                }
	            }
	        };
	        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
				pendingTrackType = -1;
			   }
		 };

		 showConfirmDialog(
		  getString(com.welronor.com.R.string.file_save_permission_request), okListener, cancelListener);
    } 
 	else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
        requestCode);
       }	
   } 
	else {
       switch(requestCode) {
          case 1:
                setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                break;
          case 2:
                setAsSound(trackNumber,
                    RingtoneManager.TYPE_NOTIFICATION);
                 break;
          case 3:
                setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
          break;
          default:
                break;
	      }
	  
	  pendingRequestCode = -1;
	  pendingTrackType = -1;
  }
}

/**
 * Only the three RingtoneManager types are accepted; any other value throws
 * IllegalArgumentException.
 */
private String getSoundTypeName(int type) {
	int resId;
	
	switch(type) {
	    case RingtoneManager.TYPE_RINGTONE:
	        resId = com.welronor.com.R.string.ringtone;
	        break;
	    case RingtoneManager.TYPE_NOTIFICATION:
	        resId = com.welronor.com.R.string.notification_sound;
	        break;
	    case RingtoneManager.TYPE_ALARM:
	        resId = com.welronor.com.R.string.alarm_sound;
	        break;
	    default:
	        throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	return getString(resId);
}

/**
 * SHUFFLE only retints with the primary colour and keeps the current icon; SEQUENTIAL and any
 * other mode restore the shuffle icon with the secondary colour.
 */
private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
	ImageButton shuffleButton = (ImageButton)findViewById(com.welronor.com.R.id.indicator_shuffle);
	
	if(shuffleButton != null) {
	    switch(shuffleMode) {
	        case SEQUENTIAL:
	            shuffleButton.setImageDrawable(getResources().getDrawable(com.welronor.com.R.drawable.ic_shuffle_black_24dp));
	            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        
	            break;
	        case SHUFFLE:
	                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	            break;
	        default:
	                shuffleButton.setImageDrawable(getResources().getDrawable(com.welronor.com.R.drawable.ic_shuffle_black_24dp));
	                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	            break;
	    }
	}
}

/**
 * Shuffles our playlist and the service's playlist. The service copy is reshuffled only when it
 * is another object than ours, so a shared instance is not shuffled twice. The mode is saved by
 * enum name.
 */
private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage) {
	// Reshuffling happens only when SHUFFLE is chosen; switching to SEQUENTIAL just changes the
	// mode field.
	if(playlist != null) {
	    playlist.shuffleMode = shuffleMode;
	    
	    if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	        playlist.shuffle();
	    }
	}
	
	Playlist servicePlaylist = (audioService != null ?
	    audioService.getPlaylist() : null);
	
	if(servicePlaylist != null) {
	    servicePlaylist.shuffleMode = shuffleMode;

     
	    if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	        boolean reshuffle = true;
	    
	    if(playlist != null) {
	            reshuffle = !servicePlaylist.equals(playlist);
	    }
	    
	     if(reshuffle) {
	            servicePlaylist.shuffle();
	        }
	    }
	}
	
	updateShuffleIndicator(shuffleMode);
	
	SharedPreferences prefs = getAudioPrefs();
	
	if(prefs != null) {  
		 SharedPreferences.Editor editor = prefs.edit();

	    if(editor != null) {
	        editor.putString("PLAYLIST_MODE", shuffleMode.name());
	        editor.commit();
	    }
	}
	
	if(showMessage != null && showMessage.length() > 0) {
	    showToast(showMessage);
	}
}

/**
 * A stored preference wins; the playlist, the service and finally SEQUENTIAL are used only when
 * the read returns null.
 */
private Playlist.ShuffleMode getShuffleMode() {
	Playlist.ShuffleMode shuffleMode = readShuffleMode();
	
	if(shuffleMode == null) {
	    if(playlist != null) {
	        shuffleMode = playlist.shuffleMode;
	    } else if(audioService != null) {
	        shuffleMode = audioService.getShuffleMode();
	    } else {
	        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	}
	
	return shuffleMode;
}

/**
 * False for a null URI and for the URL whose last metadata fetch failed.
 */
private boolean isNewHtml(String uri) {
	return (uri != null && !uri.equals(lastBadHtml));
}
/**
 * Looks up the seek bar on every call. When the service plays this playlist it enables seeking,
 * sets the maximum to the duration, shows position and total time and, while playing, schedules
 * progressUpdater after 1000 ms. Otherwise every control is reset to the no_track state.
 */
private void updateControls() {                        
	seekBar = (SeekBar)findViewById(com.welronor.com.R.id.seekbar);

	if(seekBar != null) {
	    if(audioService != null && isPlayingThisPlaylist()) {
	        seekBar.setEnabled(true);

	        if(audioService.isPrepared()) {
	            seekBar.setMax(audioService.getDuration());

	            // The title is replaced only when it is unset or still shows no_track, so a title
	            // already set, such as an error message, stays.
	            if(trackTitleView == null || statusText == null || statusText.equals(getString(com.welronor.com.R.string.no_track))) {
	                setTrackTitle(audioService.getNowPlayingText());
	      
	            }
	
	            int playPosition = audioService.getCurrentPosition();
	            String pos = "0:00";
	            // A position of -1 shows as 0 and "0:00".
	            if(playPosition != -1) {
	                seekBar.setProgress(playPosition);
	                pos = TimeFormatter.format(playPosition); 
	            } else {
	                seekBar.setProgress(0);
	            }
	            
	            setCurrentTime(pos);
	            
	            String duration = "0:00";
	            int totalDuration = audioService.getDuration();
	            if(totalDuration != -1) {
	                duration = TimeFormatter.format(totalDuration);
	            }                 
	            
	            setTotalTime(duration);
	
	            if(audioService.isPlaying()) {
	                seekBar.postDelayed(progressUpdater, 1000L);
	            }  
	        } else {
	            seekBar.setProgress(0);
	        }
	
	        // A new listener is installed on every call. Dragging moves playback only while this
	        // playlist is playing, but the time label follows the thumb in any case.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                if(fromUser && audioService != null) {
	                    if(isPlayingThisPlaylist()) {
	                        audioService.seekTo(progress);
	                   }
	
	                  setCurrentTime(TimeFormatter.format(progress));
	                }
	            }
	
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	
	            }
	
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {
	
	            }
	        });
	
	        updatePlayPauseButtons(audioService.isPlaying());
	    } else {
	        seekBar.setEnabled(false);
	        seekBar.setProgress(0);
	        updatePlayPauseButtons(false);
	        setCurrentTime("0:00");
	        setTotalTime("0:00");
	        setTrackTitle(getString(com.welronor.com.R.string.no_track));
	        stopBlinking();
	        
	        // The rows are redrawn so none of them still shows a playing state.
	        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
	        if(recyclerAdapter != null) {
	            recyclerAdapter.notifyDataSetChanged();
	        }
	    }
	}
}

/**
 * Parks the current playlist in the manager's static slot before asking the manager service to
 * write it to the JSON file.
 */
private void savePlaylistState() {
	Intent saveIntent = new Intent("com.welronor.com.Audio93752.PlaylistManager.action.SAVE", null, this, Audio93752_PlaylistManager.class);
	saveIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93752_playlist.json");
	Audio93752_PlaylistManager.setCurrentPlaylist(playlist);
	startService(saveIntent);
}

/**
 * OFF uses the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
 * primary colour, and ALL_TRACKS the plain icon in the primary colour.
 */
private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
	ImageView repeatButton = (ImageView)findViewById(com.welronor.com.R.id.indicator_repeat);

	if(repeatButton != null) {   
	    switch(repeatMode) {
	        case OFF:
	            repeatButton.setImageDrawable(getResources().getDrawable(com.welronor.com.R.drawable.ic_repeat_black_24dp));
	             repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	            break;
	        case ONE_TRACK:
	             repeatButton.setImageDrawable(getResources().getDrawable(com.welronor.com.R.drawable.ic_repeat_one_black_24dp));
	             repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	             break;
	        case ALL_TRACKS:
	              repeatButton.setImageDrawable(getResources().getDrawable(com.welronor.com.R.drawable.ic_repeat_black_24dp));
	              repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, com.welronor.com.R.attr.colorPrimary));
	              repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	              break;
	        default:
	              repeatButton.setImageDrawable(getResources().getDrawable(com.welronor.com.R.drawable.ic_repeat_black_24dp));
	              repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	              break;
	     }
	}
}

/**
 * Applies the mode to the service and to the playlist, updates the indicator and stores the mode
 * by name under "REPEAT_MODE"; a toast is shown only for a non-empty message.
 */
private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
	if(audioService != null) {
	    audioService.setRepeatMode(repeatMode);
	}
 
	if(playlist != null) {
	    playlist.repeatMode = repeatMode;
	}
	
	updateRepeatIndicator(repeatMode);
	
	SharedPreferences prefs = getAudioPrefs();
	
	if(prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	
	    if(editor != null) {
	        editor.putString("REPEAT_MODE", repeatMode.name());
	        editor.commit();
	    }
	}
	
	if(showMessage != null && showMessage.length() > 0) {
	    showToast(showMessage);
	}
}

/**
 * A stored preference wins; the playlist, the service and finally OFF are used only when the read
 * returns null.
 */
private Playlist.RepeatMode getRepeatMode() {
	Playlist.RepeatMode repeatMode = readRepeatPref();
	if(repeatMode == null) {
	    if(playlist != null) {
	        repeatMode = playlist.repeatMode;
	    } else if(audioService != null) {
	        repeatMode = audioService.getRepeatMode();
	    } else {
	        repeatMode = Playlist.RepeatMode.OFF;
	    }
	}

	return repeatMode;
}


/**
 * After stopping the blink the time label is made visible, since the last tick may have hidden it.
 */
private void stopBlinking() {
	if(blinker != null && currentTimeView != null) {
	    blinker.stop();
	    currentTimeView.setVisibility(View.VISIBLE);
	}
}

private void updatePlayPauseButtons(boolean isPlaying) {
	// The pause button shows only while this activity's playlist is the one playing; otherwise the
	// play button shows. Exactly one of the two is visible when both exist.
	boolean plays = isPlaying && isPlayingThisPlaylist();

	if(playButton == null) {
	    playButton = (ImageButton)findViewById(com.welronor.com.R.id.play);
	}

	if(playButton != null) {
	    if(plays) {
	        playButton.setVisibility(View.GONE);
	    } else {
	        playButton.setVisibility(View.VISIBLE);
	    }
	}

	if(pauseButton == null) {
	    pauseButton = (ImageButton)findViewById(com.welronor.com.R.id.pause);
	}

	if(pauseButton != null) {
	    if(plays) {
	         pauseButton.setVisibility(View.VISIBLE);
	    } else {
	        pauseButton.setVisibility(View.GONE);
	    }
	}
}

/**
 * The view is looked up once and then reused.
 */
private void setCurrentTime(String time) {
	if(currentTimeView == null) {
	    currentTimeView = (TextView)findViewById(com.welronor.com.R.id.time_current);
	}

	if(currentTimeView != null) {
	    currentTimeView.setText(time);
	}
}

private void setTotalTime(String time) {
	if(totalTimeView == null) {
	    totalTimeView = (TextView)findViewById(com.welronor.com.R.id.time_total);
	}
	
	if(totalTimeView != null) {
	    totalTimeView.setText(time);
	}
}
/**
 * The controls stub is inflated before any listener is attached, because the transport buttons
 * live in that layout. Saved state is restored next, then the launch intent is read, and finally
 * the playlist is loaded, built or left to a running manager job.
 */
@Override
@SuppressWarnings("deprecation")
public void onCreate(Bundle savedInstanceState) {     
	super.onCreate(savedInstanceState);
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	setActivityTitle(com.welronor.com.R.string.Audio93752_activity_title);
	ViewStub controlsStub = (ViewStub)findViewById(com.welronor.com.R.id.music_controls); 
	if(controlsStub != null) {
	    controlsStub.setLayoutResource(com.welronor.com.R.layout.music_controls);
	    // With NO_ID the inflated layout keeps the id its own root declares.
	    controlsStub.setInflatedId(View.NO_ID);
	    
	    View inflated = controlsStub.inflate();
	   
	    if(inflated == null) {
	        controlsStub.setVisibility(View.GONE);
	    }
	}
	
	//button listeners
	if(playButton == null) {
	    playButton = (ImageButton)findViewById(com.welronor.com.R.id.play);
	}

	if(playButton != null) {
	    playButton.setOnClickListener(this);
	}

	if(pauseButton == null) {
	    pauseButton = (ImageButton)findViewById(com.welronor.com.R.id.pause);
	}

	if(pauseButton != null) {
	    pauseButton.setOnClickListener(this);
	}

	ImageButton prev = (ImageButton)findViewById(com.welronor.com.R.id.prev);
	
	if(prev != null) {
	    prev.setOnClickListener(this);
	}

	ImageButton next = (ImageButton)findViewById(com.welronor.com.R.id.next);
	
	if(next != null) {
	    next.setOnClickListener(this);
	}
	

	ImageButton shuffle = (ImageButton)findViewById(com.welronor.com.R.id.indicator_shuffle);
	
	if(shuffle != null) {
	    shuffle.setOnClickListener(this);
	}

	ImageButton repeat = (ImageButton)findViewById(com.welronor.com.R.id.indicator_repeat);
	
	if(repeat != null) {
	    repeat.setOnClickListener(this);
	}
	
	recyclerView = (RecyclerView)findViewById(com.welronor.com.R.id.recycler);
	// The list is created here, before updateTrackList or the service connection can try to use
	// it.
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	if(fallbackId == -1) {
	    fallbackId = ResourceHelper.getThemeId(this);
	}
	
	boolean showingInfo = false;
	
	if (savedInstanceState != null) {
	    showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    showingTrackInfo = showingInfo;
	    // Only lookups with the recorded URL are skipped, so this keeps the skip alive across
	    // recreation.
	    lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    trackInfoItem =
	        (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	    
	    // A lookup that was still running counts as showing info, so the playlist load below will
	    // not accept a cached file.
	    if (trackInfoItem != null) {
	        showingInfo = true;
      	 }
	    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    trackInfoShoutcast = savedInstanceState.getString(
	        "TrackInfoShoutcast");
	    trackInfoDescription = savedInstanceState.getString(
	        "TrackInfoDescription");
	    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    // The restored title is written to the view at once, before the service connects.
	    statusText = savedInstanceState.getString("StatusText");
	    
	    if (statusText != null) {
	        setTrackTitle(statusText);
	    }
	    startProgressWhenReady = savedInstanceState.getBoolean(
	        "StartProgressWhenActionReady");
	    needRefreshAction =
	        savedInstanceState.getBoolean("NeedRefreshAction");
	    playlistExpandable =
	       savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
	
	Intent intent = getIntent();
	
	// The auto-play extra is read only on a fresh start, not when the activity is recreated.
	if(intent != null && savedInstanceState == null) {
	    autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
	    intent.getBooleanExtra("fromNotification", false);
	}
	
	autoPlayFirst = false;
	
	
	// When the manager service is idle, an expandable playlist is loaded from its saved file and
	// anything else is built at once from the resource arrays.
	if(!Audio93752_PlaylistManager.isLoadingOrExpanding(this)) {
	    playlistExpandable =
	        Playlist.isExpandable(this, com.welronor.com.R.array.Audio93752_track_types, 
	            com.welronor.com.R.array.Audio93752_track_files);
	
	    if(playlistExpandable) {
	        needRefreshAction = true;
	        // 86400000 ms is 24 hours; 0 is passed instead when a track info dialog was open or
	        // loading.
	        long maxAge = (!showingTrackInfo && !showingInfo ? 86400000L : 0L);
	        loadPlaylist(maxAge);
	    } else {
	        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	        expander.path = "Audio93752/playlist_4";
	        expander =
	            expander.fromResources(this, com.welronor.com.R.array.Audio93752_track_files,
	            com.welronor.com.R.array.Audio93752_track_titles,
	            com.welronor.com.R.array.Audio93752_track_descriptions,
	            com.welronor.com.R.array.Audio93752_track_types);

	
	        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	        expander.shuffleMode = getShuffleMode();
	        expander.repeatMode = getRepeatMode();
	        expander.activityClassName = this.getClass().getName();
	        playlist = expander.build();
	
	        updateTrackList();
	    }
	} else {
	    // While the manager is busy, only a fresh start recomputes whether the list is expandable;
	    // a recreated activity keeps its saved flags.
	    if(savedInstanceState == null) {
	        playlistExpandable =
	        Playlist.isExpandable(this, com.welronor.com.R.array.Audio93752_track_types,
	                com.welronor.com.R.array.Audio93752_track_files);
	        needRefreshAction = playlistExpandable;
	    }
	
	    // A running expansion keeps the refresh spinner going.
	    if(Audio93752_PlaylistManager.isExpanding(this)) {
	        startRefreshAnimation();
	    }
	}
	// Volume keys on this screen change the music stream.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	LinearLayout contentAdLayout =
	    (LinearLayout)findViewById(com.welronor.com.R.id.contentAdLayout);
	AdManager.loadContentAd(this, contentAdLayout);
	WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	Display display = windowManager.getDefaultDisplay();    
	
	if(display != null) {
	    displayRotation = display.getRotation();
	}  
	// -1 makes applyColorTheme take its colours from the toolbar theme.
	applyColorTheme(-1);

}

@Override
protected void onUserLeaveHint() {

}

/**
 * Re-syncs an expandable playlist by the manager's stored status: EXPANDED expands again, and
 * SAVED reloads the file when it is under 24 hours old.
 */
@Override
protected void onRestart() {
	super.onRestart();

	if(playlistExpandable) {
	    AdManager.reset();

	    PlaylistStatus status = Audio93752_PlaylistManager.readStatus(this);
	
	    if(status == PlaylistStatus.EXPANDED) {
	        expandPlaylist();
	    } else if(status == PlaylistStatus.SAVED) {
	        loadPlaylist(86400000L);
	    }
	}
}

/**
 * Binds the player service unless a bind is done or pending, binds the cache service, registers
 * three local receivers and refreshes the controls. The null checks keep each receiver registered
 * once across repeated starts; onStop undoes all of it.
 */
@Override
public void onStart() {       
    super.onStart();  
	playerType = PodcastPreferences.getPlayerType(this);
    
// Bind to AudioService
    if(!serviceBound && !serviceBindRequested) {
	    serviceBindRequested = true;
	    // The bind intent carries the START action and player type 0.
	    Intent intent = new Intent("com.welronor.com.audio.action.START", null, this, AudioService.class);
	    intent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
	    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound too: cancelling a download and resetting a track's position need
    // it.
    if(!cacheBound) {
	    // bindService's return value is kept, so a failed bind is tried again on the next onStart.
	    cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    
    if(asr == null) {
	    IntentFilter filter = new IntentFilter("com.welronor.com.broadcast.STATE_CHANGED");
	    filter.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    filter.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
	    filter.addAction("com.welronor.com.broadcast.TRACK_CHANGED");
	    filter.addAction("com.welronor.com.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    asr = new AudioServiceReceiver();
	    if (asr != null) {
	    // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
	    localBroadcastManager.registerReceiver(asr, filter);
	    }
 }
    if(rsr == null) {
	    IntentFilter filter =
	        new IntentFilter("com.welronor.com.SetRingtoneService.RINGTONE_SET");
	    filter.addAction("com.welronor.com.SetRingtoneService.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    rsr = new SetRingtoneReceiver();
	    if (rsr != null) {
	    localBroadcastManager.registerReceiver(rsr, filter);
	  }
 }
    if(pmr == null) {
	    IntentFilter filter =
	        new IntentFilter("com.welronor.com.Audio93752.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    filter.addAction("com.welronor.com.Audio93752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    filter.addAction("com.welronor.com.Audio93752.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    filter.addAction("com.welronor.com.Audio93752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    filter.addAction("com.welronor.com.Audio93752.PlaylistManager.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    pmr = new PlaylistManagerReceiver();
        if (pmr!= null) {
        localBroadcastManager.registerReceiver(pmr, filter);
	    }
    }
    
    // Run here as well as on connect, so the controls show the idle state until the service is
    // bound.
    updateControls();
    
 }

/**
 * Saves an expandable playlist unless the manager is already saving or expanding. It then cancels
 * the cache sync, unbinds both services, unregisters the receivers and drops the cached title and
 * seek bar views, so they are looked up again after the next start.
 */
@Override
public void onStop() {
   super.onStop();

   if(playlistExpandable && !Audio93752_PlaylistManager.isSavingOrExpanding(this)) {
	    savePlaylistState();
  }

   if(cacheSyncTask != null) {
     	cacheSyncTask.cancel(true);
	    cacheSyncTask = null;
	}

    // The pending-bind flag is also checked, so a bind still in progress is undone.
    if(serviceBound || serviceBindRequested) {
       unbindService(playerConnection);
	   serviceBound = false;
	   serviceBindRequested = false;
   }

   if(cacheBound) {
	   unbindService(cacheConnection);
	   cacheBound = false;
   }
   
   if(asr != null) {
	    localBroadcastManager.unregisterReceiver(asr);
	    asr = null;
   }
   
   if(rsr != null) {
	    localBroadcastManager.unregisterReceiver(rsr);
	    rsr = null;
	}
   
   
   if(pmr != null) {
	    localBroadcastManager.unregisterReceiver(pmr);
	    pmr = null;
   }
    
    // With the title view dropped, the next updateControls treats the title as unset and rewrites
    // it.
    trackTitleView = null;
	seekBar = null;

	stopRefreshAnimation();
}

@Override
public void onDestroy() {
	// A running track info lookup is cancelled so it cannot post dialogs to a destroyed activity.
	if(trackInfoTask != null) {
	    trackInfoTask.cancel(true);
	    trackInfoTask = null;
	}
	
	trackInfoItem = null;
	audioService = null;
	blinker.stop();
	super.onDestroy();
}


/**
 * The share item is kept as an always-shown action only when shareActionEnabled is set; otherwise
 * it is removed. The refresh item is kept only when needRefreshAction is set, and a spinner
 * requested earlier starts now that the item exists.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {

	MenuInflater inflater = getMenuInflater();
	
	inflater.inflate(com.welronor.com.R.menu.audio_list_options_menu, menu);
	
	   if(shareActionEnabled) {
        MenuItem shareItem = menu.findItem(com.welronor.com.R.id.share);
		
		if (shareItem != null) {			
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);      
	
		if(shareItem != null) {
		        
		 shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		 shareItem.setIcon(com.welronor.com.R.drawable.ic_share_black_24dp);
			 }
		    }
        }
     else {
	    menu.removeItem(com.welronor.com.R.id.share);    									
	}  
	if(needRefreshAction) {
        refreshMenuItem = menu.findItem(com.welronor.com.R.id.refresh);

	    if(startProgressWhenReady) {
	        startRefreshAnimation();
	    }
	} else {
	    refreshMenuItem = null;
	    menu.removeItem(com.welronor.com.R.id.refresh);
	}

	// The inflated menu is passed on to the base class.
	return (super.createOptionsMenu(inflater, menu)); 
}



/**
 * Play sends the service this playlist and its current index, or 0 without a playlist. Prev and
 * next go to the service only while it plays this playlist; otherwise they only move the local
 * index and redraw the list.
 */
@Override
public void onClick(View view) {
	if(view == null) {
	    return;
	}

	int id = view.getId();

	if(id == com.welronor.com.R.id.play) {
	    if(audioService != null) {
	        audioService.setPlaylist(playlist);
	        audioService.startPosition = 0;
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.welronor.com.extra.TRACK_INDEX",
	            (playlist != null ? playlist.getCurrentIndex() : 0));
	        intent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
	        startService(intent);
	
	        getEventName();
	        getString(com.welronor.com.R.string.Audio93752_activity_title);
	    }
	} else if(id == com.welronor.com.R.id.pause) {
	    if(audioService != null) {
	        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	        startService(intent);
	    }
	} else if(id == com.welronor.com.R.id.stop) {
	    if(audioService != null) {
	        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        startService(intent);
	    }
	} else if(id == com.welronor.com.R.id.prev) {
	    if(isPlayingThisPlaylist()) {
	        Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
	        startService(intent);
	    } else {
	        if(playlist != null) {
	            playlist.previous();
	            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
	
	            if(recyclerAdapter != null) {
	                recyclerAdapter.notifyDataSetChanged();
	            }
	        } else {
	            Toast.makeText(this,
	                com.welronor.com.R.string.error_no_playlist,
	                Toast.LENGTH_LONG).show();
	        }
	    }
	} else if(id == com.welronor.com.R.id.next) {
	    if(isPlayingThisPlaylist()) { 
	        Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
	        startService(intent);
	    } else {
	        if(playlist != null) {
	            playlist.next(Playlist.AdvanceReason.MANUAL);
	            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
	
	            if(recyclerAdapter != null) {
	                recyclerAdapter.notifyDataSetChanged();
	            }
	        } else {
	            Toast.makeText(this,
	                com.welronor.com.R.string.error_no_playlist,
	                Toast.LENGTH_LONG).show();
	        }
	    }
	} else if(id == com.welronor.com.R.id.indicator_shuffle) {
	    // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
	    Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    String message = null;
	
	    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	        message =
	            getString(com.welronor.com.R.string.audio_shuffle_is_on);
	    } else {
	        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        message =
	            getString(com.welronor.com.R.string.audio_shuffle_is_off);
	    }
	
	    setShuffleMode(shuffleMode, message);
	} else if(id == com.welronor.com.R.id.indicator_repeat) {
	    Playlist.RepeatMode repeatMode = getRepeatMode();
	
	    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	    switch(repeatMode) {
	        case ALL_TRACKS:
	            repeatMode = Playlist.RepeatMode.OFF;
	            setRepeatMode(repeatMode, getString(com.welronor.com.R.string.repeat_is_off));
	            break;
	        case OFF:
	            repeatMode = Playlist.RepeatMode.ONE_TRACK;
	            setRepeatMode(repeatMode, getString(com.welronor.com.R.string.repeating_current_song));
	            break;
	        case ONE_TRACK:
	            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
	            setRepeatMode(repeatMode, getString(com.welronor.com.R.string.repeating_all_songs));
	            break;
	        default:
	            break;
	    }
	}
}

/**
 * Refresh, stop, go-to-track and share are consumed here. The shuffle items and the repeat items
 * without a playlist return not consumed, so the base class handler also runs for them.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean consumed = true;

	switch(item.getItemId()) {
		
	    case com.welronor.com.R.id.refresh:
	        // The scroll position is saved first so the rebuilt list can return to the same row.
	        saveListState();
	        expandPlaylist();
	
	        getEventName();
	        getString(com.welronor.com.R.string.Audio93752_activity_title);
	        break;
	    case com.welronor.com.R.id.stop:
	        if(audioService != null) {
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
	        }
	        break;
	    case com.welronor.com.R.id.goto_current_track:
	        Toast.makeText(this, com.welronor.com.R.string.no_current_track, Toast.LENGTH_LONG).show();
	        break;
	    case com.welronor.com.R.id.shuffle_mode_off:
	        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        consumed = false;
	        break;
	    case com.welronor.com.R.id.shuffle_mode_on:
	        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        consumed = false;
	        break;
	    case com.welronor.com.R.id.repeat_mode_off:
	        if(playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.OFF, null);
	        } else {
	            consumed = false;
	        }
	        break;
	    case com.welronor.com.R.id.repeat_mode_single:
	        if(playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        } else {
	            consumed = false;
	        }
	        break;
	    case com.welronor.com.R.id.repeat_mode_all:
	        if(playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        } else {
	            consumed = false;
	        }
	        break;
	    case com.welronor.com.R.id.share: {

		String nowPlayingText = "";
		
			// Prefers the service's now-playing text while a track is prepared, adding the URI for
			// remote tracks; otherwise it builds the text from the playlist's current entry. If
			// both leave it empty, the text names the app.
			if (audioService != null && audioService.isPrepared()) 
			{  
				String trackTitle = audioService.getNowPlayingText();
				
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.welronor.com.R.string.no_track))) 
				{
					nowPlayingText = getString(com.welronor.com.R.string.listening_to, trackTitle);
				}
                
				AudioItem playingTrack = audioService.getCurrentItem();
				
				if (playingTrack != null && playingTrack.isRemote()) 
				{
					if (nowPlayingText.length() > 0) 
					{
					    nowPlayingText += " ";
					}
					
					nowPlayingText += playingTrack.uri;
				}
			} 
				else if (playlist != null && playlist.getCurrentIndex() != -1) 
				{
					AudioItem trackItem = playlist.getCurrentItem();
					nowPlayingText = getNowPlayingText(trackItem);
				}
			
		 	if(nowPlayingText.length() == 0) {
	          nowPlayingText =
	          getString(com.welronor.com.R.string.listening_to, ResourceHelper.getAppName(this, fallbackId));
	     }
			
			Intent intent = new Intent(Intent.ACTION_SEND);
   			intent.setType("text/plain");
   			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);			
		    
		    startActivity(intent);
	        break;
	    }
	    default:
	        consumed = false;
	        break;
	}

	return (consumed ? true : super.onOptionsItemSelected(item));
}

/**
 * The item id carries the track position set by onCreateItemContextMenu, and -1 means the item is
 * not a track entry. Groups 1-3 first make sure system settings may be written, then ask for
 * storage permission.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
	// The groups handled are 6 info, 1 to 3 sound setting, 4 share, 11 download and play, 12 queue
	// download, 13 cancel download, 19 delete cached copy, 14 and 15 play, 16 pause, 17 stop and
	// 18 rewind. Any other group goes to the base class.
	int trackNumber = item.getItemId();

	if(trackNumber == -1) {
	    return (super.onContextItemSelected(item));
	}
	
	int groupId = item.getGroupId();
	
	switch(groupId) {
		case 6:
	        if(playlist != null) {
	            // Showing dialog 3 starts the lookup for the item stored just before it.
	            AudioItem track = playlist.getItem(trackNumber);

	            if(track != null) {
	                trackInfoItem = track; 
	                showDialog(3);
	            }
	        }
	        break;
		    case 1:
	        if(ringtoneMenuEnabled) {
	            // The write-settings permission is checked first; the storage permission request
	            // follows, either now or after the settings screen returns.
	            if(canWriteSettings()) {
	                requestStoragePermission(1, trackNumber);
	            } else {
	                requestWriteSettingsPermission(1, trackNumber);
	            }
	        }
	        
	        break;
	    
	    case 2:
	        if(notificationMenuEnabled) {
	            if(canWriteSettings()) {
	                requestStoragePermission(2, trackNumber);
	            } else {
	                requestWriteSettingsPermission(2, trackNumber);
	            }
	        }
	        
	        break;
    
	    case 3:
	        if(alarmMenuEnabled) {
	            if(canWriteSettings()) {
	                requestStoragePermission(3, trackNumber);
	            } else {
	                requestWriteSettingsPermission(3, trackNumber);
	            }
	        }
	        
	        break;
        
	    case 4:
	        if(shareMenuEnabled) {
	    
	                 Intent intent = null;
                 if(playlist != null) {
	                AudioItem trackItem = playlist.getItem(trackNumber);
	
	                if(trackItem != null) {
	                    String nowPlayingText = getNowPlayingText(trackItem);
	                    
	                    if(nowPlayingText.length() == 0) {
	                        nowPlayingText = getString(com.welronor.com.R.string.listening_to, ResourceHelper.getAppName(this, fallbackId));
	                    }

	                    // The share text is sent as a plain-text ACTION_SEND intent.
	                    intent = new Intent(Intent.ACTION_SEND); 
                        intent.setType("text/plain");
	                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText); 
	
	
	                    } else {
	                    Toast.makeText(this,
	                        com.welronor.com.R.string.error_could_not_get_selected_item,
	                        Toast.LENGTH_LONG).show();
	                }
	            } else {
	                Toast.makeText(this,
	                    com.welronor.com.R.string.error_no_playlist,
	                    Toast.LENGTH_LONG).show();
	            }
	
	            if(intent != null) {
	                startActivity(intent);
	            }
	        }
	        break;
	    case 11:
	        if(playlist != null) {
	            AudioItem trackItem = playlist.getItem(trackNumber);

	            if(trackItem != null && trackItem.isDownloadable() &&
	               !trackItem.type.isLiveStream()) {

	                // Each PendingIntent gets its own request code from IdGenerator, so one
	                // download's play callback does not replace another's.
	                int callbackId = IdGenerator.next();
	                Playlist currentPlaylist = this.playlist;
	                String itemTitle = trackItem.title;
	                Intent playIntent =
	                    new Intent("com.welronor.com.audio.action.PLAY", null, this, AudioService.class);
	                playIntent.putExtra("com.welronor.com.extra.TRACK_INDEX",
	                    trackNumber);
	                playIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);

	                if(currentPlaylist != null) {
	                    String playlistId = currentPlaylist.id;
	                    playIntent.putExtra("com.welronor.com.extra.PLAYLIST_ID",
	                        playlistId);
	                }

	                playIntent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX",
	                    Audio93752_PlaylistManager.getActionPrefix());

	                if(itemTitle != null && !itemTitle.isEmpty()) {
	                    playIntent.putExtra("com.welronor.com.extra.TITLE",
	                        itemTitle);
	                }
	
	                // The service gets a way to reload this playlist from its saved file through
	                // the wrapped load intent.
	                Intent loadIntent =
	                    Audio93752_PlaylistManager.createLoadIntent(this,
	                    "Audio93752_playlist.json");
	                playIntent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
	                    PendingIntent.getService(this, IdGenerator.next(),
	                        loadIntent, 0));
	
	                PendingIntent pendingIntent =
	                    PendingIntent.getService(this, callbackId, playIntent, 0);
	
	                if(pendingIntent != null) {
	                    // Without a bound cache service, the same download is requested by intent,
	                    // with autoplay set and the play callback attached.
	                    if(cacheService != null) {
	                        cacheService.download(
	                            trackItem.uri, false, true, pendingIntent);
	                    } else {
	                        Intent serviceIntent =
	                            new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null,
	                            this.getApplicationContext(), AudioCacheService.class);
	                        serviceIntent.putExtra("com.welronor.com.extra.FROM_URI",
	                            trackItem.uri);
	                        serviceIntent.putExtra("com.welronor.com.extra.AUTOPLAY",
	                            true);
	                        serviceIntent.putExtra(
	                            "com.welronor.com.extra.AUTOPLAY_INTENT", pendingIntent);
	                        startService(serviceIntent);
	                    }

	                    getEventName();
	                    getString(com.welronor.com.R.string.Audio93752_activity_title);
	                } else {
	                    Toast.makeText(this,
	                       com.welronor.com.R.string.error_unable_to_start_audio_service,
	                        Toast.LENGTH_LONG).show();
	                }
	            }
	        }
	
	        break;
    	case 12:
	        if(playlist != null) {
	            AudioItem trackItem = playlist.getItem(trackNumber);

	            // Only downloadable tracks that are not live streams can be queued.
	            if(trackItem != null && trackItem.isDownloadable() &&
	               !trackItem.type.isLiveStream()) {

	                if(cacheService != null) {
	                    cacheService.queueDownload(trackItem.uri);
	                } else {
	                    Intent downloadIntent =
	                    new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null,
	                            this.getApplicationContext(), AudioCacheService.class);

	                    downloadIntent.putExtra("com.welronor.com.extra.FROM_URI",
	                        trackItem.uri);
	                    downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY", false);
	                    startService(downloadIntent);
	                }
	            }
	        }
    
	        break;
	    case 13:
	        // Cancelling needs the bound cache service; without it nothing is sent.
	        if(playlist != null && cacheService != null) {
	            AudioItem trackItem = playlist.getItem(trackNumber);

	            if(trackItem != null) {
	                cacheService.cancelDownload(trackItem.uri);
	             }
	        }
        
	        break;
	    case 19:
	        if(playlist != null) {
	            AudioItem trackItem = playlist.getItem(trackNumber);

	            if(trackItem != null) {
	                if(cacheService != null) {
	                        cacheService.deleteItem(trackItem.uri);
	                } else {
	                    Intent deleteIntent =
	                    new Intent("com.welronor.com.AudioCache.action.DELETE", null,
	                        this.getApplicationContext(), AudioCacheService.class);
	                    deleteIntent.putExtra("com.welronor.com.extra.FROM_URI",
	                        trackItem.uri);
	                    startService(deleteIntent);
	                 }
	            }
	        }
	        
	       break;
    	
	    case 14:
	        playTrack(trackNumber);
	        getEventName();
	        getString(com.welronor.com.R.string.Audio93752_activity_title);
	      
	        break;
    	case 15:
          
	        playTrack(trackNumber);
	        getEventName();
	        getString(com.welronor.com.R.string.Audio93752_activity_title);
      
	        break;
    case 16:
        if(audioService != null && playlist != null) {
	            // Acts only when the service plays this playlist and the chosen row is its current
	            // track.
	            boolean restart = (playlist.isSameAs(audioService.getPlaylist()) &&
	                playlist.isCurrentIndex(trackNumber));

	            if(restart) {
	                audioService.startPosition = 0;
	                audioService.setAutoStart(false);
	                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(serviceIntent);
	            }
	        }
	        
    		break;
    case 17:
	        if(audioService != null && playlist != null) {
	            boolean restart = (playlist.isSameAs(audioService.getPlaylist()) &&
	                playlist.isCurrentIndex(trackNumber));

	            if(restart) {
	                audioService.startPosition = 0;
	                audioService.setAutoStart(false);
	                
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
	        }
	    
	        break;
    case 18:
        if(audioService != null && playlist != null) {
	            boolean downloaded = false;
	            boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
	                playlist.isCurrentIndex(trackNumber));

	            // For the current track, playback is moved to 0 as well; in every case the cache
	            // record's size is set to 0 when the cache service is bound, and the list is
	            // redrawn if anything changed.
	            if(isCurrent) {
	                audioService.startPosition = 0;
	                audioService.setAutoStart(false);
	                audioService.seekTo(0);

	                if(cacheService != null) {
	                    cacheService.setItemSize(playlist.getItemUri(trackNumber), 0);
	                }

	                downloaded = true;
	            } else {
	                if(cacheService != null) {
	                    cacheService.setItemSize(playlist.getItemUri(trackNumber), 0);
	                    downloaded = true;
	                }
	            }

	            if(downloaded) {
	                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

	                if(recyclerAdapter != null) {
	                    recyclerAdapter.notifyDataSetChanged();
	                }
	            }
	        }
        
        break;
    default:
	        return (super.onContextItemSelected(item));
	}

	return true;
}

public class SetRingtoneReceiver extends BroadcastReceiver {

	public SetRingtoneReceiver() {
	    super();
	}

    @Override
    public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    if(!"com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        "com.welronor.com.SetRingtoneService.ERROR".equals(action);
	    }
	}
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {

	public AudioCacheServiceReceiver() {
	    super();
	}

    @Override
    public void onReceive(Context context, Intent intent) {
	}
}

/**
 * Receives the playlist manager's replies. LOADED and EXPANDED install the new playlist with the
 * stored modes and hand it to the service, NOT_LOADED starts an expansion, and ERROR_EXPANDING
 * stops the refresh spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {

	public PlaylistManagerReceiver() {
	    super();
	}

    @Override
    public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    if("com.welronor.com.Audio93752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        // Computed before playlist is replaced: the service should take the new list when it
	        // has none or is playing the old one.
	        boolean plays = false;

	        if(audioService != null) {
	            Playlist servicePlaylist =
	                audioService.getPlaylist();
	            plays =
	            (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
	        }

	        Playlist.RepeatMode repeatMode = getRepeatMode();
	        Playlist.ShuffleMode shuffleMode =
	            getShuffleMode();
	        Playlist newPlaylist = Audio93752_PlaylistManager.getCurrentPlaylist();

	        if(newPlaylist != null) {
	            playlist = newPlaylist;
	            playlist.repeatMode = repeatMode;
	            playlist.shuffleMode = shuffleMode;
	            // mergePlaylist runs before updateTrackList, so pending auto-play sees the service
	            // already holding the new list.
	            mergePlaylist(playlist);
	            updateTrackList();
	            updateShuffleIndicator(getShuffleMode());
	            updateRepeatIndicator(getRepeatMode());
	            // A freshly loaded list is written back, so its saved file is renewed.
	            savePlaylistState();
	
	            if(plays) {
	                // plays can only be true when audioService was non-null above.
	                audioService.setPlaylist(playlist);
	                audioService.startPosition = 0;
	            }

	            updateControls();
	           
	            if(audioService != null && isPlayingThisPlaylist()) {
	                AudioService.PlayerState playerState = audioService.getState();
	             
	                if(playerState == AudioService.PlayerState.Paused) {
	                    if(blinker != null) {
	                        blinker.start();
	                   }
               	     }
                }
	        }
	    } else if("com.welronor.com.Audio93752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        // When the saved list cannot be used, the playlist is rebuilt through expansion.
	        expandPlaylist();
	    } else if("com.welronor.com.Audio93752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        boolean plays = false;

	        if(audioService != null) {
	            Playlist servicePlaylist =
	            audioService.getPlaylist();
	            plays =
	            (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
	        }

	        Playlist.RepeatMode repeatMode = getRepeatMode();
	        Playlist.ShuffleMode shuffleMode =
	            getShuffleMode();
	        Playlist newPlaylist = Audio93752_PlaylistManager.getCurrentPlaylist();

	        if(newPlaylist != null) {
	            playlist = newPlaylist;
	            playlist.repeatMode = repeatMode;
	            playlist.shuffleMode = shuffleMode;
	            mergePlaylist(playlist);
	            updateTrackList();
	            updateShuffleIndicator(getShuffleMode());
	            updateRepeatIndicator(getRepeatMode());

	            if(plays) {
	                audioService.setPlaylist(playlist);
	                audioService.startPosition = 0;
	            }
	        }

	        // The spinner stops even when the manager had no playlist to hand over.
	        stopRefreshAnimation();
	    } else if("com.welronor.com.Audio93752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    } else if("com.welronor.com.Audio93752.PlaylistManager.broadcast.ERROR".equals(action)) {
	        String statusStr = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");

	        if(statusStr != null) {
	            // The STATUS extra must be exactly the name of a PlaylistStatus constant.
	            PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

	            switch(status) {
	                case ERROR_EXPANDING:
	                    stopRefreshAnimation();
	                    break;
	                default:
	                    break;
	            }
	        }
	    }
	}
}

 // Hands the new playlist to the service, keeping the service's current track when it is still present
 private void mergePlaylist(Playlist newPlaylist) {
	// Without the service or a new list nothing happens.
	if(audioService != null && newPlaylist != null) {
	    Playlist servicePlaylist = audioService.getPlaylist();

	    if(servicePlaylist != null) {
	        Playlist.prepare();

	        // When the service holds another object than this activity's playlist, that list must
	        // have the same content, or the service is left untouched and the method returns
	        // early.
	        if(!servicePlaylist.equals(this.playlist)) {
	            if(!servicePlaylist.isSameAs(newPlaylist)) {
	                return;
	            }

	            int trackIndex = servicePlaylist.getCurrentIndex();

	            // The service's own index is kept while it still points at the item being played;
	            // otherwise the item is searched in the new list, first as an item, then by URI.
	            // For example, if the playing track moved from row 3 to row 5, indexOf finds 5.
	            if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
	               audioService.getCurrentItem())) {
	                AudioItem currentItem = audioService.getCurrentItem();

	                if(currentItem != null) {
	                    trackIndex = newPlaylist.indexOf(currentItem);

	                    if(trackIndex == -1) {
	                        trackIndex = newPlaylist.indexOfUri(currentItem.uri);
	                    }
	                } else {
	                    trackIndex = -1;
	                }
	            }

	            if(newPlaylist.isValidIndex(trackIndex)) {
	                newPlaylist.setCurrentIndex(trackIndex);
	            }
	        }

	        // The new list takes over the service's current player state.
	        newPlaylist.playerState =
	        audioService.getState();
	    }

	    audioService.setPlaylist(newPlaylist);
	    audioService.startPosition = 0;
	}
}

  /**
   * pendingTrackType holds the track position saved by requestStoragePermission. The pending
   * request is cleared whether or not permission was granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,  
String permissions[], int[] results) {
   switch(requestCode) {
    case 1:
        if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
		}
	    break;
	case 2:
	    if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
		    setAsSound(pendingTrackType,
			RingtoneManager.TYPE_NOTIFICATION);
	     }
	    break;
	case 3:
	    if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
	        setAsSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
        }
	    break;
	default:
	    super.onRequestPermissionsResult(requestCode, permissions, results);
	    break;	
	}
  
   pendingRequestCode = -1;
   pendingTrackType = -1;  
  }

@Override
public void onActivityResult(int requestCode, int resultCode, 
Intent intent) {
	// 50 is the request code used for the write-settings screen; if the grant now holds, the flow
	// continues to the storage permission step.
	if(requestCode == 50) {
	    if(canWriteSettings()) {
	        if(pendingRequestCode != -1 && pendingTrackType != -1) {
	            requestStoragePermission(pendingRequestCode, pendingTrackType);
	        }
	    } else {
	        pendingRequestCode = -1;
	        pendingTrackType = -1;
	    }
	}

	super.onActivityResult(requestCode, resultCode, intent);
}

/**
 * Reusing one Toast means a quick second message replaces the first instead of queuing after it.
 */
private void showToast(String message) {
	if(message != null && message.length() > 0) {
	    if(toast == null) {
	        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    }

	    if(toast != null) {
	        toast.setText(message);
	        toast.show();
	    }
	}
}

/**
 * True only when both exist and the service's playlist matches this one by isSameAs.
 */
private boolean isPlayingThisPlaylist() {
	return (audioService != null && playlist != null &&
	        playlist.isSameAs(audioService.getPlaylist()));
}

/**
 * Every key written here is read back under the same name in onCreate.
 */
@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
   super.onSaveInstanceState(savedInstanceState);
   
   if(trackInfoItem != null) {
	    savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
   }
	
	savedInstanceState.putString("LastBad7Html", lastBadHtml);
	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	
	if(showingTrackInfo && trackInfoView != null) {
	    View scrollView = trackInfoView.findViewById(com.welronor.com.R.id.scrollview);

	    if(scrollView != null) {
	        // The scroll offset is read from the open info dialog so it can be restored after
	        // recreation.
	        trackInfoScrollY = scrollView.getScrollY();
	        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    }
	}
	
	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	savedInstanceState.putString("TrackInfoDescription",
	    trackInfoDescription);
	savedInstanceState.putBoolean("StartProgressWhenActionReady",
	    startProgressWhenReady);
	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	savedInstanceState.putBoolean("PlaylistIsExpandable",
	    playlistExpandable);
	savedInstanceState.putString("StatusText", statusText);
}


@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
   super.onRestoreInstanceState(savedInstanceState);
}

@Override
public void onResume() {
   super.onResume();
}

@Override
public Object onRetainCustomNonConfigurationInstance() {

    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
}

/**
 * A titleColor of -1 leaves the controls background as it is; the toolbar colour is always passed
 * on to applyColorTheme.
 */
@Override
protected final void applyThemeColors(int titleColor, int toolbarColor) {
	if(titleColor != -1) {
	    controlsBackgroundColor = titleColor;
	    LinearLayout layout =
	        (LinearLayout)findViewById(com.welronor.com.R.id.music_controls);
	
	    if(layout != null) {
	        layout.setBackgroundColor(controlsBackgroundColor);
	    }
	}
	
	applyColorTheme(toolbarColor);
}

/**
 * Each tick hides or shows the current time label in turn, making it blink while playback is
 * paused.
 */
private BlinkTimer blinker = new BlinkTimer(new Runnable() {
	
	@Override
	public final void run() {
		if (currentTimeView != null) {
		    currentTimeView.setVisibility(timeVisible ? View.VISIBLE :
		        View.INVISIBLE);
		    timeVisible = !timeVisible;
		}
}
});

/**
 * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
 * while the service is playing. Once playback stops, it stops rescheduling.
 */
private Runnable progressUpdater = new Runnable() {
	@Override
	public final void run() {
	    if(audioService != null) {
	        if(seekBar != null) {
	            int playPosition =
	               audioService.getCurrentPosition();

	            if(playPosition != -1) {
	                String pos = TimeFormatter.format(playPosition);
	                seekBar.setProgress(playPosition);
	                setCurrentTime(pos);
	            } else {
	                seekBar.setProgress(playPosition);
	                setCurrentTime("0:00");
	            }
	
	            if(audioService.isPlaying()) {
	                seekBar.postDelayed(progressUpdater, 1000L);
	          	}
	           }
	      }
	   }
};


@Override
public void onBackPressed() {
	super.onBackPressed();
}
}
