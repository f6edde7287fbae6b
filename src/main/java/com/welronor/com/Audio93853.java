/*
 * Runs one audio playlist screen. It binds to a playback service and a cache service, and asks a
 * separate playlist-manager service to load, expand or save the playlist. It keeps a list view,
 * seek bar, play/pause buttons, track title and shuffle/repeat indicators in step with the player.
 * Requests go out as service intents, and results come back as local broadcasts:
 * PlaylistManagerReceiver handles playlist results and AudioServiceReceiver handles player state,
 * position and title changes. The playlist field is the activity's own copy, and
 * isPlayingThisPlaylist compares it with the service's list to decide which updates apply. onStart
 * binds the services and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters; shuffle and repeat modes are kept in shared preferences across sessions.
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

/**
 * refreshPlaylistView passes this activity to the list adapter three times, so the adapter's
 * callbacks for row taps (onItemClick), row context menus and activity class names all land in
 * this class.
 */
public class Audio93853 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ClassNamesProvider, PlaylistAdapter.ItemClickListener
{
	// Static data

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one policy object; shouldShowAds asks it
	 * with the key "none".
	 */
	private static AndromoActivity.AccessPolicy adHelper = new AndromoActivity.AccessPolicy();

	// Instance data
	private int controlsBackgroundColor;
	/**
	 * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
	 * saved in the instance state and compared with the no_track string to decide whether a
	 * stopped player should blank the title.
	 */
	private String statusText;

	/**
	 * Set from the binder in playbackConnection and cleared only in onDestroy, so it can still
	 * point at the service after onStop unbinds.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects. Context-menu download, queue and delete actions check
	 * it for null and fall back to starting the service with an intent.
	 */
	private AudioCacheService cacheService;

	/**
	 * The three receivers are created and registered in onStart and unregistered and set to null
	 * in onStop; the null checks in onStart keep each one from being registered twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set from the return value of bindService in onStart and again on connection, so onStop
	 * unbinds only after a bind request was accepted.
	 */
	private boolean cacheServiceBound;
	private InfoLoader pendingCacheRequest;

