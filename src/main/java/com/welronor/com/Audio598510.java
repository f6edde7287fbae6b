/*
 * Shows one playlist of audio tracks with music controls, and drives playback and caching through
 * two bound services, AudioService and AudioCacheService. Playlist loading, saving and expanding
 * are handed to Audio598510_PlaylistManager through intents. The manager passes playlists back
 * through its static current playlist and a local broadcast. onStart binds both services and
 * registers the broadcast receivers, and onStop saves the playlist, unbinds and unregisters them.
 * The shared playlist field may be swapped for the service's own instance when isSameAs reports
 * the same list. Shuffle and repeat modes persist in shared preferences, and track info dialogs
 * are filled by background tasks whose results are posted back through the handler.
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
 * The activity is its own click listener for the control buttons and its own class-name provider
 * and item-click listener for the PlaylistAdapter, which is why refreshPlaylistView passes this
 * three times to the adapter constructor.
 */
public class Audio598510 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ClassNamesProvider, PlaylistAdapter.ItemClickListener {

	/**
	 * Shared preferences file holding the repeat and shuffle modes. The scrolled list position is
	 * kept apart, in the activity's own getPreferences file.
	 */
	private static final String SHARED_PREFERENCES = "com.welronor.com.AudioActivity";
	/**
	 * The mode keys store an enum name(), which is read back with valueOf, so a stored name that
	 * no longer matches an enum constant makes valueOf throw IllegalArgumentException.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	// Dialog IDs (values cannot be zero)
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It differs
	 * from the codes 1 to 3 used for the storage permission requests.
	 */
	private static final int REQUEST_ALLOW_SETTINGS = 50;
	/**
	 * Sentinel meaning "take the color from the toolbar theme". As an ARGB int, -1 is also opaque
	 * white, so a caller passing opaque white gets the theme color instead.
	 */
	private static final int COLOR_NONE = -1;

	// Constants used as bundle keys when saving and restoring the activity state
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	/**
	 * Under this key the pending AudioItem is saved as a Parcelable. Its presence on restore makes
	 * onCreate load the playlist with a maximum age of 0.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";

	private static boolean firstLaunch = true;
	private static AndromoActivity.AccessPolicy andromoHelper = new AndromoActivity.AccessPolicy();

	/**
	 * Background color of the music controls bar, set only when applyThemeColors receives a value
	 * other than COLOR_NONE.
	 */
	private int musicControlsColor;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when no title view exists. It is saved
	 * in the bundle and compared with the no_track string to decide whether a title may be
	 * overwritten.
	 */
	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected and set to null only in onDestroy. Every use
	 * checks it for null, because the binder's reference can yield null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the return value of bindService in onStart and again on connect. onStop unbinds
	 * only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop, so a sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	// Track info fields, stored here in order to keep displayed info
	// even after this activity object has been destroyed by the system
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** The playlist item whose track info is currently being retrieved. */
	AudioItem pendingTrackItem;
	/** The task retrieving the track info. */
	TrackInfoTask trackInfoTask;
	/** The last stream URL for which the track info could not be retrieved. */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding. In that
	 * case the playlist comes from the playlist manager rather than being built directly, onStop
	 * saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs, and null for good when needRefreshAction is false
	 * because the refresh item is then removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation that was requested before the menu existed.
	 * onCreateOptionsMenu starts it, and it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item. onCreate sets it for expandable
	 * playlists, and it is saved in the bundle.
	 */
	private boolean needRefreshAction;
	/** Indicates we're showing the track info (meta-data) dialog. */
	boolean showingTrackInfo;
	private Playlist playlist;
	private InfoLoader prefetchTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 until onCreate fills it from ResourceHelper.getThemeId. Share fallbacks use it to
	 * pick the app name.
	 */
	int stationIndex = -1;
	/**
	 * Pending sound request. The code is 1 for ringtone, 2 for notification and 3 for alarm, and
	 * -1 means nothing is pending. pendingRingtoneType holds the playlist position of the item,
	 * not a RingtoneManager type. Both fields are always reset together.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * A single Toast is reused so a new message replaces the text of the one already showing
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Initial tints, replaced by applyThemeColors at the end of onCreate. activeTintColor is the
	 * variant used for the shuffle and repeat indicators.
	 */
	private int tintColor = -536870913;
	private int activeTintColor = -536870913;
	/**
	 * serviceBinding turns true as soon as bindService is called, so onStart does not bind twice
	 * before the connection arrives. serviceBound turns true on connect. onStop unbinds if either
	 * is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags are not reassigned in this class. They gate both the context menu entries and
	 * their handling in onContextItemSelected.
	 */
	private boolean allowRingtoneMenu = true;
	private boolean allowNotificationMenu = true;
	private boolean allowAlarmMenu = true;
	private boolean allowShareMenu = false;

	private boolean shareAsAction = false;

	/**
	 * Flipped on every blink tick to alternate the current time's visibility.
	 */
	private boolean timeVisible = false;

