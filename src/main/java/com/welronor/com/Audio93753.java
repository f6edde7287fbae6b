/*
 * Shows an audio playlist with play, pause, previous, next, shuffle and repeat controls, and keeps
 * that display in step with a bound AudioService that does the actual playback. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by
 * Audio93753_PlaylistManager. That manager runs as a started service and reports back through
 * local broadcasts, which PlaylistManagerReceiver turns into a new playlist, an adapter refresh
 * and a hand-off to the service. onStart binds AudioService and AudioCacheService and registers
 * the three receivers, and onStop undoes all of it, so every service-dependent path null-checks
 * audioService. A track picked before the service connects is played by whichever of
 * onServiceConnected or refreshAdapter runs once both the playlist and the service exist.
 * Context-menu actions run track-info lookups, ringtone, notification and alarm setting behind the
 * needed permissions, sharing and cache operations.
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

/**
 * Passes itself three times to the PlaylistAdapter built in refreshAdapter, as context, as
 * class-name provider and as item click listener, and also serves as the click listener for every
 * control button wired up in onCreate.
 */
public class Audio93753 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ClassNamesProvider,
		PlaylistAdapter.ItemClickListener
{
	private static boolean flag = true;
	
	/**
	 * Static, so all instances of this activity share one policy; shouldShowAds asks it about the
	 * "none" key.
	 */
	private static AndromoActivity.AccessPolicy accessPolicy = new AndromoActivity.AccessPolicy();

	/**
	 * Dialog ids used with showDialog and removeDialog; onCreateDialog builds each dialog and
	 * onPrepareDialog fills it or starts the lookup it waits on.
	 */
	public static final int DIALOG_TRACK_INFO_LOADED = 2;
	public static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;
	
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult matches on it to resume a pending sound change.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	
	/**
	 * Background colour of the music controls bar, set only by applyThemeColors when it is given a
	 * colour other than -1.
	 */
	private int controlsBackgroundColor;
	
	// text shown in the track title view
	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy; it can be null
	 * before the first connection and the binder's reference can also yield null, so callers check
	 * it first.
	 */
	private AudioService audioService;
	
	// service receiver
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Set from bindService's return in onStart and again on connection, cleared in onStop; it
	 * decides whether onStop must unbind cacheConnection and whether onStart binds again.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service; the context menu's cache groups call it directly when set and fall back
	 * to sending intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	
	// ringtone receiver
	private SetRingtoneReceiver ringtoneReceiver;
	
	// playlist manager receiver
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Assigned in onCreate, before onStart uses it to register the three receivers and onStop to
	 * unregister them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Cancelled and cleared in onStop, so a running reconciliation stops at its next loop check.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Inflated when the loaded-track-info dialog is created; onPrepareDialog fills its rows and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info description, saved across recreation and reapplied by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * Texts of the track info dialog, filled by showShoutcastTrackInfo or showFileTrackInfo, kept
	 * across recreation through the saved state, and read by onPrepareDialog, where a null or
	 * empty value hides that row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose track info is being fetched: set by the track-info context item, read when the
	 * waiting dialog is prepared, cleared once a result is shown or the wait is cancelled, and
	 * saved as a parcelable so the lookup restarts after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so cancelling the waiting dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask metadataLoader;
	/**
	 * Written from the metadata task's error callback; isNewUrl compares stream URLs against it so
	 * a URL that last failed with a bad or missing status page skips the fetch and shows empty
	 * metadata instead.
	 */
	volatile String lastBadHtml;
	
	// true if the playlist came from the web
	// need to persist the flag
	private boolean playlistExpandable;
	
	/**
	 * When true, track 0 is played once both the playlist and the service exist; onCreate starts
	 * it as false and both consumers reset it after use.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Set when a non-configuration instance is being retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	
	// recycler view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// tools menu items
	private MenuItem refreshMenuItem;
	
	// true while the playlist is being refreshed
	// need to persist the flag
	private boolean refreshInProgress;
	
	// true if the playlist can be refreshed by the user
	// need to persist the flag
	private boolean needRefreshAction;
	
	/**
	 * True while the loaded track info dialog is up; its OK and cancel handlers clear it, it
	 * survives recreation, and onCreate uses it to pick the playlist's maximum age.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The activity's own playlist; onServiceConnected may swap it for the service's equivalent
	 * object so track info updated by playback is shown.
	 */
	private Playlist playlist;
	
	private InfoLoader cachedItemHolder;
	
	// progress listener
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	// track title
	private TextView trackTitleView;
	/**
	 * Looked up lazily, here and in showPlayingControls, because the controls come from a ViewStub
	 * inflated in onCreate.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 until onCreate reads the theme from ResourceHelper; the share actions pass it when
	 * falling back to the app name.
	 */
	int themeId = -1;
	
	// these are used to determine which file was selected when a context menu
	// item is selected, while waiting for the user to accept permission to access external
	// storage
	private int pendingType = -1;
	/**
	 * Together with pendingType, the position and sound type held while a permission or
	 * write-settings request is outstanding; both go back to -1 when the request finishes or is
	 * refused.
	 */
	private int pendingPosition = -1;
	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// handler for toast messages
	private Toast toast = null;
	
	/**
	 * Colour for active icons and the main controls; applyControlColor replaces both this and the
	 * off colour before they are used.
	 */
	private int shuffleIconColorOn = 0xDFFFFFFF;
	/**
	 * Colour for inactive shuffle and repeat icons, derived from the on colour by
	 * applyControlColor.
	 */
	private int shuffleIconColorOff = 0xDFFFFFFF;
	
	/**
	 * True between onServiceConnected and onStop or a disconnect; playTrack binds again only when
	 * it is false.
	 */
	private boolean serviceConnected = false;
	/**
	 * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
	 * time while a bind is still pending.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * Gate the ringtone, notification, alarm and share entries both when the context menu is built
	 * and when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = false;
	
	/**
	 * Controls whether the share action appears in the options menu; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareAvailable = false;
	
	/**
	 * Flipped on every blink so the current time alternates between shown and hidden.
	 */
	private boolean timeVisible = false;
	
	/**
	 * Created on the thread that constructs the activity, so posted runnables run on the UI thread
	 * even when a task callback posts them.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Rotation of the default display recorded at the end of onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * Index from the launching intent's AutoPlayTrack extra, or -1 for none; it is played at most
	 * once and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callbacks for AudioService; playTrack and onStart bind with this same object so
	 * onStop can unbind it in one call.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder binder)
		{
			// The binder is a ServiceBinder holding a reference to the service; that reference can
			// yield null, which is why the checks below test audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

			// Marked before anything else so a playTrack call made during the update below does
			// not bind a second time.
			serviceConnected = true;
			// set up the status update
			updatePlaybackUi();
			
			// Restarts the blinking time display when our playlist is the service's and playback
			// is paused.
			if (audioService != null &&
				isCurrentPlaylistActive() &&
				audioService.getState() ==
					AudioService.PlayerState.Paused)
			{
				if (hideTimeHandler != null)
				{
					hideTimeHandler.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				// note that we are testing to see if the playlists are equivalent,
				// not to see if they are the same playlist
				Playlist servicePlaylist =
					audioService.getPlaylist();

				// A non-empty service playlist with the same contents replaces ours; an absent or
				// empty one is given ours without starting playback. A service busy with a
				// different non-empty playlist is left alone.
				if (servicePlaylist != null &&
					servicePlaylist.size() != 0)
				{
					// use the service playlist since track info may have been updated
					// by playback
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						
						// Resets the start offset and turns off auto start so handing over the
						// playlist does not begin or resume playback by itself.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				
				// Runs only when a playlist already exists; otherwise refreshAdapter starts the
				// track once the playlist arrives. Launched with AutoPlayTrack 3, track 3 plays
				// here once and the field drops to -1 so a later reconnect does not replay it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// set the shuffle state
			a(getShuffleMode());
			
			// set the repeat state
			a(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the connected flag is cleared; serviceBinding stays set so onStart does not
			// bind again before onStop unbinds.
			serviceConnected = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

			// Set here as well as from bindService's return in onStart.
			cacheBound = true;
			// resume cache operation
			audioCacheService.setCurrentFile("audio_cache.dat");
			// Both cache file names are passed to the cache service on every connection.
			audioCacheService.mergeAndDeleteCache("Audio93753_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cachedItemHolder = null;
		}
	};
	
	// blinks the current time while playback is paused
	private BlinkTimer hideTimeHandler = new BlinkTimer(
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					// With timeVisible false the view goes invisible and the flag turns true, so
					// the next run shows it again.
					currentTimeView.setVisibility(timeVisible ?
						View.VISIBLE :
						View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		}
	);
	
	// repeats once a second and updates the progress
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getCurrentPosition();
					// A position of -1 is shown as "0:00" rather than formatted.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						
						String text = "0:00";
						setCurrentTimeText(text);
					}
					
					if (audioService.isPlaying())
					{
						// set recurring update
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Shows the progress action view when the refresh item exists and leaves the flag false; when
	 * the menu is not built yet it records true so onCreateOptionsMenu calls this again once the
	 * item exists.
	 */
	private void refreshMenuState()
	{
		boolean inProgress = true;
		
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			inProgress = false;
		}
		
		refreshInProgress = inProgress;
	}
	
	/**
	 * Drops the progress view and the flag together; called when expansion finishes or fails and
	 * in onStop.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		
		refreshInProgress = false;
	}
	
	// brings the app back in sync with the currently playing audio, if any
	private void updatePlaybackUi()
	{
		// Looked up again on each call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// if the audio service is active, initialize the control ui to match it
			if (audioService != null && isCurrentPlaylistActive())
			{
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					
					// A title that is set and differs from the no-track text, such as an error
					// message from the service, is kept; otherwise the service's now-playing text
					// is shown.
					if (trackTitleView != null && statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						// don't overwrite a status message
					}
					else
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int progress = audioService.getCurrentPosition();
					String text;
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						text = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					
					int duration = audioService.getDuration();
					// A duration of -1 is shown as "0:00".
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					
					if (audioService.isPlaying())
					{
						// Starts the once-a-second progress loop only while playing; a paused
						// position stays fixed until the next update.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// register listener
				seekBar.setOnSeekBarChangeListener(new
					SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress,
						boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// only safe to update the playing state if that playlist
							// is actually playing
							if (isCurrentPlaylistActive())
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				
				// Shows pause only when the service is playing; showPlayingControls also rechecks
				// that our playlist is the active one.
				showPlayingControls(audioService.isPlaying());
				return;
			}
			
			// no active service
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			showPlayingControls(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			hideTimeDisplay();
			
			// refresh the playlist adapter so we don't show the
			// active row just because we are reusing the view
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The playlist reaches the manager through its static setCurrentPlaylist, not the intent, so
	 * that setter is called before the SAVE action starts the service; the intent carries only the
	 * action and the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.welronor.com.Audio93753.PlaylistManager.action.SAVE",
			null, this, Audio93753_PlaylistManager.class);
		intent.putExtra(
			"com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93753_playlist.json");
		Audio93753_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Stops blinking and forces the time visible so a stop landing on a hidden blink phase does
	 * not leave it hidden.
	 */
	private void hideTimeDisplay()
	{
		if (hideTimeHandler != null && currentTimeView != null)
		{
			hideTimeHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * With title "T", artist "A", album "B" and year "Y" the name is "T (A, B, Y)". Without an
	 * artist it is "T (B, Y)", and with a year only "T (Y)". Streams append a space and the URL.
	 * Without a title the URL alone is used, and with neither the text is empty.
	 */
	private String getListeningToText(AudioItem item)
	{
		String listeningTimeText = "";
		if (item != null)
		{
			// Title "T" with only album "B" gives "T (B)"; the parentheses are added only when at
			// least one of artist, album and year is non-empty.
			String itemName = item.title;
			if (itemName != null && itemName.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear)
				{
					itemName += " (";
					
					if (hasArtist)
					{
						itemName += artist;
						
						if (hasAlbum)
						{
							itemName += ", " + album;
						}
						
						if (hasYear)
						{
							itemName += ", " + year;
						}
					}
					else
					{
						// album and year without artist
						if (hasAlbum)
						{
							itemName += album;
							
							if (hasYear)
							{
								itemName += ", " + year;
							}
						}
						else
						{
							// year and nothing else
							if (hasYear)
							{
								itemName += year;
							}
						}
					}
					
					itemName += ")";
				}
				
				if (item.isRemote())
				{
					if (itemName.length() > 0)
					{
						itemName += " ";
					}
					
					itemName += item.uri;
				}
				
				listeningTimeText = itemName;
			}
			else
			{
				// With no title the URI is used alone, without the artist, album and year part.
				itemName = item.uri;
				if (itemName != null && itemName.length() > 0)
				{
					listeningTimeText = item.uri;
				}
			}
		}
		
		// An empty result is returned unformatted so callers can test its length and fall back to
		// the app name.
		return listeningTimeText.length() > 0 ? getString(R.string.listening_to, listeningTimeText) : listeningTimeText;
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON file; callers pass 86400000 ms, which is 24
	 * hours, or 0 when onCreate restores a track info dialog. The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
			"com.welronor.com.Audio93753.PlaylistManager.action.LOAD",
			null, this, Audio93753_PlaylistManager.class);
		intent.putExtra(
			"com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93753_playlist.json");
		intent.putExtra(
			"com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Called from the metadata task's result listener; the loader and pending item are cleared at
	 * once so a later cancel of the waiting dialog does not act on a finished task, and the dialog
	 * work is posted to the UI thread.
	 */
	private void showShoutcastTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		metadataLoader = null;
		pendingItem = null;
		
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					
					// The empty metadata is recognised by identity with TrackMetadata.empty(); it
					// leaves the title alone and hides the stream status section.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String newLine = System.getProperty("line.separator");
						// For item title "Radio X" and song title "Song" the dialog title is
						// "Radio X", a blank line, then "Song"; an empty song title leaves just
						// "Radio X".
						trackInfoTitle = metadata.getSongTitle().length() > 0 ?
							item.title + newLine + newLine + metadata.getSongTitle() :
							item.title;
						
						// Builds five lines: online or offline from a non-zero status, current
						// with unique listeners, peak, maximum and bitrate, joined by the platform
						// line separator.
						trackInfoShoutcast = getString(
							(metadata.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline)) +
							newLine +
							getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners)) +
							newLine +
							getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)) +
							newLine +
							getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)) +
							newLine +
							getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// no ID3 data for Shoutcast
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					// showDialog reuses the created dialog and onPrepareDialog fills its rows from
					// the fields set above.
					showDialog(DIALOG_TRACK_INFO_LOADED);
					
					isNewUrl(item.uri);
				}
			});
		}
	}
	
	// shows the tags read from a file or an asset
	private void showFileTrackInfo(AudioItem item, TrackInfo info)
	{
		// Called from a track-info task listener, or posted after an asset fails to open. A null
		// info falls back to the item's own fields.
		metadataLoader = null;
		pendingItem = null;
		
		removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
		
		trackInfoTitle = item.title;
		// Tags read from the file win only when info is non-null; the title and description always
		// come from the item.
		trackInfoAlbum = info != null ? info.album : item.album;
		trackInfoArtist = info != null ? info.artist : item.artist;
		trackInfoYear = info != null ? info.year : item.year;
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;
		
		showingTrackInfo = true;
		
		showDialog(DIALOG_TRACK_INFO_LOADED);
	}
	
	// shuffle
	private void a(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					
					color = shuffleIconColorOff;
					break;
				
				case SHUFFLE:
					color = shuffleIconColorOn;
					break;

				default:
					button.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					
					button.setColorFilter(shuffleIconColorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies a shuffle mode to the local and service playlists, repaints the icon, saves the mode
	 * and shows the message if one is given.
	 */
	private void a(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			
			// The service playlist is shuffled separately only when it is not equal to the local
			// one, which has already been shuffled above; with no local playlist it is always
			// shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ?
				!servicePlaylist.equals(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		
		a(shuffleMode);
		
		// record the change in preferences
		SharedPreferences settings = getPreferences2();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Stored by enum name under PLAYLIST_MODE; getSavedShuffleMode reads it back with
				// valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	// repeat
	private void a(Playlist.RepeatMode repeatMode)
	{
		// OFF shows the plain repeat icon in the off colour, ONE_TRACK the repeat-one icon in the
		// on colour, and ALL_TRACKS the plain icon in the on colour.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					color = shuffleIconColorOff;
					break;
				
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = shuffleIconColorOn;
					break;
				
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
					color = shuffleIconColorOn;
					break;
				
				default:
					indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(shuffleIconColorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies a repeat mode to the service and the local playlist, repaints the indicator, saves
	 * the mode under REPEAT_MODE and shows the message if one is given.
	 */
	private void a(Playlist.RepeatMode repeatMode, String message)
	{
		// tell the service to repeat
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		// set the playlist to repeat
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		a(repeatMode);
		
		// record the change in preferences
		SharedPreferences settings = getPreferences2();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back press
	 * or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	// shows either the play or the pause button
	private void showPlayingControls(boolean playing)
	{
		// The pause button is shown only when playing and our playlist is the service's; exactly
		// one of play and pause is visible afterwards.
		playing = playing && isCurrentPlaylistActive();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			
			pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * True only when the cache service is bound and the path it maps the name to exists on disk; a
	 * null or empty name gives false.
	 */
	private boolean isCachedFile(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 &&
			new File(audioCacheService.getItemPath(path)).exists();
	}
	
	/**
	 * A null URL counts as not new, so a stream item without a URI goes straight to empty
	 * metadata.
	 */
	private boolean isNewUrl(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Type 1, 2 and 3 stand for ringtone, notification and alarm; the type also serves as the
	 * permission request code so onRequestPermissionsResult's cases line up with it. Position and
	 * type are stored first because the permission answer arrives later in a separate callback.
	 */
	private void setSoundWithPermission(int type, int position)
	{
		this.pendingType = type;
		this.pendingPosition = position;
		
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier denial a confirmation explains the need first; OK then requests the
			// permission with the pending type as code, and cancel or dismissal clears the pending
			// values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// tell user why permission is necessary and show dialog
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio93753.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Audio93753.this.pendingType);
								return;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio93753.this.pendingType = -1;
								Audio93753.this.pendingPosition = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Audio93753.this.pendingType = -1;
						Audio93753.this.pendingPosition = -1;
					}
				});
				return;
			}
			
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		
		// Already granted: the sound is set right away and the pending values are cleared.
		switch (type)
		{
			case 1:
				setSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			
			case 2:
				setSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			
			case 3:
				setSound(position, RingtoneManager.TYPE_ALARM);
				break;
			
			default:
				break;
		}
		
		this.pendingType = -1;
		this.pendingPosition = -1;
	}
	
	// keeps the service on the loaded playlist and its current track
	private void preparePlaylistService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.equals((Object)playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if it still points at the item the
					// service reports as current; otherwise that item is looked up in the new
					// list, first as an item and then by URI. Playing index 4 that sits at 6 in
					// the new list makes 6 current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Copies the player state so the new list shows the same playing or paused state
				// as the service.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * One Toast is reused and only its text replaced, so rapid messages replace each other instead
	 * of queueing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Keeps the pending sound change and asks the user to allow writing system settings; OK opens
	 * the system screen for this package and the answer arrives in onActivityResult under
	 * WRITE_SETTINGS_REQUEST.
	 */
	private void requestWriteSettings(int type, int position)
	{
		this.pendingType = type;
		this.pendingPosition = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.welronor.com"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						return;
					
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio93753.this.pendingType = -1;
						Audio93753.this.pendingPosition = -1;
						return;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				Audio93753.this.pendingType = -1;
				Audio93753.this.pendingPosition = -1;
			}
		});
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * A colour of -1 takes the text colour of the toolbar theme; without a toolbar theme the on
	 * colour keeps its previous value. The off colour is the toolbar theme's secondary text colour
	 * derived from the on colour, or the on colour itself.
	 */
	private void applyControlColor(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				shuffleIconColorOn = color;
			}
		}
		else
		{
			shuffleIconColorOn = color;
		}
		
		shuffleIconColorOff = shuffleIconColorOn;
		
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			shuffleIconColorOff = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.createThemedContext(this, toolbarTheme), shuffleIconColorOn);
		}
		
		// Transport buttons, title and times take the on colour; shuffle and repeat start with the
		// off colour until the a methods repaint them for the current modes.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(shuffleIconColorOn, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(shuffleIconColorOn, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(shuffleIconColorOn);
		}
		
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(shuffleIconColorOn);
		}
		
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(shuffleIconColorOn, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(shuffleIconColorOn, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(shuffleIconColorOff, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(shuffleIconColorOff, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(shuffleIconColorOn);
		}
	}
	
	/**
	 * Checks run in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and for ringtones a telephony-capable device; the first failure shows a long toast
	 * and returns. SetRingtoneService then does the work and reports back through
	 * SetRingtoneReceiver.
	 */
	private void setSound(int position, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG)
				.show();
			return;
		}
		
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem selectedItem = null;
		if (playlist.isValidIndex(position))
		{
			selectedItem = playlist.getItem(position);
		}
		
		if (selectedItem == null)
		{
			Toast.makeText(this,
				R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
				.show();
			return;
		}
		
		if (selectedItem.type.isLiveStream())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream,
				getSoundTypeName(type)), Toast.LENGTH_LONG)
				.show();
			return;
		}
		
		// a ringtone can't be set on a device without telephony
		if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this,
				R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		// launch intent service to set ringtone
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	// play the item at position
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		// The item comes from the adapter, which holds the same playlist object after
		// refreshAdapter.
		AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		
		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent svc = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			svc.putExtra("com.welronor.com.extra.TRACK_INDEX", position);
			startService(svc);
			
			// Cleared so setTrackTitle looks the view up again.
			trackTitleView = null;
			// If not yet connected the playlist connection is bound, and its onServiceConnected
			// call refreshes the controls instead of doing it here.
			if (!serviceConnected)
			{
				serviceBinding = true;
				bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			updatePlaybackUi();
		}
	}
	
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int stringId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return getString(stringId);
	}
	
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Puts a playlist skeleton, with path, modes and activity class, into the manager's static
	 * slot and sends the resource array ids with SAVE_AFTER_EXPANDING, so the manager fills and
	 * saves it. The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.welronor.com.Audio93753.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio93753_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio93753/playlist_7";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		
		Audio93753_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio93753_track_files);
		intent.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio93753_track_titles);
		intent.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio93753_track_descriptions);
		intent.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio93753_track_types);
		intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME",
			"Audio93753_playlist.json");
		intent.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		refreshMenuState();
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row and plays any pending autoplay track.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_audio93753));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist =
					playlist.isSameAs(audioService.getPlaylist());
				
				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so playback in progress is not interrupted; in either case the request is
				// consumed. autoPlayTrack 2 while the service plays another list is dropped
				// without playing.
				if (audioService.isStopped() ||
					audioService.isPaused() && !isCurrentPlaylist)
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				
				boolean isCurrentPlaylist =
					playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() ||
					audioService.isPaused() && !isCurrentPlaylist)
				{
					playTrack(0);
				}
			}
			
			autoPlayPending = false;
		}
	}
	
	// helper method to open a shared preferences object
	private SharedPreferences getPreferences2()
	{
		return getSharedPreferences(
			"com.welronor.com.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * getSavedRepeatMode defaults to OFF whenever preferences open, so the playlist and service
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			repeatMode = playlist != null ?
				playlist.repeatMode :
				(audioService != null ?
				audioService.getRepeatMode() :
				Playlist.RepeatMode.OFF);
		}
		
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			shuffleMode = playlist != null ?
				playlist.shuffleMode :
				(audioService != null ?
				audioService.getShuffleMode() :
				Playlist.ShuffleMode.SEQUENTIAL);
		}
		
		return shuffleMode;
	}
	
	/**
	 * A stored string that is not a RepeatMode constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences settings = getPreferences2();
		return settings != null ?
			Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) :
			null;
	}
	
	/**
	 * A stored string that is not a ShuffleMode constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences settings = getPreferences2();
		return settings != null ?
			Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) :
			null;
	}
	
	/**
	 * Reads the row index saved by saveListPosition, defaulting to the top.
	 */
	private void restoreListPosition()
	{
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's player state name and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// save the index of the first visible row
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Compares contents through isSameAs, not identity, so a reloaded copy of the same list still
	 * counts as active.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Write-settings permission exists only from Android M on; below that it is treated as
	 * granted.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite(this) : true;
	}
	
	/**
	 * False only when a TelephonyManager exists and reports no phone type, which is the case where
	 * ringtone setting is refused and its menu entry is left out.
	 */
	private boolean isPhoneIdle()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null ||
			manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * -1 for the text colour leaves the controls background unchanged; the button colour goes to
	 * applyControlColor, which handles -1 itself.
	 */
	@Override
	protected final void applyThemeColors(int textColor, int buttonSrcColor)
	{
		if (textColor != -1)
		{
			controlsBackgroundColor = textColor;
			
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null)
			{
				controlsView.setBackgroundColor(controlsBackgroundColor);
			}
		}
		
		applyControlColor(buttonSrcColor);
	}
	
	/**
	 * Each entry's group id selects the action and its item id carries the playlist position;
	 * onContextItemSelected switches on the group. The track info entry is added only when the
	 * item exists.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && isPhoneIdle())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}
	
	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
		getEventName();
		getString(R.string.Audio93753_activity_title);
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio93753_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		return accessPolicy.isAllowed(this, "none");
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * After the write-settings screen the sound change is retried through setSoundWithPermission,
	 * which may still ask for storage permission; without the setting the pending change is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			// check the user's choice
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingPosition != -1)
				{
					setSoundWithPermission(pendingType, pendingPosition);
				}
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			// Play hands the service our playlist and starts it at the current index, or at 0
			// without a playlist.
			if (id == R.id.play)
			{
				// put the current playlist into the service and start it
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent svc = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					svc.putExtra("com.welronor.com.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					svc.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
					startService(svc);
					
					getEventName();
					getString(R.string.Audio93753_activity_title);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// go to previous track
				if (isCurrentPlaylistActive())
				{
					startService(new Intent(audioService.getRewindAction(),
						null, this, audioService.getClass()));
				}
				else
				{
					// change the current track in the playlist without interrupting
					// currently playing audio
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// go to next track
				if (isCurrentPlaylistActive())
				{
					startService(new Intent(audioService.getSkipAction(),
						null, this, audioService.getClass()));
				}
				else
				{
					// change the current track in the playlist without interfering with
					// the currently playing audio
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					a(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					a(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// repeat off/one/all
				switch (getRepeatMode())
				{
					case OFF:
						a(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						a(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						a(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					
					default:
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int menuItemId = item.getItemId();
		// An item id of -1 carries no playlist position, so it is passed to the superclass.
		if (menuItemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		int menuCategoryId = item.getGroupId();
		switch (menuCategoryId)
		{
			// Stores the item and opens the waiting dialog; the lookup itself starts when that
			// dialog is prepared.
			case 6:
				// show track info
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(menuItemId);
					if (playlistItem != null)
					{
						pendingItem = playlistItem;
						showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					}
				}
				break;
			
			case 1:
				// Each sound group opens the write-settings screen first when the app may not
				// write settings, and goes through the storage permission step otherwise.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(1, menuItemId);
					}
					else
					{
						requestWriteSettings(1, menuItemId);
					}
				}
				break;
			
			case 2:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, menuItemId);
					}
					else
					{
						requestWriteSettings(2, menuItemId);
					}
				}
				break;
			
			case 3:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, menuItemId);
					}
					else
					{
						requestWriteSettings(3, menuItemId);
					}
				}
				break;
			
			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						// Shares the item's listening text, or the app name when that text is
						// empty, as plain text.
						AudioItem shareItem = playlist.getItem(menuItemId);
						if (shareItem != null)
						{
							String listeningTimeText = getListeningToText(shareItem);
							if (listeningTimeText.length() == 0)
							{
								listeningTimeText = getString(R.string.listening_to,
									ResourceHelper.getAppName(this, themeId));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTimeText);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			
			// Downloads the item and has the cache service start playback once done through a
			// prepared PendingIntent.
			case 11:
				// download the item and play it when done
				if (playlist != null)
				{
					AudioItem cacheItem = playlist.getItem(menuItemId);
					
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator, because
						// PendingIntents differing only in extras would otherwise resolve to the
						// same one.
						final int actionRequest = IdGenerator.next();
						
						Playlist queue = playlist;
						String itemTitle = cacheItem.title;
						Intent playIntent = new Intent("com.welronor.com.audio.action.PLAY", null,
							this, AudioService.class);
						playIntent.putExtra("com.welronor.com.extra.TRACK_INDEX",
							menuItemId);
						playIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
						
						if (queue != null)
						{
							playIntent.putExtra("com.welronor.com.extra.PLAYLIST_ID",
								queue.id);
						}
						
						playIntent.putExtra(
							"com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX",
							Audio93753_PlaylistManager.getActionPrefix());
						
						if (itemTitle != null && !itemTitle.isEmpty())
						{
							playIntent.putExtra("com.welronor.com.extra.TITLE",
								itemTitle);
						}
						
						// the service needs to be able to load the playlist again
						Intent playlistIntent =
							Audio93753_PlaylistManager.createLoadIntent(this,
							"Audio93753_playlist.json");
						
						playIntent.putExtra(
							"com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
							playlistIntent, 0));
						
						PendingIntent pendingPlayIntent =
							PendingIntent.getService(this, actionRequest,
							playIntent, 0);
						
						if (pendingPlayIntent != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true carries the pending play intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(cacheItem.uri,
									false, true, pendingPlayIntent);
							}
							else
							{
								Intent intent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.welronor.com.extra.FROM_URI",
									cacheItem.uri);
								intent.putExtra("com.welronor.com.extra.AUTOPLAY", true);
								intent.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT",
									pendingPlayIntent);
								
								startService(intent);
							}
							
							getEventName();
							getString(R.string.Audio93753_activity_title);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			
			// Queues the download without autoplay, directly or through a DOWNLOAD intent with
			// AUTOPLAY false.
			case 12:
				// queue the item for download
				if (playlist != null)
				{
					AudioItem cacheItem = playlist.getItem(menuItemId);
					
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welronor.com.extra.FROM_URI",
								cacheItem.uri);
							intent.putExtra("com.welronor.com.extra.AUTOPLAY", false);
							
							startService(intent);
						}
						else
						{
							audioCacheService.queueDownload(cacheItem.uri);
						}
					}
				}
				break;
				
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				// stop the item from downloading and remove it from the queue
				if (playlist != null && audioCacheService != null)
				{
					AudioItem cacheItem = playlist.getItem(menuItemId);
					
					if (cacheItem != null)
					{
						audioCacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;
			
			case 14:
			case 15:
				playTrack(menuItemId);
				getEventName();
				getString(R.string.Audio93753_activity_title);
				break;
				
			// Pause and stop are sent only when the chosen item is the current one of our playlist
			// in the service.
			case 16:
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(menuItemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					
					startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				}
				break;
				
			case 17:
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(menuItemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
				break;
			
			// Resets the item to the start: the current playing item is also sought to 0 in the
			// service, and the cache service, when bound, records a size of 0 for the item's URI.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(menuItemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getItemUri(menuItemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getItemUri(menuItemId), 0);
						changed = true;
					}
					
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			
			// Deletes the item's cached file, directly or through a DELETE intent.
			case 19:
				// delete the item from the cache
				if (playlist != null)
				{
					AudioItem cacheItem = playlist.getItem(menuItemId);
					
					if (cacheItem != null)
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.welronor.com.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welronor.com.extra.FROM_URI",
								cacheItem.uri);
							
							startService(intent);
						}
						else
						{
							audioCacheService.deleteItem(cacheItem.uri);
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		// Every handled group reports the selection as consumed.
		return true;
	}
	
	/**
	 * Inflates the controls, wires the buttons, restores saved state and then either builds the
	 * playlist at once or starts or awaits the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio93753_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps whatever id its own layout gives it.
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeId == -1)
		{
			themeId = ResourceHelper.getThemeId(this);
		}
		
		// true if the track info dialog was showing or being prepared
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// A pending lookup also counts as restoring track info, so the playlist load below
			// uses maximum age 0 in that case too.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			// A refresh that was running when the state was saved is stored under this key and
			// shown again once the menu exists.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		// The launching intent's autoplay index is read only on a fresh start, so recreation does
		// not replay it.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// With the manager idle, resource arrays that describe a web playlist lead to loading the
		// saved copy, and any other playlist is built from the arrays and shown at once.
		if (!Audio93753_PlaylistManager.isLoadingOrExpanding(this))
		{
			// try to figure out if this is supposed to be a web playlist
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio93753_track_types, R.array.Audio93753_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// try to load a saved list
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio93753/playlist_7";
				expander = expander.fromResources(this,
					R.array.Audio93753_track_files,
					R.array.Audio93753_track_titles,
					R.array.Audio93753_track_descriptions,
					R.array.Audio93753_track_types);
				
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				
				playlist = expander.build();
				
				// show the new list
				refreshAdapter();
			}
		}
		else
		{
			// a playlist manager is running in the background
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio93753_track_types, R.array.Audio93753_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio93753_PlaylistManager.isExpanding(this))
			{
				refreshMenuState();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 takes the control colours from the toolbar theme.
		applyControlColor(-1);
	}
	
	/**
	 * The loaded dialog gets its contents in onPrepareDialog; the waiting dialog cancels the
	 * running lookup when the user backs out of it.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO_LOADED:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							// Clearing the flag keeps a closed dialog from being restored after
							// recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				
				break;
			
			case DIALOG_WAITING_FOR_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// cancel operation
						if (metadataLoader != null)
						{
							metadataLoader.cancel(true);
							metadataLoader = null;
							pendingItem = null;
							
							removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
						}
					}
				});
				
				break;
			
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share action is shown as an always-visible icon only when shareAvailable; otherwise
		// it is removed.
		if (shareAvailable)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// only show the refresh action if the playlist can be refreshed
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshInProgress)
			{
				refreshMenuState();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Cancels any info lookup and drops the pending item so no dialog is shown after the activity
	 * is gone.
	 */
	@Override
	public void onDestroy()
	{
		if (metadataLoader != null)
		{
			metadataLoader.cancel(true);
			metadataLoader = null;
		}
		
		pendingItem = null;
		audioService = null;
		
		hideTimeHandler.stop();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			
			case R.id.refresh:
				// The list position is saved before expanding so the reloaded list can scroll back
				// to it.
				saveListPosition();
				expandPlaylist();
				
				getEventName();
				getString(R.string.Audio93753_activity_title);
				
				handled = true;
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					a(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					a(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					a(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			
			case R.id.share:
				String listeningTimeText = "";
				// Shares the service's now-playing text, with the stream URL appended for remote
				// items; without a prepared service it uses the playlist's current item; failing
				// both, the app name.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null &&
						title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						listeningTimeText =
							getString(R.string.listening_to, title);
					}
					
					// if the current track is a stream, add the url
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (listeningTimeText.length() > 0)
						{
							listeningTimeText += " ";
						}
						
						listeningTimeText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listeningTimeText =
						getListeningToText(playlist.getCurrentItem());
				}
				
				if (listeningTimeText.length() == 0)
				{
					listeningTimeText = getString(R.string.listening_to,
						ResourceHelper.getAppName(this, themeId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTimeText);
				
				startActivity(shareIntent);
				handled = true;
				break;
			
			case R.id.shuffle_mode_off:
				a(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			case R.id.shuffle_mode_on:
				a(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
				handled = true;
				break;
			
			default:
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Saves scroll position, player state and current track each time the activity leaves the
		// foreground.
		saveListPosition();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO_LOADED)
		{
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			
			TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (view != null)
			{
				view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
					getString(R.string.track_has_no_title));
			}
			
			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Artist, album, year, stream status and description each show heading, line and text
			// only for a non-empty value, and hide all three otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeadingView != null)
				{
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				
				if (artistView != null)
				{
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeadingView != null)
				{
					artistHeadingView.setVisibility(View.GONE);
				}
				
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				
				if (artistView != null)
				{
					artistView.setVisibility(View.GONE);
				}
			}
			
			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeadingView != null)
				{
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				
				if (albumView != null)
				{
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeadingView != null)
				{
					albumHeadingView.setVisibility(View.GONE);
				}
				
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				
				if (albumView != null)
				{
					albumView.setVisibility(View.GONE);
				}
			}
			
			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeadingView != null)
				{
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				
				if (yearView != null)
				{
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeadingView != null)
				{
					yearHeadingView.setVisibility(View.GONE);
				}
				
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				
				if (yearView != null)
				{
					yearView.setVisibility(View.GONE);
				}
			}
			
			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView)trackInfoView
				.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeadingView != null)
				{
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				
				if (shoutcastView != null)
				{
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeadingView != null)
				{
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				
				if (shoutcastView != null)
				{
					shoutcastView.setVisibility(View.GONE);
				}
			}
			
			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView)trackInfoView
				.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeadingView != null)
				{
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				
				if (descriptionView != null)
				{
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					
					final ScrollView scrollview =
						(ScrollView)trackInfoView.findViewById(R.id.scrollview);
					
					if (scrollview != null)
					{
						// Posted so the saved offset is applied after the view is laid out.
						scrollview.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeadingView != null)
				{
					descriptionHeadingView.setVisibility(View.GONE);
				}
				
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				
				if (descriptionView != null)
				{
					descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_WAITING_FOR_TRACK_INFO)
		{
			// Picks the lookup from the item: a stream fetches its status page, an asset is read
			// from the APK, and anything else is read as a file by URI.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream URL that last failed with a bad or missing status page is not
					// fetched again; empty metadata is shown at once.
					if (isNewUrl(item.uri))
					{
						pendingItem = item;
						
						MetadataFetchTask task = new MetadataFetchTask(
							new MetadataFetchTask.ResultListener()
						{
							@Override
							public void onResult(TrackMetadata metadata)
							{
								showShoutcastTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code)
							{
								// Only codes -3 and -1 keep the URL in lastBadHtml; other
								// failures are dropped.
								if (code == MetadataFetchTask.BAD_STATUS_PAGE || code == MetadataFetchTask.NO_STATUS_PAGE)
								{
									lastBadHtml = url;
								}
							}
						});
						metadataLoader = task;
						task.execute(item.uri);
						return;
					}
					
					showShoutcastTrackInfo(item, TrackMetadata.empty());
					return;
				}
				
				pendingItem = item;
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						showFileTrackInfo(item, info);
					}
				};
				
				// Asset names are prefixed with the playlist folder: folder "music" and URI
				// "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3".
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					metadataLoader = task;
					try
					{
						String fileName = item.uri;
						String folderPath = playlist != null ? playlist.folder : null;
						if (folderPath != null && !"".equals(folderPath))
						{
							fileName = folderPath + "/" + fileName;
						}
						
						AssetFileDescriptor afd = getAssets().openFd(fileName);
						task.execute(afd);
						return;
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						
						metadataLoader = null;
						pendingItem = null;
						
						if (mainHandler != null)
						{
							// When the asset cannot be opened, the dialog is shown from the item's
							// own fields by passing null info.
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showFileTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				
				FileInfoTask task = new FileInfoTask(listener);
				metadataLoader = task;
				task.execute(item.uri);
				return;
			}
			
			// With no pending item the waiting dialog is removed in a posted step, after
			// preparation has finished.
			if (mainHandler != null)
			{
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the current modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleOptions = menu.findItem(R.id.shuffle_mode);
		if (shuffleOptions != null)
		{
			SubMenu shuffleSubMenu = shuffleOptions.getSubMenu();
			if (shuffleSubMenu != null)
			{
				MenuItem shuffleMode = shuffleSubMenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				if (shuffleMode != null)
				{
					shuffleMode.setChecked(true);
				}
			}
		}
		
		MenuItem repeatOptions = menu.findItem(R.id.repeat_mode);
		if (repeatOptions != null)
		{
			SubMenu repeatSubMenu = repeatOptions.getSubMenu();
			if (repeatSubMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					
					default:
						break;
				}
				
				MenuItem repeatMode = repeatSubMenu.findItem(itemId);
				if (repeatMode != null)
				{
					repeatMode.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// Codes 1 to 3 come from setSoundWithPermission; on a grant the sound is set for the
		// stored position, and on a denial nothing happens.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Pending values are cleared for every request code, including those passed to the
		// superclass.
		pendingType = -1;
		pendingPosition = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// only set up a new list if we have a web playlist
		if (playlistExpandable)
		{
			AdManager.reset();
			
			PlaylistStatus status = Audio93753_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise the stored
		// field value is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// statusText can be null
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds both services unless already bound or binding, registers each receiver only if it is
	 * not already registered, and then syncs the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceConnected && !serviceBinding)
		{
			serviceBinding = true;
			
			// Bound with the START action and player type 0; the ServiceConnection then delivers
			// the service and the playback hand-off.
			Intent svc = new Intent("com.welronor.com.audio.action.START", null, this, AudioService.class);
			svc.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
			bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound too: cancelling a download and resetting a track's position
		// need it.
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welronor.com.broadcast.STATE_CHANGED");
			filter.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
			filter.addAction("com.welronor.com.broadcast.TRACK_CHANGED");
			filter.addAction("com.welronor.com.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welronor.com.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welronor.com.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.welronor.com.Audio93753.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welronor.com.Audio93753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welronor.com.Audio93753.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welronor.com.Audio93753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welronor.com.Audio93753.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updatePlaybackUi();
	}

	/**
	 * Saves a web playlist unless the manager is already saving or expanding, then undoes
	 * everything onStart set up and drops view references.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Audio93753_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
	
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A completed or pending bind is undone here, and both flags are reset so onStart binds again.
		if (serviceConnected || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Receivers are nulled after unregistering so onStart registers new ones.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	
		// clear references
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	// receives the result of setting a ringtone
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.welronor.com.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	// receives messages from the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Loaded and expanded playlists replace ours while keeping the saved modes; a load failure
		 * falls back to expanding from resources; an expansion error stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			// true if the service should be given the new playlist
			boolean syncService = true;
			
			if ("com.welronor.com.Audio93753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service gets the new list only when it already holds a list matching our old
				// one, or none; with no service at all syncService stays false, so the setPlaylist
				// call below is not reached with a null service.
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSameAs(playlist))
				{
					syncService = false;
				}
				
				// preserve state data since we want to change the playlist without restarting the app
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio93753_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					preparePlaylistService(playlist);
					
					refreshAdapter();
					
					a(getShuffleMode());
					a(getRepeatMode());
					
					// A freshly loaded playlist is saved straight back, which the expanded path
					// leaves to the manager's save-after-expanding option.
					savePlaylist();
					
					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updatePlaybackUi();
					
					// if the media player is paused, blink the time display
					if (audioService != null &&
						isCurrentPlaylistActive() &&
						audioService.getState() ==
						AudioService.PlayerState.Paused)
					{
						if (hideTimeHandler != null)
						{
							hideTimeHandler.start();
						}
					}
				}
				return;
			}
			
			if ("com.welronor.com.Audio93753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			
			if ("com.welronor.com.Audio93753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSameAs(playlist))
				{
					syncService = false;
				}
				
				// preserve state data since we want to change the playlist without restarting the app
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist expandedPlaylist = Audio93753_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					preparePlaylistService(playlist);
					
					refreshAdapter();
					
					a(getShuffleMode());
					a(getRepeatMode());
					
					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshAnimation();
				return;
			}
			
			// Only the ERROR broadcast reaches the status check; PLAYLIST_SAVED needs no handling.
			if (!"com.welronor.com.Audio93753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.welronor.com.Audio93753.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra(
					"com.welronor.com.PlaylistManager.extra.STATUS");
				
				if (status != null)
				{
					// Only ERROR_EXPANDING acts, by stopping the spinner; a status string that is
					// not a PlaylistStatus name makes valueOf throw.
					switch (PlaylistStatus.valueOf(status))
					{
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	// receives status events from the service when this playlist is the current one
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			// Broadcasts about another playlist are ignored so they do not change this activity's
			// controls.
			if (!isCurrentPlaylistActive())
			{
				// this isn't the current playlist
				return;
			}
			
			if ("com.welronor.com.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.welronor.com.extra.STATE");
				intent.getIntExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
				
				// Preparing shows pause and zeroes progress; Stopped zeroes progress, shows play
				// and clears any shown title; Playing resyncs from the service; Paused shows play
				// and starts the blinking time.
				switch (AudioService.PlayerState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						showPlayingControls(true);
						
						hideTimeDisplay();
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						break;
						
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
					
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						showPlayingControls(false);
						hideTimeDisplay();
						
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						// make sure the controls are synced with what is going on
						updatePlaybackUi();
						
						showPlayingControls(true);
						
						hideTimeDisplay();
						break;
						
					case Paused:
						showPlayingControls(false);
						if (hideTimeHandler != null)
						{
							hideTimeHandler.start();
						}
						break;
					
					default:
						break;
				}
				
				// Every state change redraws the list so the playing row's marker follows it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					// make sure the row gets refreshed to reflect the new state
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			
			if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText =
					intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");
					
				// An empty now-playing text becomes the no-track label; after a stop, new text is
				// replaced by an empty title whenever a title other than the no-track label is
				// already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// ignore the text sent after stopping if a track title is already shown
					if (audioService != null && audioService.getState() ==
						AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				
				setTrackTitle(nowPlayingText);
				return;
			}
			
			// TRACK_CHANGED is not handled; an ERROR broadcast's message, when present, replaces
			// the title.
			if (!"com.welronor.com.broadcast.TRACK_CHANGED".equals(action) &&
				"com.welronor.com.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	
	// brings the cache states of the playlist items in line with the cache and the player
	final class CacheSyncTask extends AsyncTask
	{
		Audio93753 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean needsRefresh = false;
			
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean downloadingAllowed = CacheSettings.isCacheEnabled();
				boolean queueingAllowed = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the items are compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = isCurrentPlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
					
					int count = activity.playlist.size();
					// isCancelled is checked per item so a cancel from onStop ends the walk
					// between items.
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem listItem = activity.playlist.getItem(index);
						if (listItem == null)
						{
							continue;
						}
						
						String downloadUrl = listItem.uri;
						boolean isCurrentItem = listItem.isSameAs(currentItem);
						
						if (activity.audioCacheService.hasItem(downloadUrl))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(downloadUrl);
							if (cacheItem.cached)
							{
								// the pinned file is gone - remove the flag
								if (!(downloadingAllowed && activity.isCachedFile(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemFlag(downloadUrl, false);
									needsRefresh = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded item whose file still exists and caching is enabled
								// is pinned; otherwise its state drops to NONE.
								if (downloadingAllowed && activity.isCachedFile(cacheItem.fileName))
								{
									activity.audioCacheService.setItemFlag(downloadUrl, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(downloadUrl,
										CacheItem.CacheState.NONE);
								}
								
								needsRefresh = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are queued again only with auto download on and only if
							// they are downloadable and not a live stream; playing or streaming
							// marks on items that are not the service's current one become
							// STOPPED.
							if (queueingAllowed && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (listItem.isDownloadable() && !listItem.type.isLiveStream())
								{
									activity.audioCacheService.queueDownload(listItem.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING) &&
								(!isCurrentPlaylist || !isCurrentItem))
							{
								activity.audioCacheService.setItemStatus(
									downloadUrl, CacheItem.CacheState.STOPPED);
								needsRefresh = true;
							}
						}
						
						// fix the status to match what the service is doing now
						if (isCurrentPlaylist && isCurrentItem)
						{
							// The current item takes STREAMING or PLAYING from the service while
							// it plays and PAUSED while it is paused; in any other service state
							// it is left unchanged.
							CacheItem.CacheState playState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									playState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									playState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								
								playState = CacheItem.CacheState.PAUSED;
							}
							
							activity.audioCacheService.setItemStatus(downloadUrl, playState);
							needsRefresh = true;
						}
					}
				}
				else
				{
					// no service
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem listItem = activity.playlist.getItem(index);
						if (listItem == null)
						{
							continue;
						}
						
						String downloadUrl = listItem.uri;
						
						if (!activity.audioCacheService.hasItem(downloadUrl))
						{
							continue;
						}
						
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(downloadUrl);
						if (cacheItem.cached)
						{
							if (downloadingAllowed && activity.isCachedFile(cacheItem.fileName))
							{
								continue;
							}
							
							activity.audioCacheService.setItemFlag(downloadUrl, false);
						}
						else
						{
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
							{
								continue;
							}
							
							if (downloadingAllowed && activity.isCachedFile(cacheItem.fileName))
							{
								activity.audioCacheService.setItemFlag(downloadUrl, true);
							}
							else
							{
								activity.audioCacheService.setItemStatus(downloadUrl,
									CacheItem.CacheState.NONE);
							}
						}
						
						needsRefresh = true;
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
		
			return needsRefresh;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * The list is redrawn only when the task was not cancelled, something changed and the list
		 * view still exists.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needsRefresh = (Boolean)result;
			if (!isCancelled() && needsRefresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					// make sure the row gets refreshed to reflect the new state
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