	/**
	 * Handles results from the playlist-manager service: a loaded or expanded playlist replaces
	 * the field and is merged with the service's state, a failed load triggers expansion, and an
	 * expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Decided before the playlist field is replaced, so the comparison uses the old list:
			// the service receives the new list only if it had none or was holding this same
			// playlist.
			boolean setService = false;

			String action = intent.getAction();

			if("com.welronor.com.Audio93853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService != null)
				{
					if ((null == audioService.getPlaylist()) || (audioService.getPlaylist().isSameAs(playlist)))
					{
						setService = true;
					}
				}

				// The modes are read before the field changes, so any fallback to the field's
				// modes uses the old list; these values then overwrite whatever the loaded file
				// contained.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the loaded result through a static slot rather than in the
				// broadcast, so a null here means nothing usable was published.
				Playlist loadedPlaylist = Audio93853_PlaylistManager.getCurrentPlaylist();
				if(null != loadedPlaylist)
				{
					playlist = loadedPlaylist;

					// Set the repeat/shuffle modes on the loaded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before the view refresh so the current track found in the service's
					// copy is already set on the loaded list when the rows are drawn.
					applyPlaylist(playlist);
					refreshPlaylistView();
					updateIndicators();

					// Writes the merged repeat and shuffle modes back into the same JSON file the
					// load read from.
					savePlaylist();		// Save the updated playlist with these settings

					if (setService)
					{
						audioService.setPlaylist(playlist);
						// A new list in the service starts its next track from the beginning.
						audioService.startPosition = 0;
					}

					// Re-checks whether the service is playing this playlist now that the field
					// has changed, then enables or resets the seek bar.
					updateSeekBar();

					if(null != audioService)
					{
						if (isPlayingThisPlaylist())
						{
							// A paused player shows its time blinking, matching what
							// AudioServiceReceiver does on a Paused broadcast.
							if (audioService.getState() == AudioService.PlayerState.Paused)
							{
								startTimeBlink();
							}
						}
					}
				}
			}
			else if("com.welronor.com.Audio93853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Load failed...try to create the playlist from scratch...
				expandPlaylist();
			}
			else if("com.welronor.com.Audio93853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same merge as the loaded branch, but without savePlaylist: the expansion request
				// already asked the manager to save after expanding.
				if (audioService != null)
				{
					if ((null == audioService.getPlaylist()) || (audioService.getPlaylist().isSameAs(playlist)))
					{
						setService = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio93853_PlaylistManager.getCurrentPlaylist();
				if(null != expandedPlaylist)
				{
					playlist = expandedPlaylist;

					// Set the repeat/shuffle modes on the loaded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshPlaylistView();
					updateIndicators();

					if (setService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stops the spinner even when no playlist was published, so a finished expansion
				// never leaves the refresh icon spinning.
				stopRefreshing();
			}
			else if("com.welronor.com.Audio93853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.welronor.com.Audio93853.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");
				if(null != status)
				{
					// valueOf throws IllegalArgumentException for a name the enum does not
					// contain. Only ERROR_EXPANDING has an effect, stopping the spinner started by
					// expandPlaylistHelper.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch(ps)
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist itself is first handed over
	 * through the manager's static slot before the service is started.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.welronor.com.Audio93853.PlaylistManager.action.SAVE", null, this, Audio93853_PlaylistManager.class);
		saveIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME",  "Audio93853_playlist.json");

		Audio93853_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * From API 23 writing system settings needs a separate user grant that
	 * Settings.System.canWrite reports; on older versions the method always returns true.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Counts the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
	 * manager also counts as a phone. The ringtone menu entry and setAsSound both depend on it.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhone = true;

		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if(null != telephonyManager)
		{
			if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasPhone = false;
			}
		}

		return hasPhone;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.welronor.com.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Only the MEDIA_MOUNTED state counts; storage mounted read-only reports a different state and
	 * returns false.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * applyThemeColors replaces both colors; the initial value stays only when no toolbar theme
	 * style resolves.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Each run flips the current-time label. The toggle starts false, so the first run hides the
	 * label and later runs alternate. showTimeCurrent stops the timer without resetting the
	 * toggle, so a later blink may begin with a visible step.
	 */
	private BlinkTimer hideTimeHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if(timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeVisibilityToggle ? View.VISIBLE : View.INVISIBLE);
				timeVisibilityToggle = !timeVisibilityToggle;
			}
		}
	});

	/**
	 * True only between onServiceConnected and either a disconnect or onStop; together with
	 * serviceBinding it keeps onStart from binding twice.
	 */
	private boolean serviceBound = false;

	/**
	 * Mirrors player broadcasts into the controls, but only while the service holds this
	 * activity's playlist, so another playlist's playback leaves this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only update if we are playing this playlist
			if(!isPlayingThisPlaylist()) return;

			if("com.welronor.com.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.welronor.com.extra.STATE");
				intent.getIntExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException for an unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch(state)
				{
					default:
						break;

					// Preparing counts as playing for the buttons, so pause shows at once, while
					// the progress and time restart from zero for the new track.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTimeCurrent();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;

					// The title is blanked only when it does not already show the no_track text,
					// so that placeholder survives a stop.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						showTimeCurrent();

						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;

					case Playing:
						{
							updateSeekBar();
							updatePlayPauseButtons(true);
							showTimeCurrent();
						}
						break;

					// A pause keeps the last position on screen and blinks it instead of resetting
					// it.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
				}

				// Redraws every row so per-track play state in the list follows the new player
				// state; the recycler is assumed to exist after onCreate.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.welronor.com.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update seekbar position if available
				if(seekBar != null)
				{
					// Uses the same units as the seek bar's maximum, which updateSeekBar takes
					// from getDuration, so the bar and the time label move together.
					int position = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			}
			else if("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A missing or empty text becomes the no_track string. Real text is blanked only
				// when the service is stopped and the title is not already the placeholder,
				// matching the Stopped case above.
				String trackText = intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");
				if(null == trackText || trackText.length() == 0)
				{
					trackText = getString(R.string.no_track);
				}
				else
				{
					// Show blank text if stopped
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlayerState.Stopped)
						{
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									trackText = "";
								}
							}
						}
					}
				}

				setTrackTitle(trackText);
			}
			else if("com.welronor.com.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.welronor.com.broadcast.ERROR".equals(action))
			{
				// Status text contains error message
				String errorMessage = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
				// The error text becomes the title and so also becomes statusText, which is saved
				// with the instance state.
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Connection for the playback service. On connect it syncs the seek bar, hands over or adopts
	 * a playlist, and then runs any auto-play requested by the start intent.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder) service;
			// The binder exposes the service through serviceRef, and the result is null-checked
			// below before any use.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			// Called first, so the controls reflect the service's state even when no playlist has
			// loaded yet.
			updateSeekBar();
			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlayerState.Paused)
					{
						startTimeBlink();
					}
				}
			}

			// Set the playlist only if there is not one already set
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist existing = audioService.getPlaylist();
					// A service without a list, or with an empty one, takes this activity's list
					// but does not start playing by itself.
					if (null == existing || 0 == existing.size())
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
					}
					else
					{
						// When both describe the same playlist, the activity adopts the service's
						// instance and points the adapter at it, so both share one object and the
						// rows show the service's current track. A different playlist in the
						// service is left alone.
						if (playlist.isSameAs(existing))
						{
							playlist = existing;
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
							if (null != adapter)
							{
								adapter.setPlaylist(existing);
							}
						}
					}

					// An index from the start intent's AutoPlayTrack extra wins over
					// pendingAutoPlay. Both are consumed here, so the request fires once; if the
					// playlist has not loaded yet, refreshPlaylistView consumes them later.
					if (autoPlayTrackIndex >= 0)
					{
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						pendingAutoPlay = false;
					}
					else if (pendingAutoPlay)
					{
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}

			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference to the service until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is selected first so that the merge below goes into it.
			cacheService.setCurrentFile("audio_cache.dat");

			// Merge this activity's cache file into the current one
			cacheService.mergeAndDeleteCache("Audio93853_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// cacheServiceBound is not reset here; onStop still calls unbindService for this
			// connection.
			pendingCacheRequest = null;
		}
	};

	/**
	 * Looks the seek bar up on every call, because onStop drops the cached view. When the service
	 * plays this playlist it shows the live position and duration and attaches a seek listener;
	 * otherwise it disables the bar and shows zeros and the no_track title.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if(audioService.isPrepared())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is refreshed from the service only when there is no title view
					// yet, no status text, or just the no_track placeholder, so an error message
					// set earlier is kept.
					if(null == trackTitleView  || null == statusText || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the seekbar and time
					int currentPosition = audioService.getCurrentPosition();
					// The service reports -1 when it cannot give a position; the bar and label
					// then fall back to zero.
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					duration = audioService.getDuration();
					if(duration != -1)
					{
						setTimeTotal(TimeFormatter.format(duration));
					}
					else
					{
						setTimeTotal("0:00");
					}

					// If still playing, update again in 1 sec
					if(audioService.isPlaying())
					{
						// Starts the one-second polling loop; progressUpdater posts itself again
						// for as long as the service reports playing.
						seekBar.postDelayed(progressUpdater, 1 * 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Replaced on each call. Only drags made by the user seek, and only when the
				// service plays this playlist; otherwise just the time label follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Update the position when seeked
						if(fromUser)
						{
							if(audioService != null)
							{
								if(isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}

								setTimeCurrent(TimeFormatter.format(progress));
							}
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Uses the service's real playing state rather than the Preparing shortcut
				// AudioServiceReceiver applies.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Nothing of this playlist is playing, so the bar is disabled, both times read
				// 0:00, and the title shows the no_track placeholder.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeCurrent();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Compares with isSameAs rather than reference equality. It is false whenever the service or
	 * the local playlist is missing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Merges a freshly loaded copy with the list the service is playing, carrying the current
	 * track across, and then installs the copy in the service. For example, if the service plays
	 * the item at index 3 of its copy and that item sits at index 5 of the loaded one, the loaded
	 * list's current index becomes 5. A service playing a different playlist is left unchanged.
	 */
	private void applyPlaylist(Playlist loadedPlaylist)
	{
		// Check to see if we are playing this playlist...
		if(null != audioService && null != loadedPlaylist)
		{
			Playlist existingPlaylist = audioService.getPlaylist();

			if(null != existingPlaylist)
			{
				Playlist.prepare();

				// Copy the current track from the playlist used by the service
				if(!existingPlaylist.equals((Object) playlist))
				{
					if(!existingPlaylist.isSameAs(loadedPlaylist))
					{
						return;
					}

					int currentIndex = existingPlaylist.getCurrentIndex();
					// The service's own current index is trusted only when it is set and points at
					// the item the service reports as current. Otherwise the item is looked up in
					// the loaded list, first as an object and then by URI; with no current item
					// the index is -1.
					if(-1 == currentIndex || !AudioItem.areSame(existingPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currItem = audioService.getCurrentItem();
						if (null != currItem)
						{
							currentIndex = loadedPlaylist.indexOf(currItem);
							if (-1 == currentIndex)
							{
								currentIndex = loadedPlaylist.indexOfUri(currItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// A lookup that found nothing gives -1, which fails this check and leaves the
					// loaded list's own index in place.
					if(loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Update playerState of new (loaded) playlist
				loadedPlaylist.playerState = audioService.getState();
			}

			// Runs even when the service had no list, so it always ends up holding the loaded copy
			// and restarts from position 0.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when the caller says playing and
	 * the service is playing this playlist. The buttons are looked up lazily because the layout
	 * may lack either one.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPlay = !(playing && isPlayingThisPlaylist());

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if(playButton != null)
		{
			if(showPlay)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			else
			{
				playButton.setVisibility(View.GONE);
			}
		}

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if(pauseButton != null)
		{
			if(showPlay)
			{
				pauseButton.setVisibility(View.GONE);
			}
			else
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sends the four resource arrays that describe the track files, titles, descriptions and types
	 * to the manager for expansion.
	 */
	private void expandPlaylist()
	{
		// Start the playlist manager service with the resources containing the raw playlist
		expandPlaylistHelper(R.array.Audio93853_track_files,
				R.array.Audio93853_track_titles,
				R.array.Audio93853_track_descriptions,
				R.array.Audio93853_track_types);
	}

	/**
	 * Builds an initial playlist with the expander and publishes it through the manager's static
	 * slot before starting the EXPAND request. The manager answers with PLAYLIST_EXPANDED or
	 * ERROR, and both stop the spinner started here. SAVE_AFTER_EXPANDING asks the manager to
	 * write the result to the same JSON file used by load and save.
	 */
	private void expandPlaylistHelper(int resId, int titlesId, int descriptionsId, int typesId)
	{
		Intent intent = new Intent("com.welronor.com.Audio93853.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93853_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio93853/playlist_6";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();

		Audio93853_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", resId);
		intent.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", titlesId);
		intent.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
		intent.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
		intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93853_playlist.json");
		intent.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshing();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio93853_activity_title);

		// Inflate the music controls view stub...
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// With the inflated id set to NO_ID the inflated root keeps whatever id its own layout
			// gives it instead of taking the stub's id.
			View inflated = stub.inflate();
			if(inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}


		// Every control is optional in the layout; a missing button simply gets no listener.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if(prev != null)
			prev.setOnClickListener(this);

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if(next != null)
			next.setOnClickListener(this);

		// Initialize the shuffle and repeat indicators
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeat != null)
			repeat.setOnClickListener(this);

		// The recycler is required: it is used here without a null check, and later code reads its
		// adapter the same way.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// -1 marks the icon resource as unresolved until the theme lookup; sharing later passes it
		// to getAppName.
		if (defaultIconRes == -1)
		{
			defaultIconRes = ResourceHelper.getThemeId(this);
		}

		boolean showingTrackInfo = false;

		// Restores the track info dialog, status text and refresh flags after recreation. A saved
		// track info item means a fetch was in progress, so the local flag is forced true and the
		// playlist reload below uses a maximum age of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if(null != trackInfoItem)
			{
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_TXT);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TXT);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if(null != statusText)
			{
				// Shows the restored title at once, before the service connects and refreshes it.
				setTrackTitle(statusText);
			}

			// Enable async progress spinner for refresh if necessary
			refreshIconAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent startIntent = getIntent();
		// Only a fresh launch reads the auto-play extra, so a rotation does not start the track
		// again. The default of -1 means no track was requested.
		if(null != startIntent && null == savedInstanceState)
		{
			final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
			autoPlayTrackIndex = startIntent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);

			final String FROM_NOTIFICATION_EXTRA = "fromNotification";
			startIntent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
		}

		pendingAutoPlay = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// JSON, while any other playlist is built here from the resource arrays at once. When a
		// load is running, this instance waits for its broadcast instead.
		if(!Audio93853_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio93853_track_types,
					R.array.Audio93853_track_files);

			if(playlistExpandable)
			{
				// Reload the saved playlist if it is older than a day,
				// or always when restoring a track info dialog
				needRefresh = true;
				// For example, while a track info dialog is being restored the limit is 0 and a
				// fresh copy is always wanted; otherwise it is ONE_DAY.
				long maxAgeMillisecs = (this.showingTrackInfo || showingTrackInfo ? 0 : ONE_DAY);
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio93853/playlist_6";

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
								R.array.Audio93853_track_files,
								R.array.Audio93853_track_titles,
								R.array.Audio93853_track_descriptions,
								R.array.Audio93853_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start computes this; after recreation the values restored from the
				// bundle are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio93853_track_types,
						R.array.Audio93853_track_files);

				needRefresh = playlistExpandable;
			}

			// An expansion already running from an earlier instance gets the spinner back.
			if(Audio93853_PlaylistManager.isExpanding(this))
			{
				startRefreshing();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(null != display)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks for the toolbar theme's text color rather than a given one.
		applyThemeColors(-1);
	}

	/**
	 * Derives the primary color from the toolbar theme's text color, or takes the given one, and
	 * an accent from the theme's secondary text color. Playback controls, the title and both time
	 * labels get the primary color. Shuffle and repeat start with the accent, and
	 * updateShuffleIndicator and updateRepeatIndicator later switch them to primary when active.
	 */
	private void applyThemeColors(int color)
	{
		// -1 means the text color of the toolbar theme is used
		if(color == -1)
		{
			int style = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if(style != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, style));
			}
		}
		else
		{
			primaryColor = color;
		}

		// Without a toolbar theme the accent equals the primary color, so active and inactive
		// indicators look alike.
		accentColor = primaryColor;
		int style = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (style != 0)
		{
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, style), primaryColor);
		}

		ImageView controlView = (ImageView) findViewById(R.id.play);
		if(controlView != null)
		{
			controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = (ImageView) findViewById(R.id.pause);
		if(controlView != null)
		{
			controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}
		titleView = (TextView) findViewById(R.id.time_current);
		if(titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}
		controlView = (ImageView) findViewById(R.id.prev);
		if(controlView != null)
		{
			controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = (ImageView) findViewById(R.id.next);
		if(controlView != null)
		{
			controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(controlView != null)
		{
			controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = (ImageView) findViewById(R.id.indicator_repeat);
		if(controlView != null)
		{
			controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		titleView = (TextView) findViewById(R.id.time_total);
		if(titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}
	}

	/**
	 * Both indicators follow the persisted modes, which getShuffleMode and getRepeatMode read from
	 * preferences first.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * For expandable playlists, a last status of EXPANDED expands again and SAVED reloads with a
	 * one-day limit; any other status leaves the current list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.reset();

			// Expand the playlist again, or reload it if it's been a while
			PlaylistStatus status = Audio93853_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY);
			}
		}
	}

	/**
	 * Uses a named preferences file for the shuffle and repeat modes, unlike getPreferences below,
	 * which gives a file private to this activity class for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	protected LinearLayoutManager layoutManager;

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition; with nothing saved it goes
	 * to row 0.
	 */
	private void restoreListPosition()
	{
		int listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(null != prefs)
		{
			listIndex = prefs.getInt(LIST_INDEX, 0);
			if(null != layoutManager)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (-1, when no row is fully visible)
	 * stored as 0. It also stores the playlist's player state name and current index. commit
	 * writes synchronously before returning.
	 */
	private void saveListPosition()
	{
		if(null != layoutManager)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(null != prefs)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(null != prefsEditor)
				{
					prefsEditor.putInt(LIST_INDEX, listIndex);

					if(null != playlist)
					{
						prefsEditor.putString(PLAYER_STATE, playlist.playerState.name());
						prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * fall back to expandPlaylist. The age limit travels in the MAX_AGE_MILLISECS extra.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent loadIntent = new Intent("com.welronor.com.Audio93853.PlaylistManager.action.LOAD", null, this, Audio93853_PlaylistManager.class);
		loadIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93853_playlist.json");
		loadIntent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(loadIntent);
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
	 * position. A pending auto-play runs only when the service is connected. It plays when the
	 * service is stopped, or paused on another playlist. For example, a paused track of this same
	 * playlist is not restarted, and a playing service is never interrupted.
	 */
	private void refreshPlaylistView()
	{
		if(null == recycler)
		{
			return;
		}

		if(null == recycler.getAdapter())
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93853));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if(null != adapter)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if(null != playlist)
		{
			if(null != audioService)
			{
				if(autoPlayTrackIndex >= 0)
				{
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

					if(audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
					{
						playTrack(autoPlayTrackIndex);
					}

					// Cleared whether or not it played, so an auto-play request is tried only
					// once.
					autoPlayTrackIndex = -1;
				}
				else if(pendingAutoPlay)
				{
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

					if(audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
					{
						playTrack(0);
					}
				}
				else
				{
					return;
				}

				pendingAutoPlay = false;
			}
		}
	}

	@Override public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio93853_activity_title);
	}

	/**
	 * Preferences come first. loadRepeatMode returns OFF when the key is absent, so the fallbacks
	 * to the playlist, the service and finally OFF apply only when no preferences object is
	 * available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if(null == repeatMode)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if(null == shuffleMode)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Name of the preferences file that holds the two mode keys; PLAYLIST_MODE stores the shuffle
	 * mode's name.
	 */
	private static final String PREF_NAME = "com.welronor.com.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Keys in the per-activity preferences written by saveListPosition.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	/**
	 * Keys in the instance-state bundle; each is written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION_TXT = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST_TXT = "TrackInfoShoutcast";
	private static final String LIST_INDEX = "listIndex";

	private static final String STATUS_TEXT = "StatusText";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String LAST_BAD_7HTML = "LastBad7Html";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if(null != prefs)
		{
			String repeatModeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches an enum
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if(null != prefs)
		{
			String playlistModeString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeString);
		}

		return shuffleMode;
	}

	@Override
	public void onPause()
	{
		// The list position is saved at every pause so that refreshPlaylistView can restore it
		// after the playlist is reloaded.
		super.onPause();

		saveListPosition();
		// Reset at every pause; the framework calls onRetainCustomNonConfigurationInstance only
		// when the activity is being recreated for a configuration change, which sets it again.
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves enough to rebuild the track info dialog and the refresh state after recreation. The
	 * dialog's scroll offset is read from the live view only while it is showing; otherwise the
	 * last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(null != trackInfoItem)
		{
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		// Saved so that a stream whose status page failed is not fetched again after recreation.
		outState.putString(LAST_BAD_7HTML, lastBadHtml);


		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo)
		{
			// Remember the scroll position so we can restore it
			if(null != trackInfoView)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(null != scrollView)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_TXT, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_TXT, trackInfoDescription);

		// Store the flag to start the progress spinner when the action button is ready
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshIconAnimating);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Supplies the layout that holds the music_controls stub and the recycler looked up in
	 * onCreate.
	 */
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}


	@Override
	public final void loadAds()
	{
		super.loadAds();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adHelper.isAllowed(this, "none");
	}

	/**
	 * Package-private so the dialog listeners and onPrepareDialog can read and clear it.
	 */
	boolean showingTrackInfo;
	private boolean pendingAutoPlay;

	protected RecyclerView recycler;

	private MenuItem refreshMenuItem;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile so that a write made in the metadata fetch's error callback is seen by later reads
	 * on other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Id passed to showDialog, onCreateDialog and onPrepareDialog for the finished track info
	 * dialog; GETTING_TRACK_INFO_DIALOG, declared further down, is the progress dialog shown while
	 * fetching.
	 */
	private static final int TRACK_INFO_DIALOG = 2;


	private boolean playlistExpandable;

	private boolean refreshIconAnimating;
	private boolean needRefresh;
	private boolean retainingInstance;

	int defaultIconRes = -1;

	private Playlist playlist;

	/**
	 * Switches for the context menu and share menu: ringtone, notification and alarm entries are
	 * offered, while both share options are off.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;

	/**
	 * One Toast is created and reused, so a new message replaces the text of the current one
	 * instead of queuing a second toast.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to both the activity's list and the service's list. When the two are equal,
	 * only the activity's list is shuffled, so the same order is not shuffled twice. The mode is
	 * then saved to preferences and shown on the indicator.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist loadedPlaylist = null;
		if(audioService != null)
		{
			loadedPlaylist = audioService.getPlaylist();
		}

		if(loadedPlaylist != null)
		{
			loadedPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Don't shuffle the same playlist twice
				if(playlist == null || !loadedPlaylist.equals(playlist))
				{
					loadedPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if(null != prefs)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(null != prefsEditor)
			{
				prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if(null != message && message.length() > 0) showToast(message);
	}

	/**
	 * The service receives the mode through its own setter, while the activity's list takes it
	 * directly; the name is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if(null != prefs)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(null != prefsEditor)
			{
				prefsEditor.putString(REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if(null != message && message.length() > 0) showToast(message);
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the accent color. SHUFFLE keeps the current drawable
	 * and switches it to the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
		{
			int color;
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the accent color; ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// Stored before the view lookup, so statusText stays current even when the layout has no
		// title view.
		statusText = title;
		if(trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTimeCurrent(String time)
	{
		// Looked up lazily and cached; setting the text does nothing if the layout lacks the view.
		if(timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	private void setTimeTotal(String time)
	{
		if(timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
		if(timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	/**
	 * Builds the share text: title, then "(artist, album, year)" with missing parts left out, then
	 * the URL for remote items. Example: title "Song", artist "A", year "1999", no album → "Song
	 * (A, 1999)". With no title only the URL is used, and with neither the text stays
	 * empty.
	 */
	private String getListeningText(AudioItem item)
	{
		String listeningTo = "";

		if(item != null)
		{
			String trackName = item.title;
			if(trackName != null && trackName.length() > 0)
			{
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean haveTrackArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveTrackAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveTrackYear = (trackYear != null && trackYear.length() > 0);

				if(haveTrackArtist || haveTrackAlbum || haveTrackYear)
				{
					trackName += " (";

					if(haveTrackArtist)
					{
						trackName += trackArtist;
						if(haveTrackAlbum)
						{
							trackName += ", ";
							trackName += trackAlbum;
						}
						if(haveTrackYear)
						{
							trackName += ", ";
							trackName += trackYear;
						}
					}
					else if(haveTrackAlbum)
					{
						trackName += trackAlbum;
						if(haveTrackYear)
						{
							trackName += ", ";
							trackName += trackYear;
						}
					}
					else if(haveTrackYear)
					{
						trackName += trackYear;
					}

					trackName += ")";
				}

				// Remote items add their URI after the title, separated by one space.
				if (item.isRemote())
				{
					if(trackName.length() > 0) trackName += " ";
					trackName += item.uri;
				}

				listeningTo = trackName;
			}
			else
			{
				String trackUrl = item.uri;
				if(null != trackUrl && trackUrl.length() > 0)
				{
					listeningTo = item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to format string; empty text is returned as
		// is, and callers then fall back to the app name.
		String listeningToString = listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : listeningTo;

		return listeningToString;
	}

	/**
	 * Stops the blink and forces the label visible. It does nothing until setTimeCurrent has found
	 * the label view.
	 */
	private void showTimeCurrent()
	{
		if(hideTimeHandler != null)
		{
			if(timeCurrentView != null)
			{
				hideTimeHandler.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startTimeBlink()
	{
		if(hideTimeHandler != null)
		{
			hideTimeHandler.start();
		}
	}

	/**
	 * Unlike updateSeekBar it keeps the maximum and the listener and resets only the progress and
	 * the time label.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setTimeCurrent("0:00");
	}

	/**
	 * Routes each control. Play, pause and stop go to the service as intents; previous and next go
	 * through the service only when it plays this playlist, and otherwise just move the local
	 * current index.
	 */
	@Override public void onClick(View v)
	{
		if(v != null)
		{
			int viewId = v.getId();
			if(viewId == R.id.play)
			{
				if (audioService != null)
				{
					// The service always receives this activity's list before play, so tapping
					// play switches playback to this playlist. The start index is the list's
					// current index, or 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					String eventName = getEventName();
					String activityTitle = getString(R.string.Audio93853_activity_title);
				}
			}
			else if(viewId == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(viewId == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(viewId == R.id.prev)
			{
				if(isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if(playlist != null)
				{
					// Nothing is playing this list, so only the highlighted row moves and the
					// adapter redraws it.
					playlist.previous();

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if(null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewId == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if(null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewId == R.id.indicator_shuffle)
			{
				// Toggles between the two modes and shows a toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, message);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, message);
				}
			}
			else if(viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch(repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	private PlayerType playerType = PlayerType.STREAM;

	@Override
	public void onStart()
	{
		super.onStart();

		// Read again at every start so a changed preference takes effect the next time the screen
		// is shown.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stays true from the bind request until onStop, so a start that happens
		// before the connection arrives does not bind again.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// Bind to the audio service
			Intent serviceIntent = new Intent("com.welronor.com.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound too: cancelling a download and resetting a track's position
		// need it.
		if(!cacheServiceBound)
		{
			// bindService returns whether the request was accepted; storing it makes onStop unbind
			// only a connection that exists.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(null == serviceReceiver)
		{
			IntentFilter serviceIntentFilter = new IntentFilter("com.welronor.com.broadcast.STATE_CHANGED");
			serviceIntentFilter.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceIntentFilter.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
			serviceIntentFilter.addAction("com.welronor.com.broadcast.TRACK_CHANGED");
			serviceIntentFilter.addAction("com.welronor.com.broadcast.ERROR");
			serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if(null != serviceReceiver)
			{
				localBroadcastManager.registerReceiver(serviceReceiver, serviceIntentFilter);
			}
		}

		if (null == ringtoneReceiver)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.welronor.com.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.welronor.com.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}

		if (null == playlistReceiver)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.welronor.com.Audio93853.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.welronor.com.Audio93853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.welronor.com.Audio93853.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.welronor.com.Audio93853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.welronor.com.Audio93853.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Created with the activity on the main thread, so the runnables posted from the track info
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reconciles cache records with the files on disk and with the player's state for every track,
	 * off the UI thread. The activity field must be set before execute, since doInBackground reads
	 * it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio93853 activity;

		@Override
		protected Boolean doInBackground(Void[] params)
		{
			Playlist playlist = activity.playlist;
			boolean numChanged = false;

			if(null != playlist && null != activity.cacheService)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With the player connected it also queues automatic downloads and corrects play
				// states. Without it only the cached flags and DOWNLOADED states are checked.
				if(null != activity.audioService)
				{
					boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist the comparison item is
					// AudioItem.empty(), so no track of this list counts as current.
					AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numTracks = activity.playlist.size();
					for(int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (null != audioItem)
						{
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								// A record marked cached whose file is gone, or any record while
								// caching is disabled, loses its cached flag. A DOWNLOADED record
								// without the flag gets the flag if its file exists and is reset
								// to NONE if not.
								if (cacheItem.cached)
								{
									boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists)
									{
										activity.cacheService.setItemFlag(url, false);
										numChanged = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists)
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									numChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items are sent for download only when auto-download is on
								// and the item is downloadable and not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playlistsMatch || !isCurrent))
								{
									// A playing status on an item that isn't the current one is stale
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									numChanged = true;
								}
							}

							// The current track's record is stamped STREAMING or PLAYING while
							// playing and PAUSED while paused.
							if (playlistsMatch && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									activity.cacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									numChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									numChanged = true;
								}
							}
						}
					}
				}
				else
				{
					int numTracks = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (null != audioItem)
						{
							String url = audioItem.uri;

							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.cached)
								{
									boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists)
									{
										activity.cacheService.setItemFlag(url, false);
										numChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists)
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									numChanged = true;
								}
							}
						}
					}
				}
			}

			return numChanged;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The list is redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && result)
			{
				if (null != activity.recycler)
				{
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private boolean cachedFileExists(String path)
	{
		// A null or empty name counts as missing; otherwise the cache service turns the name into
		// a path that is checked on disk.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}

	private int displayRotation = -1;

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the sync task,
	 * unbinds both services and unregisters the receivers. The binding flags are cleared even when
	 * only a bind request was pending.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if(playlistExpandable)
		{
			// Save the updated playlist
			if(!Audio93853_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (null != cacheSyncTask)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if(null != serviceReceiver)
		{
			localBroadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (null != ringtoneReceiver)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(null != playlistReceiver)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next updateSeekBar and setTrackTitle look them up
		// again after a restart.
		trackTitleView = null;
		seekBar = null;

		// Clears the spinner and the deferred flag, since the menu may be rebuilt before the next
		// expansion result.
		stopRefreshing();
	}

	private boolean timeVisibilityToggle = false;


	/**
	 * Polls the position once per second and posts itself again only while the service reports
	 * playing. It stops quietly once onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{

			if(audioService != null)
			{
				if(seekBar != null)
				{
					// Update the seekbar and time
					int currentPosition = audioService.getCurrentPosition();
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeCurrent("0:00");
					}

					// If still playing, update again in 1 sec
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1 * 1000);
					}
				}
			}
		}
	};

	@Override
	public void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if(position < 0) return;

		playTrack(position);

		String eventName = getEventName();
		String activityTitle = getString(R.string.Audio93853_activity_title);
	}

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private boolean serviceBinding = false;

	/**
	 * Sets the list's current index, then takes the item from the adapter to confirm the position
	 * exists. Without a connected service nothing plays. If the service is not yet bound, the same
	 * play intent is used to bind it; otherwise the seek bar is refreshed at once.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem;
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		audioItem = (null != adapter) ? (AudioItem) adapter.getItem(position) : null;
		if(null != audioItem)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", position);
				startService(playIntent);

				// Forces the title view to be looked up again on the next setTrackTitle.
				trackTitleView = null;

				if(!serviceBound)
				{
					serviceBinding = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Distinct values passed as the RINGTONE_TYPE extra to SetRingtoneService; getSoundTypeName
	 * throws IllegalArgumentException for any other value.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	private String getSoundTypeName(int soundType)
	{
		int nameRes = -1;
		switch(soundType)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));

			case SOUND_TYPE_RINGTONE: nameRes = R.string.ringtone; break;
			case SOUND_TYPE_NOTIFICATION: nameRes = R.string.notification_sound; break;
			case SOUND_TYPE_ALARM: nameRes = R.string.alarm_sound; break;
		}

		return getString(nameRes);
	}

	private Toast toast = null;

	/**
	 * The same listener handles both buttons and tells them apart by the button id it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Builds the managed dialogs. The track info view is kept in a field so that onPrepareDialog
	 * can fill it and onSaveInstanceState can read its scroll offset. OK and cancel both clear
	 * showingTrackInfo so the dialog is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog builds a fresh one.
						if (null != trackInfoTask)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});

				return progressDialog;
			}

			default:
				break;
		}

		return super.onCreateDialog(id);
	}


	/**
	 * For the info dialog, each of the artist, album, year, stream-status and description sections
	 * is shown only when its value is non-empty, and its heading, divider and text are hidden
	 * otherwise. For the progress dialog it starts the fetch that fits the item.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && null != trackInfoView)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (null != titleView)
					{
						titleView.setText((null != trackInfoTitle && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading;
					View line;
					TextView infoView;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(null != trackInfoArtist && trackInfoArtist.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(null != line)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(infoView != null)
						{
							infoView.setText(trackInfoArtist);
							infoView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(null != line)
						{
							line.setVisibility(View.GONE);
						}

						if(infoView != null)
						{
							infoView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(null != trackInfoAlbum && trackInfoAlbum.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(null != line)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(infoView != null)
						{
							infoView.setText(trackInfoAlbum);
							infoView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(null != line)
						{
							line.setVisibility(View.GONE);
						}

						if(infoView != null)
						{
							infoView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(null != trackInfoYear && trackInfoYear.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(null != line)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(infoView != null)
						{
							infoView.setText(trackInfoYear);
							infoView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(null != line)
						{
							line.setVisibility(View.GONE);
						}

						if(infoView != null)
						{
							infoView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(null != line)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(infoView != null)
						{
							infoView.setText(trackInfoShoutcast);
							infoView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(null != line)
						{
							line.setVisibility(View.GONE);
						}

						if(infoView != null)
						{
							infoView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(null != trackInfoDescription && trackInfoDescription.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(null != line)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(infoView != null)
						{
							infoView.setText(trackInfoDescription);
							infoView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView)
							{
								// The scroll is posted so it runs after the dialog's layout pass,
								// when the content has a height to scroll within.
								final ScrollView sv = scrollView;
								sv.post(new Runnable() {
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(null != line)
						{
							line.setVisibility(View.GONE);
						}

						if(infoView != null)
						{
							infoView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG:
			{
				final AudioItem currentItem = trackInfoItem;
				if(currentItem != null)
				{
					// Live streams ask their status page for metadata, unless the URL matches
					// lastBadHtml, in which case the dialog opens at once with empty metadata. For
					// example, a stream whose status page failed before opens without a second
					// fetch.
					if(currentItem.type.isLiveStream())
					{
						if(isNotLastBadHtml(currentItem.uri))
						{
							trackInfoItem = currentItem;

							MetadataFetchTask.ResultListener streamListener = new MetadataFetchTask.ResultListener()
							{
								@Override
								public void onResult(TrackMetadata metadata)
								{
									showTrackInfo(currentItem, metadata);
								}

								@Override
								public void onError(String url, int code)
								{
									// Only error codes -3 and -1 keep the URL in lastBadHtml. Other
									// codes are ignored.
									if (code == MetadataFetchTask.BAD_STATUS_PAGE || code == MetadataFetchTask.NO_STATUS_PAGE)
									{
										lastBadHtml = url;
									}
								}
							};

							MetadataFetchTask getStreamInfoTask = new MetadataFetchTask(streamListener);
							trackInfoTask = getStreamInfoTask;

							String[] urls = { currentItem.uri };
							getStreamInfoTask.execute(urls);
							return;
						}

						showTrackInfo(currentItem, TrackMetadata.empty());
						return;
					}

					trackInfoItem = currentItem;

					final TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo info)
						{
							// The task and item are cleared first, so a later cancel of the
							// progress dialog finds no task; the UI work is posted to the
							// main-thread handler.
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO_DIALOG);

										// A null result falls back to the item's own fields. The
										// title and the description always come from the item.
										trackInfoTitle = currentItem.title;
										trackInfoArtist = (null != info) ? info.artist : currentItem.artist;
										trackInfoAlbum = (null != info) ? info.album : currentItem.album;
										trackInfoYear = (null != info) ? info.year : currentItem.year;
										trackInfoShoutcast = "";
										trackInfoDescription = currentItem.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};

					if (currentItem.isAsset())
					{
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						trackInfoTask = infoTask;
						try
						{
							String assetFileName = currentItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "music" and file "a.mp3" give "music/a.mp3"; a
							// null or empty folder leaves just "a.mp3".
							String assetPath = (null != folder && !"".equals(folder)) ? folder + "/" + assetFileName : assetFileName;

							AssetFileDescriptor[] fds = { getAssets().openFd(assetPath) };
							infoTask.execute(fds);
							return;
						}
						catch (IOException ioe)
						{
							// An asset that cannot be opened still produces the dialog, showing
							// only the item's own title and description.
							ioe.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if(handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										showTrackInfo(currentItem, TrackMetadata.empty());
									}
								});
							}
							return;
						}
					}

					FileInfoTask fileTask = new FileInfoTask(listener);
					trackInfoTask = fileTask;
					String[] fileUrls = new String[1];
					fileUrls[0] = currentItem.uri;
					fileTask.execute(fileUrls);
					return;
				}

				// Without an item there is nothing to fetch, so the progress dialog is removed on
				// the next main-loop pass.
				if(handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
				break;
			}
		}
	}

	View trackInfoView;

	private int autoPlayTrackIndex = -1;

	/**
	 * Fills the info fields for a stream and shows the dialog. Real metadata adds the song title
	 * below the item title after a blank line, and five status lines joined with the platform line
	 * separator. Artist, album and year are always cleared for streams.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// null and the value returned by TrackMetadata.empty(), compared by reference,
					// both count as no metadata.
					if(metadata != null && metadata != TrackMetadata.empty())
					{
						String newLine = System.getProperty("line.separator");

						trackInfoTitle = item.title;
						if(metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						}

						// A non-zero status shows as online and zero as offline.
						String onlineStatus = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitRate = getString(R.string.metadata_bitrate, metadata.bitrate);

						trackInfoShoutcast = onlineStatus + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitRate;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNotLastBadHtml(item.uri);
				}
			});
		}
	}

	private boolean isNotLastBadHtml(String url)
	{
		// A null URL counts as bad, so it is never fetched.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Checks the submenu entry that matches the current modes. Any repeat mode other than
	 * ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(null != shuffleModeItem)
		{
			SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if(null != shuffleSubMenu)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeToggle = shuffleSubMenu.findItem(shuffleModeItemId);
				if(null != shuffleModeToggle)
				{
					shuffleModeToggle.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(null != repeatModeItem)
		{
			SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if(null != repeatSubMenu)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ONE_TRACK: repeatModeItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: repeatModeItemId = R.id.repeat_mode_all; break;
					default: break;
				}

				MenuItem repeatModeToggle = repeatSubMenu.findItem(repeatModeItemId);
				if(null != repeatModeToggle)
				{
					repeatModeToggle.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
			// Repeat entries act only when a playlist exists. The shuffle entries below always
			// apply but leave handled false, so the base class also receives them.
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first so that refreshPlaylistView can restore it
				// once the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				handled = true;

				String eventName = getEventName();
				String activityTitle = getString(R.string.Audio93853_activity_title);
				break;
			}

			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
			{
				handled = true;

				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			}

			// Prefers the service's now-playing text and adds the URI of a remote item, then the
			// playlist's current item; with neither it names the app.
			case R.id.share:
			{
				handled = true;

				String listeningText = "";
				if(audioService != null && audioService.isPrepared())
				{
					String trackName = audioService.getNowPlayingText();
					if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						listeningText = getString(R.string.listening_to, trackName);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if(null != audioItem)
					{
						if(audioItem.isRemote())
						{
							if(listeningText.length() > 0) listeningText += " ";
							listeningText += audioItem.uri;
						}
					}
				}
				else if(playlist != null)
				{
					if(playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						listeningText = getListeningText(currentItem);
					}
				}

				if(listeningText.length() == 0)
				{
					listeningText = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultIconRes));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);

				startActivity(shareIntent);
				break;
			}

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The share item becomes an action button only when shareMenuEnabled is set, and is removed
	 * otherwise. The refresh item is kept only when needRefresh is set, and a spinner deferred by
	 * startRefreshing starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuEnabled)
		{
			int shareItemId = R.id.share;

			MenuItem shareItem = menu.findItem(shareItemId);
			if(null != shareItem)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshIconAnimating)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	protected static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Cancels a running info fetch and stops the blink timer before the activity goes away; the
	 * service reference is dropped because the activity no longer uses it.
	 */
	@Override
	public void onDestroy()
	{
		if(null != trackInfoTask)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;

		audioService = null;

		hideTimeHandler.stop();
		super.onDestroy();
	}

	/**
	 * 24 × 60 × 60 × 1000 milliseconds.
	 */
	private static final long ONE_DAY = 86400000L;

	/**
	 * If the menu is not built yet, only the flag is set and onCreateOptionsMenu starts the
	 * spinner later. For example, an expansion started in onCreate spins once the menu appears.
	 */
	private void startRefreshing()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshIconAnimating = false;
		}
		else
		{
			// Start once the menu item is available
			refreshIconAnimating = true;
		}
	}

	private void stopRefreshing()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshIconAnimating = false;
	}


	/**
	 * Carry the permission flow across the confirm dialog, the system settings screen and the
	 * permission callback; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The settings screen's result code is not used; write access is checked again with
	 * canWriteSettings, and only a complete pending pair continues to the storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch(requestCode)
		{
			case WRITE_SETTINGS_REQUEST:
			{
				if(canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					{
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The first result decides for the pending track. The pending pair is cleared afterwards in
	 * every case, including for requests passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case RINGTONE_REQUEST:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_SOUND_REQUEST:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
				}
				break;

			case ALARM_SOUND_REQUEST:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Permission request codes, which double as the pending action; WRITE_SETTINGS_REQUEST is
	 * separate because it returns through onActivityResult.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_SOUND_REQUEST = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Stores the pending action and track, then asks for confirmation before opening the system
	 * write-settings screen for this package. Declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener()
						  {
							  @Override public void onClick(DialogInterface dialog, int buttonId)
							  {
								  switch(buttonId)
								  {
									  case DialogInterface.BUTTON_POSITIVE:
										  Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										  requestIntent.setData(Uri.parse("package:com.welronor.com"));
										  startActivityForResult(requestIntent, WRITE_SETTINGS_REQUEST);
										  break;

									  default:
										  pendingRequestCode = -1;
										  pendingTrackIndex = -1;
										  break;

									  case DialogInterface.BUTTON_NEGATIVE:
										  pendingRequestCode = -1;
										  pendingTrackIndex = -1;
										  break;
								  }
							  }
						  },
				new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Three paths: storage already granted runs setAsSound immediately; a denial the platform says
	 * deserves an explanation shows a confirm dialog first; otherwise the system request is shown
	 * directly. The last two finish in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Check for permission
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
								  {
									  @Override public void onClick(DialogInterface dialog, int buttonId)
									  {
										  switch(buttonId)
										  {
											  case DialogInterface.BUTTON_POSITIVE:
												  ActivityCompat.requestPermissions(Audio93853.this,
														  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
														  pendingRequestCode);
												  // Callback is onRequestPermissionsResult
												  break;

											  default:
												  pendingRequestCode = -1;
												  pendingTrackIndex = -1;
												  break;

											  case DialogInterface.BUTTON_NEGATIVE:
												  pendingRequestCode = -1;
												  pendingTrackIndex = -1;
												  break;
										  }
									  }
								  },
						new DialogInterface.OnCancelListener()
						{
							@Override public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRequestCode);

				// Callback is onRequestPermissionsResult
			}
		}
		else
		{
			switch(requestCode)
			{
				case RINGTONE_REQUEST: setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE); break;
				case NOTIFICATION_SOUND_REQUEST: setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION); break;
				case ALARM_SOUND_REQUEST: setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM); break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Each entry's item id is the track position and its group id is the action, which
	 * onContextItemSelected reads back. The ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		if(null != playlist && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (null != audioItem)
			{
				menu.setHeaderTitle(audioItem.title);
				int trackInfoGroup = 6;
				menu.add(trackInfoGroup, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			int ringtoneGroup = 1;
			int notificationGroup = 2;
			int alarmGroup = 3;
			int shareGroup = 4;

			if (ringtoneEnabled && hasPhoneService())
				menu.add(ringtoneGroup, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(notificationGroup, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(alarmGroup, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(shareGroup, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position that onCreateItemContextMenu stored in it.
		int position = item.getItemId();
		if(position != -1)
		{
			final int RINGTONE = 1;
			final int NOTIFICATION_SOUND = 2;
			final int ALARM_SOUND = 3;
			final int SHARE = 4;
			final int TRACK_INFO = 6;
			final int DOWNLOAD = 11;
			final int QUEUE_FOR_DOWNLOAD = 12;
			final int CANCEL_DOWNLOAD = 13;
			final int PLAY = 14;
			final int USE_CACHE = 15;
			final int PAUSE = 16;
			final int STOP = 17;
			final int RESTART = 18;
			final int DELETE = 19;

			switch (item.getGroupId())
			{
				case TRACK_INFO:
					if(playlist != null)
					{
						AudioItem infoItem = playlist.getItem(position);
						if(null != infoItem)
						{
							trackInfoItem = infoItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;

				case RINGTONE:
					if (ringtoneEnabled)
					{
						// Write-settings access is needed before the storage permission, so its
						// absence routes to the settings screen first.
						if(canWriteSettings())
						{
							requestStoragePermission(RINGTONE_REQUEST, position);
						}
						else
						{
							requestWriteSettingsPermission(RINGTONE_REQUEST, position);
						}
					}
					break;

				case NOTIFICATION_SOUND:
					if (notificationEnabled)
					{
						if(canWriteSettings())
						{
							requestStoragePermission(NOTIFICATION_SOUND_REQUEST, position);
						}
						else
						{
							requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, position);
						}
					}
					break;

				case ALARM_SOUND:
					if (alarmEnabled)
					{
						if(canWriteSettings())
						{
							requestStoragePermission(ALARM_SOUND_REQUEST, position);
						}
						else
						{
							requestWriteSettingsPermission(ALARM_SOUND_REQUEST, position);
						}
					}
					break;

				case SHARE:
					if (shareEnabled)
					{
						Intent actionIntent = null;
						String listeningText = "";
						if (null != playlist)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (null != audioItem)
							{
								listeningText = getListeningText(audioItem);
								if (listeningText.length() == 0)
								{
									listeningText = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultIconRes));
								}

								actionIntent = new Intent(android.content.Intent.ACTION_SEND);
								actionIntent.setType("text/plain");
								actionIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (null != actionIntent)
						{
							startActivity(actionIntent);
						}
					}
					break;

				case DOWNLOAD:
				{
					if (null != playlist)
					{
						AudioItem currItem = playlist.getItem(position);

						if (null != currItem && currItem.isDownloadable() && !currItem.type.isLiveStream())
						{
							// Separate request codes from IdGenerator keep these pending intents
							// from replacing earlier ones that have an equal intent.
							int requestId = IdGenerator.next();
							Playlist currPlaylist = playlist;
							String title = currItem.title;

							boolean autoPlay = true;

							Intent playIntent = new Intent("com.welronor.com.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);

							if (null != currPlaylist)
							{
								playIntent.putExtra("com.welronor.com.extra.PLAYLIST_ID", currPlaylist.id);
							}

							playIntent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX", Audio93853_PlaylistManager.getActionPrefix());

							if (null != title && !title.isEmpty())
							{
								playIntent.putExtra("com.welronor.com.extra.TITLE", title);
							}

							// The play request carries a pending load intent, so the playlist can
							// be loaded from its saved file when the download's play intent runs.
							Intent loadIntent = Audio93853_PlaylistManager.createLoadIntent(this, "Audio93853_playlist.json");
							PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

							if (null != playPendingIntent)
							{
								if (null != cacheService)
								{
									cacheService.download(currItem.uri, false, true, playPendingIntent);
								}
								else
								{
									// With the cache service unbound, the download is requested by
									// intent, carrying the same play pending intent to run
									// afterwards.
									Intent cacheIntent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.welronor.com.extra.FROM_URI",  currItem.uri);
									cacheIntent.putExtra("com.welronor.com.extra.AUTOPLAY",  autoPlay);
									cacheIntent.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT",  playPendingIntent);
									startService(cacheIntent);
								}

								String eventName = getEventName();
								String activityTitle = getString(R.string.Audio93853_activity_title);
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case QUEUE_FOR_DOWNLOAD:
					if (null != playlist)
					{
						AudioItem currItem = playlist.getItem(position);

						// Add item to service queue for download...
						if (null != currItem && currItem.isDownloadable() && !currItem.type.isLiveStream())
						{
							if (null == cacheService)
							{
								Intent cacheIntent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.welronor.com.extra.FROM_URI", currItem.uri);
								cacheIntent.putExtra("com.welronor.com.extra.AUTOPLAY", false);

								startService(cacheIntent);
							}
							else
							{
								cacheService.queueDownload(currItem.uri);
							}
						}
					}
					break;

				case CANCEL_DOWNLOAD:
					if(null != playlist && null != cacheService)
					{
						AudioItem currItem = playlist.getItem(position);
						if (null != currItem)
						{
							cacheService.cancelDownload(currItem.uri);
						}
					}
					break;

				case PLAY:
				// Both choices simply play the track; playTrack decides through the service
				// whether a cached copy is used.
				case USE_CACHE:
				{
					playTrack(position);

					String eventName = getEventName();
					String activityTitle = getString(R.string.Audio93853_activity_title);
					break;
				}

				case PAUSE:
					if(null != audioService && null != playlist)
					{
						// Acts only on the row that is the current track of the playlist the
						// service is playing.
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case STOP:
					if(null != audioService && null != playlist)
					{
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				case RESTART:
					if(null != audioService && null != playlist)
					{
						boolean changed = false;

						boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
						// The current track of the playing list is also rewound to 0. In both
						// cases the cache record's size is set to 0, and the list is redrawn when
						// something changed.
						if(playlistsMatch && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if(null != cacheService)
							{
								cacheService.setItemSize(playlist.getItemUri(position), 0);
							}
							changed = true;
						}
						else if(null != cacheService)
						{
							cacheService.setItemSize(playlist.getItemUri(position), 0);
							changed = true;
						}

						if(changed)
						{
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (null != adapter)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case DELETE:
					if(null != playlist)
					{
						AudioItem currItem = playlist.getItem(position);
						if(null != currItem)
						{
							// With the cache service unbound, deletion is requested by intent
							// instead.
							if(null == cacheService)
							{
								Intent cacheIntent = new Intent("com.welronor.com.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.welronor.com.extra.FROM_URI", currItem.uri);

								startService(cacheIntent);
							}
							else
							{
								cacheService.deleteItem(currItem.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream, and that a ringtone goes to a phone, with a toast
	 * for each failure. It then starts SetRingtoneService with the item, the playlist folder and
	 * the sound type.
	 */
	private void setAsSound(int currentIndex, int soundType)
	{
		if(isExternalStorageMounted())
		{
			if(null != playlist)
			{
				AudioItem selectedItem = null;

				if(playlist.isValidIndex(currentIndex))
				{
					selectedItem = playlist.getItem(currentIndex);
				}

				if(null != selectedItem)
				{
					if(selectedItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					if(!hasPhoneService() && soundType == SOUND_TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

					ringtoneIntent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", selectedItem);
					ringtoneIntent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

					ringtoneIntent.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", soundType);

					startService(ringtoneIntent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * A color of -1 leaves the controls' background unchanged; the text color is always applied
	 * through the one-argument applyThemeColors.
	 */
	@Override
	protected final void applyThemeColors(int color, int textColor)
	{
		if(color != -1)	// -1 indicates no accent
		{
			this.controlsBackgroundColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(null != musicControls)
			{
				musicControls.setBackgroundColor(this.controlsBackgroundColor);
			}
		}

		applyThemeColors(textColor);
	}
}