	/**
	 * Created with the constructing thread's Looper, the main thread, so task callbacks can post
	 * dialog changes back to the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, or -1 for none. Whichever of onServiceConnected
	 * or refreshPlaylistView first has both a playlist and a service consumes it and resets it to
	 * -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;

	/* Connection to the AudioService */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// On connect the service is taken from the binder and the UI refreshed. The service is
		// then reconciled with this activity's playlist: its own instance is adopted if it holds
		// the same list, or this playlist is handed to it if it holds none.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update the user interface
			refreshPlaybackUI();
			// Blinking resumes only when the service is paused on this same playlist, so returning
			// to a paused player shows the blinking time.
			if ((null != audioService) && isPlayingThisPlaylist() && (AudioService.PlayerState.Paused == audioService.getState())) {
				startBlinking();
			}
			if (null != playlist && null != audioService) {
				// Check if the audio service is managing the same playlist as this activity
				Playlist audioPlaylist = audioService.getPlaylist();
				// A missing or empty service playlist means the service has nothing loaded, so it
				// gets this playlist. A non-empty but different list is left alone: the service
				// keeps playing it and this screen shows its not-playing state.
				if (null != audioPlaylist && 0 != audioPlaylist.size()) {
					if (playlist.isSameAs(audioPlaylist)) {
						// Use the playlist which the audio service is using
						playlist = audioPlaylist;
						// Resets the start position and turns auto start off, so that binding
						// alone does not start playback; only an explicit play does.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						// Tell the adapter the playlist has changed (like when returning to the activity)
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// The audio service was just created -- load it with this playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				// An index from the launching intent wins over autoPlayPending, which would play
				// the first track. Both are cleared so the request fires once.
				if (0 <= autoPlayTrack) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. The audioService reference stays until onDestroy, which is
			// why every use checks it for null.
			serviceBound = false;
		}

	};

	/* Connection to the AudioCacheService */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Runs on every bind, so the cache file calls below repeat each time the activity starts.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio598510_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only prefetchTask is cleared. cacheServiceBound stays true so onStop still calls
			// unbindService.
			prefetchTask = null;
		}

	};

	/* Blinks the current time while playback is paused */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		// Each tick flips visibility. With timeVisible false the first tick hides the time, the
		// next shows it, and so on. showCurrentTime stops the timer and forces the view visible,
		// but timeVisible is not reset, so the next blink cycle starts from wherever the last one
		// stopped.
		@Override
		public final void run() {
			if (null != currentTimeView) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}

	});

	/**
	 * Updates the seek bar and time once per second. It reposts itself only while the service is
	 * playing, so pausing ends the loop until refreshPlaybackUI posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Check if the service has been created
			if (null == audioService) {
				return;
			}

			// The seek bar may not have been initialized yet
			if (null == seekBar) {
				return;
			}

			int pos = audioService.getCurrentPosition();
			// A position of -1 means none is known. The time label then shows "0:00", and
			// ProgressBar clamps the -1 progress to its minimum.
			if (-1 != pos) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}

	};

	/**
	 * Starts the refresh icon animation in the action bar, or flags it to be
	 * started as soon as the menu is created.
	 */
	private void startRefreshAnimation() {
		// Swapping in the refresh_progress layout as the item's action view replaces the icon with
		// a spinner. Without a menu item the request is kept in progressWhenReady for
		// onCreateOptionsMenu.
		if (null != refreshMenuItem) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared in every case, so a menu created later does not start an animation that
	 * was already stopped.
	 */
	private void stopRefreshAnimation() {
		if (null != refreshMenuItem) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Rebinds the playback controls to the service's current state. The seek bar is looked up
	 * again on each call because onStop clears it. There are two outcomes: live controls when the
	 * service holds this playlist, or a disabled, reset display otherwise.
	 */
	private void refreshPlaybackUI() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null == seekBar) {
			return;
		}

		if (null != audioService && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				// Update the seek bar max value and the track title
				seekBar.setMax(audioService.getDuration());
				// The title is overwritten only when no title view is cached, no status exists, or
				// the status is no_track. An error or metadata text set by a receiver therefore
				// survives a refresh. playTrack and onStop clear trackTitleView to force the
				// overwrite.
				if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getCurrentPosition();
				String posString;
				if (-1 != pos) {
					seekBar.setProgress(pos);
					posString = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(0);
					posString = "0:00";
				}
				setCurrentTime(posString);
				int duration = audioService.getDuration();
				setTotalTime(-1 != duration ? TimeFormatter.format(duration) : "0:00");

				// The updater loop is started only while actually playing. A prepared but paused
				// track keeps its static position.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			// The listener is replaced on each refresh. Only user drags act. They seek only when
			// the service holds this playlist; otherwise only the label follows the thumb.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Make sure this change was requested by a user
					if (fromUser && (null != audioService)) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}

			});

			// This return keeps the reset below for the cases where there is no service or the
			// service holds another playlist.
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		// Disable the seek bar and reset the playback controls
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		showCurrentTime();
		// Rows are rebound so they reflect the reset, not-playing state.
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * manager's static setCurrentPlaylist. That call must come before startService.
	 */
	private void savePlaylist() {
		// Save the playlist in JSON format
		Intent savePlaylistIntent = new Intent("com.welronor.com.Audio598510.PlaylistManager.action.SAVE", null, this,
				Audio598510_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio598510_playlist.json");
		Audio598510_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Used whenever the time must be shown steadily again, such as on Preparing, Playing or
	 * Stopped broadcasts.
	 */
	private void showCurrentTime() {
		if (null != blinkHelper && null != currentTimeView) {
			// Stop the blinker
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the "listening to" text for the given item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", artist "Ann", year "1999" and no album give "Song (Ann, 1999)"; a
		// web URL item adds a space and its URI. Without a title the URI alone is used. A null
		// item yields an empty text.
		String text = "";
		if (null != item) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasYear = null != year && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Append the available details in parentheses, separated by commas
					String details = "";
					if (hasArtist) {
						details = artist;
					}
					if (hasAlbum) {
						details = details.length() > 0 ? details + ", " + album : album;
					}
					if (hasYear) {
						details = details.length() > 0 ? details + ", " + year : year;
					}
					title = title + " (" + details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else if (null != item.uri && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * The age limit is passed through unchanged. onCreate passes 0 or one day, and onRestart
	 * passes one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Use a background service to load the playlist
		Intent loadPlaylistIntent = new Intent("com.welronor.com.Audio598510.PlaylistManager.action.LOAD", null, this,
				Audio598510_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio598510_playlist.json");
		loadPlaylistIntent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Fills the track info fields from the item and the shoutcast stream info.
	 */
	private void setShoutcastTrackInfo(AudioItem item, TrackMetadata info) {
		String shoutcastText;
		// Compared by reference with TrackMetadata.empty(), the value used when the stream was not
		// queried. In that case the plain item title is shown.
		if (null != info && info != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio" and stream song title "Tune" give "Radio", two line
			// separators, then "Tune". An empty song title leaves just "Radio".
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(0 != info.status ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared here, so a stream's info dialog never shows
		// those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The task and pending item are cleared at once on the calling thread, so a later cancel or
	 * save sees nothing in progress. The UI steps are posted to the main thread, where the
	 * progress dialog is removed before the info dialog opens.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (null != handler) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isUntriedUrl(item.uri);
				}

			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null == shuffleButton) {
			return;
		}
		int colorFilter;
		// activeTintColor holds the value applyThemeColors got from getSecondaryTextColor when a
		// toolbar theme exists. So SEQUENTIAL draws in that dimmed color and SHUFFLE in the full
		// tintColor. Any other mode resets the icon and uses the dimmed color.
		switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilter = activeTintColor;
				break;
			// SHUFFLE keeps whatever drawable is already set and only switches to the full tint.
			case SHUFFLE:
				colorFilter = tintColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The mode is set on both this playlist and the service's playlist and persisted. The service
	 * list is shuffled separately only when it is not equal to this activity's playlist, so a
	 * shared instance is shuffled once. The options menu passes a null message, so no toast is
	 * shown for it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (null != playlist) {
			playlist.shuffleMode = shuffleMode;
			if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (null != audioService) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (Playlist.ShuffleMode.SHUFFLE == shuffleMode && (null == playlist || !servicePlaylist.equals(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so getSavedShuffleMode called right after already
				// sees the new mode.
				editor.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in the active tint. ONE_TRACK shows the repeat-one icon in the
	 * full tint. ALL_TRACKS shows the repeat icon in the full tint. Any other value falls back to
	 * the repeat icon in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (null == repeatButton) {
			return;
		}
		int colorFilter;
		switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilter = activeTintColor;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorFilter = tintColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				colorFilter = tintColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The mode goes to the service, which applies it itself, then to the playlist, the indicator
	 * and preferences, in that order.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows a confirmation dialog; the same listener handles both buttons.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener that tells them apart by which. A back press or outside
		// tap goes to the cancel listener, and the callers reset the pending request there.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	/*
	 * Updates the play and pause buttons.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when the service is playing and holds this playlist. The buttons are
		// looked up lazily and cached.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isCachedFileExisting(String fileName) {
		// False when the cache service is unbound or the name is null or empty. Otherwise the file
		// at the service's path for that name is checked on disk.
		return null != audioCacheService && null != fileName && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/** Returns whether the URL is not the one for which the track info last failed. */
	private boolean isUntriedUrl(String url) {
		// A null URL counts as tried. Example: after a failed fetch of "u", isUntriedUrl("u") is
		// false, so the next request shows empty metadata without fetching again.
		return null != url && !url.equals(lastBadHtml);
	}

	/**
	 * Sets the selected item as a sound after ensuring we can write to external storage.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int position) {
		// The pending values are stored first so the rationale dialog and
		// onRequestPermissionsResult can pick them up. There are three outcomes: a rationale
		// dialog, a system permission request whose request code (1 to 3) comes back to
		// onRequestPermissionsResult, or an immediate setAsSound when permission is already
		// granted.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still equals requestCode here, since the
								// dialog was shown right after storing it.
								ActivityCompat.requestPermissions(Audio598510.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								return;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}

				});
				return;
			}
			// The pending values stay set. onRequestPermissionsResult reads pendingRingtoneType as
			// the item position and then clears both.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// The codes map 1 to ringtone, 2 to notification and 3 to alarm, matching the context menu
		// group ids.
		switch (requestCode) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Makes the playlist given by the playlist manager the one used by the audio service.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. If the service holds an object
		// other than this playlist and it is not the same list as the new one, the service keeps
		// its own. Otherwise the new playlist takes over the service's current track and player
		// state and becomes the service's playlist.
		if (null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the current track of the audio service
					int index = servicePlaylist.getCurrentIndex();
					// Example: if the service list's index 2 still holds the service's current
					// item, index 2 is used. If not, or if the index is -1, the item is searched
					// in the new list, first as an object and then by URI. If neither search finds
					// it, the new list keeps its own index.
					if (-1 == index || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							index = newPlaylist.indexOf(currentItem);
							if (-1 == index) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored, so callers may pass null.
		if (null != message && message.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks the user to allow writing the system settings before setting a sound.
	 */
	private void requestSettingsPermission(int requestCode, int position) {
		// Opens the system write-settings screen for this package. The answer arrives in
		// onActivityResult under REQUEST_ALLOW_SETTINGS, which checks again and then continues
		// with the storage permission.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.welronor.com"));
						startActivityForResult(intent, REQUEST_ALLOW_SETTINGS);
						return;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						return;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}

		});
	}

	private void setTotalTime(String totalTime) {
		// The view is looked up lazily and cached, and the call does nothing if the layout has no
		// such view.
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Applies the tint colors to the music controls; COLOR_NONE takes the color from the toolbar theme.
	 */
	private void applyThemeColors(int color) {
		// With COLOR_NONE and no toolbar theme, tintColor keeps its previous value.
		// activeTintColor starts equal to tintColor and becomes the toolbar theme's secondary text
		// color when a theme exists. The full tint goes to play, pause, title, times, prev and
		// next, and the active tint to shuffle and repeat.
		if (COLOR_NONE == color) {
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (0 != toolbarTheme) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		activeTintColor = tintColor;
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (0 != toolbarTheme) {
			activeTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), tintColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (null != playView) {
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (null != pauseView) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (null != titleView) {
			titleView.setTextColor(tintColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (null != currentView) {
			currentView.setTextColor(tintColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (null != prevView) {
			prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (null != nextView) {
			nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != shuffleView) {
			shuffleView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeatView) {
			repeatView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (null != totalView) {
			totalView.setTextColor(tintColor);
		}
	}

	private void setAsSound(int position, int ringtoneType) {
		// The checks run in order: storage mounted, a playlist, a valid position, not a live
		// stream, and a phone service for ringtones. The first failure shows a long toast and
		// stops. The work is then done by SetRingtoneService, which reports back through
		// broadcasts that SetRingtoneReceiver receives.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (null == playlist) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (null == selectedItem) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (selectedItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// A ringtone can only be set if there is a phone service
		if (!hasPhoneService() && (RingtoneManager.TYPE_RINGTONE == ringtoneType)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
		ringtoneServiceIntent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", selectedItem);
		ringtoneServiceIntent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneServiceIntent.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(ringtoneServiceIntent);
	}

	private void setCurrentTime(String currentTime) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(currentTime);
		}
	}

	private void playTrack(int index) {
		// The index is set before the adapter lookup, and the adapter is read at the same index.
		// Without a service, only the index changes.
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null != adapter ? (AudioItem) adapter.getItem(index) : null;
		if (null != item && null != audioService) {
			// Send a play intent to the AudioService
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			// The play action goes out as a started-service intent carrying the track index, so
			// playback does not depend on the binding alone.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Clear title view so it will be reset
			trackTitleView = null;
			// When not bound, the same intent is used to bind, and onServiceConnected refreshes
			// the UI once connected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUI();
		}
	}

	private void setTrackTitle(String trackTitle) {
		// The text is saved even when the view is missing, so it can be restored from the bundle.
		statusText = trackTitle; // Save status text
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(trackTitle);
		}
	}

	private String soundTypeName(int ringtoneType) {
		int nameId;
		// Only the three RingtoneManager sound types map to names. Any other type, such as
		// TYPE_ALL, throws IllegalArgumentException; the callers pass only those three.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(nameId);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Starts a background service to expand the playlist.
	 */
	private void expandPlaylist() {
		// A playlist carrying the current modes and this class name goes to the manager through
		// the static setter. The intent carries the resource array ids and the save file name. The
		// manager saves after expanding, and its PLAYLIST_EXPANDED or ERROR broadcast stops the
		// animation started here.
		Intent expandPlaylistIntent = new Intent("com.welronor.com.Audio598510.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio598510_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio598510/playlist_19";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio598510_PlaylistManager.setCurrentPlaylist(builder.build());

		expandPlaylistIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598510_track_files);
		expandPlaylistIntent.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598510_track_titles);
		expandPlaylistIntent.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598510_track_descriptions);
		expandPlaylistIntent.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598510_track_types);
		expandPlaylistIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio598510_playlist.json");
		expandPlaylistIntent.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		startRefreshAnimation();
	}

	/**
	 * Displays the currently loaded playlist in the list view.
	 */
	private void refreshPlaylistView() {
		// The adapter is created once and afterwards only given the new playlist. The saved list
		// position is restored. Autoplay starts only when the service is stopped, or paused on a
		// different list, so active playback is not interrupted. autoPlayTrack is cleared whether
		// or not it played.
		if (null == playlistView) {
			return;
		}

		if (null == playlistView.getAdapter()) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio598510));
		} else {
			// Update the adapter with the new playlist
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (null != playlist && null != audioService) {
			if (0 <= autoPlayTrack) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void resetProgress() {
		// The seek bar is found again if onStop cleared it, then zeroed along with the time label.
		if (null == seekBar) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private SharedPreferences getPrefs() {
		// Shared by name with any other code opening the same file, unlike getPreferences, which
		// is private to this activity class.
		return getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// getSavedRepeatMode returns the stored mode or OFF whenever preferences exist. The
		// playlist, then the service, then OFF are used only when it yields null.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			} else if (null != audioService) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the
		// last fallback.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void startBlinking() {
		if (null != blinkHelper) {
			blinkHelper.start();
		}
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
		return null != prefs ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return null != prefs
				? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition() {
		// Reads "listIndex" from this activity's own preferences. With nothing saved it scrolls to
		// 0, the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		// Save the position of the top item in the playlist view
		if (null == layoutManager) {
			return;
		}
		// NO_POSITION, which occurs when no row is fully visible, for example in an empty list, is
		// stored as 0. The playlist's player state name and current index are saved alongside.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (RecyclerView.NO_POSITION == listIndex) {
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putInt("listIndex", listIndex);
				if (null != playlist) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void updateModeIndicators() {
		// Both indicators are redrawn from the resolved modes. Called after connecting and after
		// each new playlist.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds this list, even while paused or stopped. It does not
		// check the player state, so callers that need that check getState or isPlaying as well.
		return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 on. Below that, writing settings needs no
		// runtime grant, so true is returned.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone service. Only PHONE_TYPE_NONE
		// reports none.
		return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Sets the music controls background color and the icon tint color.
	 */
	@Override
	protected final void applyThemeColors(int musicColor, int color) {
		// The background changes only for a real color. The tint path always runs, with COLOR_NONE
		// there meaning theme colors.
		if (COLOR_NONE != musicColor) {
			musicControlsColor = musicColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (null != musicControlsLayout) {
				musicControlsLayout.setBackgroundColor(musicControlsColor);
			}
		}
		applyThemeColors(color);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (null != playlist && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtoneMenu && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/*
	 * Callback for when the user presses on a play button in the playlist.
	 */
	@Override
	public final void onItemClick(int trackNumber) {
		// Negative track numbers are ignored.
		if (trackNumber < 0) {
			return;
		}

		playTrack(trackNumber);

		getEventName();
		getString(R.string.Audio598510_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio598510_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return andromoHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen, the pending request continues through the storage
		// permission step if writing is now allowed. Otherwise it is dropped. The result always
		// reaches super as well.
		if (REQUEST_ALLOW_SETTINGS == requestCode) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Play hands this playlist to the service with its current index. Prev and next tell the
		// service to skip only when it holds this list; otherwise they just move the playlist's
		// index. Shuffle toggles, and repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
		// back to OFF.
		if (null == v) {
			return;
		}

		int viewId = v.getId();
		if (R.id.play == viewId) {
			if (null != audioService) {
				// Send a play intent to the AudioService
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, index 0 is sent.
				serviceIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getString(R.string.Audio598510_activity_title);
			}
		} else if (R.id.pause == viewId) {
			if (null != audioService) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (R.id.stop == viewId) {
			if (null != audioService) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (R.id.prev == viewId) {
			if (isPlayingThisPlaylist()) {
				// Send a prev intent to the AudioService
				startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
			} else if (null != playlist) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (R.id.next == viewId) {
			if (isPlayingThisPlaylist()) {
				// Send a next intent to the AudioService
				startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
			} else if (null != playlist) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (R.id.indicator_shuffle == viewId) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (R.id.indicator_repeat == viewId) {
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position, and -1 goes to super. Groups 1 to 4 and 6 come
		// from onCreateItemContextMenu; groups 11 to 19 are handled here too.
		int position = item.getItemId();
		if (-1 == position) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (6 == groupId) {
			// Retrieve and display the track info
			if (null != playlist) {
				AudioItem selectedItem = playlist.getItem(position);
				if (null != selectedItem) {
					// The item is stored before showDialog because onPrepareDialog for
					// DIALOG_GETTING_TRACK_INFO reads pendingTrackItem to start retrieval.
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1: // Ringtone
				if (allowRingtoneMenu) {
					// Setting a sound needs the write-settings grant first and the storage
					// permission second. Without the first, the flow detours through the settings
					// screen and resumes in onActivityResult.
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
				}
				break;
			case 2: // Notification sound
				if (allowNotificationMenu) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
				break;
			case 3: // Alarm sound
				if (allowAlarmMenu) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
				break;
			case 4: // Share
				if (allowShareMenu) {
					Intent shareIntent = null;
					if (null != playlist) {
						AudioItem selectedItem = playlist.getItem(position);
						if (null != selectedItem) {
							String shareText = buildNowPlayingText(selectedItem);
							// An item producing no text falls back to "listening to" with the app
							// name.
							if (0 == shareText.length()) {
								shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, stationIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (null != shareIntent) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11: // Download and play
				if (null != playlist) {
					AudioItem selectedItem = playlist.getItem(position);
					if (null == selectedItem || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
						break;
					}
					// Distinct request codes from IdGenerator keep the play and load
					// PendingIntents from being merged with each other or with earlier ones that
					// have equal intents.
					final int pendingCode = IdGenerator.next();

					// The audio service is started by the cache service once the download is complete
					Intent serviceIntent = new Intent("com.welronor.com.audio.action.PLAY", null, this, AudioService.class);
					serviceIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", position);
					serviceIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
					Playlist playlist = this.playlist;
					if (null != playlist) {
						serviceIntent.putExtra("com.welronor.com.extra.PLAYLIST_ID", playlist.id);
					}
					serviceIntent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX", Audio598510_PlaylistManager.getPrefix());
					String title = selectedItem.title;
					if (null != title && !title.isEmpty()) {
						serviceIntent.putExtra("com.welronor.com.extra.TITLE", title);
					}
					Intent loadIntent = Audio598510_PlaylistManager.buildLoadIntent(this, "Audio598510_playlist.json");
					serviceIntent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pending = PendingIntent.getService(this, pendingCode, serviceIntent, 0);
					if (null == pending) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						break;
					}
					// A bound cache service is called directly. Otherwise a DOWNLOAD intent with
					// the autoplay extras starts it.
					if (null != audioCacheService) {
						audioCacheService.download(selectedItem.uri, false, true, pending);
					} else {
						// Send the download intent to start the audio cache service
						Intent downloadIntent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.welronor.com.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT", pending);
						startService(downloadIntent);
					}

					getEventName();
					getString(R.string.Audio598510_activity_title);
				}
				break;
			case 12: // Add to cache
				if (null != playlist) {
					AudioItem selectedItem = playlist.getItem(position);
					if (null != selectedItem && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Same routing as download-and-play, but with AUTOPLAY false and no
						// pending play intent.
						if (null == audioCacheService) {
							// Send the download intent to start the audio cache service
							Intent downloadIntent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.welronor.com.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.queueDownload(selectedItem.uri);
						}
					}
				}
				break;
			case 13: // Cancel the download
				if (null != playlist && null != audioCacheService) {
					AudioItem selectedItem = playlist.getItem(position);
					if (null != selectedItem) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14: // Play
			// Both groups simply play the row's track.
			case 15: // Cache item wanting to play now
				playTrack(position);

				getEventName();
				getString(R.string.Audio598510_activity_title);
				break;
			case 16: // Pause
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track.
				if (null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // Stop
				if (null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: // Rewind
				if (null != audioService && null != playlist) {
					// For the current track the service seeks to 0 and the cache size is set to 0.
					// For any other track only setItemSize is called, and only with a bound cache
					// service. Rows rebind only if one of these ran.
					boolean updated = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (null != audioCacheService) {
							audioCacheService.setItemSize(playlist.getItemUri(position), 0);
						}
						updated = true;
					} else if (null != audioCacheService) {
						audioCacheService.setItemSize(playlist.getItemUri(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete cache item
				if (null != playlist) {
					AudioItem selectedItem = playlist.getItem(position);
					if (null != selectedItem) {
						if (null == audioCacheService) {
							// Send the delete intent to start the audio cache service
							Intent deleteIntent = new Intent("com.welronor.com.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.welronor.com.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(selectedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// True is returned for every group listed above, including when an allow flag blocked the
		// action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps run in order: controls inflated, buttons wired, list set up, saved state
		// restored, intent read, playlist started, theme applied. applyThemeColors comes last
		// because it tints views that exist only after the stub is inflated.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio598510_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id, so findViewById on the control
			// ids still works afterwards.
			stub.setInflatedId(View.NO_ID);
			if (null == stub.inflate()) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set the click handlers for the various buttons now
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != repeatButton) {
			repeatButton.setOnClickListener(this);
		}

		// Get reference to the views for playlist
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (-1 == stationIndex) {
			stationIndex = ResourceHelper.getThemeId(this);
		}

		boolean isMetaWork = false;

		// Restore the activity state from any saved instance state
		if (null != savedInstanceState) {
			// Restoring these fields lets onPrepareDialog refill the track info dialog after
			// recreation. The saved status text is put back in the title at once.
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (null != pendingTrackItem) {
				isMetaWork = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// Parse the intent to see if we have been given an initial track to play
		Intent intent = getIntent();
		// The extras are read only on a fresh start, so recreating the activity does not replay
		// the autoplay request.
		if (null != intent && null == savedInstanceState) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Initialize the playlist
		if (!Audio598510_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio598510_track_types, R.array.Audio598510_track_files);
			if (playlistExpandable) {
				needRefreshAction = true; // Required for menu inflation
				// Load the playlist from file, at most a day old unless track info is being shown or retrieved
				loadPlaylist(showingTrackInfo || isMetaWork ? 0L : 1000L * 60L * 60L * 24L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio598510/playlist_19";
				Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio598510_track_files,
						R.array.Audio598510_track_titles, R.array.Audio598510_track_descriptions,
						R.array.Audio598510_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityClassName = getClass().getName();
				playlist = tracksBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// With saved state, playlistExpandable and needRefreshAction come from the bundle
			// instead.
			if (null == savedInstanceState) {
				// The playlist manager service is already running in the background
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio598510_track_types,
						R.array.Audio598510_track_files);
			}
			if (Audio598510_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Ensure volume changes will modify the music stream now
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the content area ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}

		// Set the initial theme colors
		applyThemeColors(COLOR_NONE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}

						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}

						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancel any pending meta-data task
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item stays only when shareAsAction is set. The refresh item stays only when
		// needRefreshAction is set, and keeping it lets a deferred animation start now. Menu
		// creation finishes in the base class's createOptionsMenu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Cancel any pending meta-data task
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (null != blinkHelper) {
			blinkHelper.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items leave handled false, so super.onOptionsItemSelected also sees them. The
		// other handled items return true.
		boolean handled = false;

		final int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh) {
			// Save the current playlist position
			saveListPosition();

			// The list position is saved first so the expanded list can be scrolled back to it.
			expandPlaylist();

			getEventName();
			getString(R.string.Audio598510_activity_title);
			handled = true;
		} else if (id == R.id.repeat_mode_all) {
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			String shareMessage = "";
			// A prepared service supplies the text, with a remote item's URI appended. Example:
			// now playing "Song" from a remote item gives listening_to("Song"), a space, then the
			// URI. Otherwise the playlist's current item is used, and in the end the app name.
			if (null != audioService && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (null != currentItem && currentItem.isRemote()) {
					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}
					shareMessage += currentItem.uri;
				}
			} else if (null != playlist && playlist.getCurrentIndex() != -1) {
				shareMessage = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (shareMessage.length() == 0) {
				shareMessage = getString(R.string.listening_to, ResourceHelper.getAppName(this, stationIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(shareIntent);
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.stop) {
			if (null != audioService) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save the current list position
		saveListPosition();
		// Saving here means the position survives even if the activity is never stopped cleanly.
		retainingConfig = false;
	}

	/**
	 * Shows the heading, line and text of a track info section if the value is not empty, hides them otherwise.
	 */
	private void showInfoSection(View heading, View line, TextView text, String value) {
		// A null or empty value hides the heading, line and text together, so empty sections leave
		// no gap.
		if (null != value && value.length() > 0) {
			if (null != heading) {
				heading.setVisibility(View.VISIBLE);
			}
			if (null != line) {
				line.setVisibility(View.VISIBLE);
			}
			if (null != text) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (null != heading) {
				heading.setVisibility(View.GONE);
			}
			if (null != line) {
				line.setVisibility(View.GONE);
			}
			if (null != text) {
				text.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (DIALOG_TRACK_INFO == id) {
			if (showingTrackInfo && null != trackInfoView) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (null != titleText) {
					titleText.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				showInfoSection(trackInfoView.findViewById(R.id.artist_heading), trackInfoView.findViewById(R.id.artist_line),
						(TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
				showInfoSection(trackInfoView.findViewById(R.id.album_heading), trackInfoView.findViewById(R.id.album_line),
						(TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
				showInfoSection(trackInfoView.findViewById(R.id.year_heading), trackInfoView.findViewById(R.id.year_line),
						(TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
				showInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading), trackInfoView.findViewById(R.id.shoutcast_line),
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				showInfoSection(trackInfoView.findViewById(R.id.description_heading), trackInfoView.findViewById(R.id.description_line),
						descriptionText, trackInfoDescription);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0 && null != descriptionText) {
					// Restore the scroll position of the track info
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (null != scrollView) {
						// The scroll is posted so it runs after layout. Before the content is
						// measured, ScrollView would clamp the offset to 0.
						scrollView.post(new Runnable() {

							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}

						});
					}
				}
			}
		} else if (DIALOG_GETTING_TRACK_INFO == id) {
			final AudioItem item = this.pendingTrackItem;
			if (null != item) {
				if (item.type.isLiveStream()) {
					if (isUntriedUrl(item.uri)) {
						this.pendingTrackItem = item;
						MetadataFetchTask.ResultListener shoutcastListener = new MetadataFetchTask.ResultListener() {

							@Override
							public void onResult(TrackMetadata info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// A stream without a usable status page is not asked again.
								if (MetadataFetchTask.NO_STATUS_PAGE == code || MetadataFetchTask.BAD_STATUS_PAGE == code) {
									// These two codes mark the URL so isUntriedUrl rejects it, and
									// the next request for the same stream shows empty metadata at
									// once.
									lastBadHtml = url;
								}
							}

						};
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					// TrackMetadata.empty() is the value setShoutcastTrackInfo checks by
					// reference, so only the plain title and description are shown.
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				this.pendingTrackItem = item;
				TrackInfoCallback trackInfoListener = new TrackInfoCallback() {

					@Override
					public void onTrackInfo(TrackInfo info) {
						trackInfoTask = null;
						pendingTrackItem = null;
						// A track that could not be read shows what the item itself tells.
						trackInfoTitle = item.title;
						// Example: with null info and an item album of "X", the album shows "X".
						// With info present, the info's fields replace the item's.
						trackInfoAlbum = null != info ? info.album : item.album;
						trackInfoArtist = null != info ? info.artist : item.artist;
						trackInfoYear = null != info ? info.year : item.year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						// The callback may run off the main thread, so the dialog switch is posted
						// to the handler.
						handler.post(new Runnable() {

							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}

						});
					}

				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or
						// empty folder gives "a.mp3".
						String assetPath = null != folder && !"".equals(folder) ? folder + "/" + fileName : fileName;
						// openFd throws IOException for a missing asset or one stored compressed.
						// The catch below then shows what the item itself carries.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingTrackItem = null;
						if (null != handler) {
							handler.post(new Runnable() {

								@Override
								public final void run() {
									// Show what the item itself tells about the track
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									setShoutcastTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}

							});
						}
						return;
					}
				}
				FileInfoTask remoteTask = new FileInfoTask(trackInfoListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, for example after a restore without one, the progress dialog
			// is removed on the next message loop turn.
			if (null != handler) {
				handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}

				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each menu display, checking the radio items that match the current shuffle
		// and repeat modes.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleMenu) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (null != shuffleSubmenu) {
				MenuItem shuffleMode = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (null != shuffleMode) {
					shuffleMode.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (null != repeatMenu) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (null != repeatSubmenu) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatModeItem = repeatSubmenu.findItem(menuId);
				if (null != repeatModeItem) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestStoragePermissionAndSet, and pendingRingtoneType supplies
		// the position. A denial does nothing. Both pending values are cleared after every code,
		// including codes passed to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, an EXPANDED status triggers a fresh expansion and SAVED
		// reloads the file. Other statuses leave the playlist alone.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio598510_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// 86400000 ms equals 1000 × 60 × 60 × 24, the same one-day limit onCreate uses.
				loadPlaylist(86400000L);
			}
		}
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
		// Marks that the activity is being recreated for a configuration change. onPause resets
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The pending item is saved only when one exists, so its presence on restore signals
		// retrieval in flight. The scroll offset is read from the live view only while the dialog
		// shows; otherwise onCreate falls back to 0.
		super.onSaveInstanceState(savedInstanceState);
		if (null != pendingTrackItem) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != trackInfoScrollView) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACKINFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read again on every start, so a preference change applies when the user returns.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceStartIntent = new Intent("com.welronor.com.audio.action.START", null, this, AudioService.class);
			serviceStartIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
			bindService(serviceStartIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound too: cancelling a download and resetting a track's position
		// need it.
		if (!cacheServiceBound) {
			// The flag takes bindService's return value, so a failed bind does not lead onStop to
			// unbind.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Subscribe to audio service broadcasts
		if (null == audioServiceReceiver) {
			IntentFilter audioFilter = new IntentFilter("com.welronor.com.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.welronor.com.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.welronor.com.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		// Subscribe to ringtone service broadcasts
		if (null == setRingtoneReceiver) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.welronor.com.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.welronor.com.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Subscribe to playlist manager broadcasts
		if (null == playlistManagerReceiver) {
			IntentFilter playlistFilter = new IntentFilter("com.welronor.com.Audio598510.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.welronor.com.Audio598510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.welronor.com.Audio598510.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.welronor.com.Audio598510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.welronor.com.Audio598510.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Until the connection arrives, this shows the not-playing state.
		refreshPlaybackUI();
	}

	@Override
	public void onStop() {
		// The playlist is saved unless the manager is already saving or expanding. Unbinding while
		// still binding is allowed because bindService already registered the connection. The seek
		// bar and title view are cleared so the next refresh finds them again and takes a fresh
		// title.
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio598510_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any cache sync task
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unsubscribe from audio service broadcasts
		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unsubscribe from ringtone service broadcasts
		if (null != setRingtoneReceiver) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unsubscribe from playlist manager broadcasts
		if (null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Stop any refresh animation
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/** Receives broadcast messages indicating the result of setting a music file as a device sound. */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Both result actions are received and ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				// Nothing to do
			} else if ("com.welronor.com.SetRingtoneService.ERROR".equals(intentAction)) {
				// Nothing to do
			}
		}

	}

	/** Receives broadcast messages indicating changes in the playlist manager service. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED install the manager's playlist with the saved modes, sync it
			// into the service and refresh the list; LOADED also saves it and refreshes playback.
			// NOT_LOADED triggers a first expansion. ERROR with ERROR_EXPANDING stops the refresh
			// animation.
			String action = intent.getAction();
			if ("com.welronor.com.Audio598510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the previous playlist. The service gets the new one if it held none or held the
				// old list.
				boolean playlistUpdated = null != audioService
						&& (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist));

				// Get the playback modes to use for the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist returned by the playlist manager
				Playlist loadedPlaylist = Audio598510_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist); // In case it has already been set in the audio service

					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();

					if (playlistUpdated) {
						// Update the playlist reference in the audio service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUI();
					if ((null != audioService) && isPlayingThisPlaylist() && (AudioService.PlayerState.Paused == audioService.getState())) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.welronor.com.Audio598510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist for the first time
				expandPlaylist();
				return;
			}
			if ("com.welronor.com.Audio598510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistUpdated = null != audioService
						&& (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist));

				// Get the playback modes to use for the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist returned by the playlist manager
				Playlist expandedPlaylist = Audio598510_PlaylistManager.getCurrentPlaylist();
				if (null != expandedPlaylist) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist); // In case it has already been set in the audio service

					refreshPlaylistView();
					updateModeIndicators();

					if (playlistUpdated) {
						// Update the playlist reference in the audio service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stop the refresh icon in the action bar
				stopRefreshAnimation();
				return;
			}
			if (!"com.welronor.com.Audio598510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.welronor.com.Audio598510.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");
				if (null != statusString) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop the refresh icon in the action bar
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	/** Receives broadcast messages from the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/** Receives broadcast messages indicating changes in the audio playback service. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// All broadcasts are ignored unless the service holds this playlist. The state is read
			// with valueOf, which throws for a null or unknown name.
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.welronor.com.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.welronor.com.extra.STATE");
				intent.getIntExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(state)) {
					// Preparing shows the pause button and a zeroed time, and takes the title from
					// the service.
					case Preparing:
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTime();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						showCurrentTime();
						// Example: a status of "Song" becomes an empty title on stop, while
						// no_track is left as it is.
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// refreshPlaybackUI restarts the once-per-second progress loop that
						// stopped while paused.
						refreshPlaybackUI();
						updatePlayPauseButtons(true);
						showCurrentTime();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					int position = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A real text is blanked while the service is
				// stopped and the status is a real title, matching the Stopped case above.
				if (null != nowPlayingText && nowPlayingText.length() != 0) {
					if (null != audioService && audioService.getState() == AudioService.PlayerState.Stopped
							&& null != statusText && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED is received but not acted on. ERROR puts the error message in the
			// title.
			if (!"com.welronor.com.broadcast.TRACK_CHANGED".equals(action)
					&& "com.welronor.com.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
				if (null != errorMessage) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Its fields are read from the background thread; the task reaches the activity's playlist
		 * and services only through this reference.
		 */
		Audio598510 activity;

		/**
		 * Reconciles each item's cache flag with storage and the file on disk. It re-queues QUEUED
		 * items when auto download is on, demotes PLAYING or STREAMING items that are not current
		 * to STOPPED, and sets the current track's state from the service. The loop checks
		 * isCancelled per item, so a cancel in onStop ends it early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean updated = false;
			if (null != playlist && null != activity.audioCacheService) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (null != activity.audioService) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (null == track) {
							continue;
						}
						String uri = track.uri;
						boolean isCurrent = track.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								// Example: an item flagged cached while caching is disabled loses
								// the flag even if its file exists.
								if (!(storageAvailable && activity.isCachedFileExisting(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (track.isDownloadable() && !track.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(track.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !isCurrent)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The current track becomes STREAMING or PLAYING while playing, and PAUSED
						// while paused. In any other state it is skipped.
						if (playingThisPlaylist && isCurrent) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, newState);
							updated = true;
						}
					}
				} else {
					// Without a service only the flag and file reconciliation runs, with no state
					// changes.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (null == track) {
							continue;
						}
						String uri = track.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			} else if (null != activity.playlist) {
				AudioCacheService service = activity.audioCacheService;
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The adapter is rebound only when something changed and the task was not cancelled.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && null != activity.playlistView) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
