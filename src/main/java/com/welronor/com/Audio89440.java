/*
 * Shows a list of audio tracks and plays them through a bound playback service, with a bound cache
 * service tracking downloaded copies of tracks. The playlist is either built from resource arrays
 * in onCreate or requested from a playlist manager service. That service's broadcasts reach
 * PlaylistManagerReceiver, which reconciles the new list with the playback service's copy and
 * hands it to the list adapter. Controls send action intents to the playback service, and its
 * state, position, title and error broadcasts update the seek bar, times and buttons. onStart
 * binds both services and registers three local receivers; onStop reverses this and asks the
 * manager to save an expandable playlist.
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
 * Besides handling clicks on the control buttons, the activity serves as the PlaylistAdapter's
 * class-name provider and item listener, so row clicks and row context menus come back here with
 * the row position.
 */
public class Audio89440 extends com.welronor.com.AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ClassNamesProvider, PlaylistAdapter.ItemClickListener {
	private static final String CURRENT_TRACK_PREFIX = "currentTrack";
	/**
	 * Key in the activity's own getPreferences store for the first fully visible row, written by
	 * saveListPosition and read back by restoreListPosition.
	 */
	private static final String LIST_INDEX_PREFIX = "listIndex";
	/**
	 * Key in the PREFS_NAME preferences file under which setShuffleMode stores the shuffle mode's
	 * enum name; savedShuffleMode reads it back.
	 */
	private static final String PLAYLIST_MODE_PREFIX = "PLAYLIST_MODE";
	/**
	 * File name passed in every load, save and expand request to the playlist manager, so all
	 * three work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio89440_playlist.json";
	private static final String CACHE_ACTION_DOWNLOAD = "com.welronor.com.AudioCache.action.DOWNLOAD";
	private static final String CACHE_ACTION_DELETE = "com.welronor.com.AudioCache.action.DELETE";
	/**
	 * The START action used for binding in onStart is built from this prefix; PLAY below is the
	 * full action used for download-then-play.
	 */
	private static final String AUDIO_ACTION_PREFIX = "com.welronor.com.audio.action.";
	private static final String AUDIO_ACTION_PLAY = "com.welronor.com.audio.action.PLAY";
	private static final String STATE_KEY_PREFIX = "playerState";
	private static boolean firstLaunch = true;
	/**
	 * Static, so one policy object is shared by every instance; shouldShowAds asks it whether ads
	 * may be shown.
	 */
	private static final com.welronor.com.AndromoActivity.AccessPolicy accessPolicy = new com.welronor.com.AndromoActivity.AccessPolicy();
	private static final String PREFS_NAME = "com.welronor.com.AudioActivity";
	/**
	 * Key in the PREFS_NAME file holding the repeat mode's enum name, written by setRepeatMode and
	 * read by savedRepeatMode.
	 */
	private static final String REPEAT_MODE_PREFIX = "REPEAT_MODE";
	/**
	 * The keys from here down to NEED_REFRESH_ACTION name entries in the saved instance Bundle,
	 * written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private	static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Under this key the whole AudioItem whose info was being fetched is stored as a Parcelable,
	 * so a recreated activity knows a fetch was interrupted.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	/**
	 * Extra naming the track position the playback service should play; filled from the playlist's
	 * current index or the clicked row.
	 */
	private static final String KEY_TRACK_INDEX = "com.welronor.com.extra.TRACK_INDEX";
	private static final String KEY_PLAYER_TYPE = "com.welronor.com.extra.PLAYER_TYPE";
	private static final String PLAYLIST_MANAGER_PREFIX = "com.welronor.com.Audio89440.PlaylistManager";
	/**
	 * The manager's result broadcasts are these five actions under PLAYLIST_MANAGER_PREFIX;
	 * onStart registers PlaylistManagerReceiver for exactly this set.
	 */
	private static final String PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR";
	private static final String KEY_FILENAME = "com.welronor.com.PlaylistManager.extra.FILENAME";

	/**
	 * The last text passed to setTitleText, kept even when the title view is missing so it can be
	 * saved, restored and compared with the no_track placeholder.
	 */
	private String statusText;
	/**
	 * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item when this is
	 * set and removes it otherwise.
	 */
	private boolean needRefresh;
	/**
	 * Set when startRefresh runs before the refresh menu item exists; onCreateOptionsMenu then
	 * starts the spinner once the item is found.
	 */
	private boolean refreshPending;
	private MenuItem refreshItem;

	private int controlsColor;

	private SeekBar seekBar;

	/**
	 * Whether the track list comes from the playlist manager rather than straight from resources;
	 * it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * The activity's current playlist; it can be replaced by the service's equal copy on
	 * connection or by the manager's loaded or expanded copy.
	 */
	private Playlist playlist;
	private InfoLoader cacheListener;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private com.welronor.com.AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindPending marks a bindService
	 * call still waiting, so onStart does not bind twice and onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retaining;
	/**
	 * When set and no autoPlayTrack is given, the first track is played once the service and
	 * playlist are both available.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack	= -1;	// track to auto-play, passed in the launch intent
	/**
	 * Stays -1 unless onCreate can read the default display's rotation.
	 */
	private int displayRotation = -1;

	private TextView timeTotalView;
	private TextView timeCurrentView;

	/**
	 * updatePlayPause keeps exactly one of these two visible, looking each up lazily when still
	 * null.
	 */
	ImageButton playButton, pauseButton;

	private TextView titleView;

	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return value in onStart, so it can be true before onServiceConnected
	 * has filled in audioCacheService.
	 */
	private boolean cacheServiceBound;
	private PlaylistCacheTask playlistCacheTask;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Track info dialog state: the flag and the field values below are filled by showTrackInfo,
	 * shown by onPrepareDialog and carried across recreation in the saved Bundle.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched; non-null from the context menu click until
	 * showTrackInfo, a cancel or a failed asset open clears it.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Volatile because the stream metadata callback writes it while the UI thread reads it; it
	 * holds the last stream uri whose status page was unusable, so that uri is not fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * Dialog id for the progress dialog shown while track info is fetched; id 2 is used for the
	 * track info dialog itself.
	 */
	private static final int TASK_GET_TRACK_INFO = 3;
	/**
	 * applyThemeColors overwrites primaryColor when a foreground colour is passed or a toolbar
	 * theme is found, and sets secondaryColor from it, before the mode icons use them.
	 */
	private int primaryColor	= -536870913;
	private int secondaryColor	= -536870913;
	/**
	 * -1 means unset; onCreate replaces it with ResourceHelper.getThemeId, and it is later passed
	 * to ResourceHelper.getAppName for fallback share text.
	 */
	int accentColor			= -1;

	/**
	 * Context menu group ids: onContextItemSelected dispatches on the group, while the item id
	 * carries the track position.
	 */
	private static final int RINGTONE_GROUP		= 1;
	private static final int NOTIFICATION_GROUP	= 2;
	private static final int ALARM_GROUP		= 3;
	private static final int SHARE_GROUP	= 4;
	private static final int TRACK_INFO_GROUP       = 6;
	private static final int PLAY_CACHE_GROUP	= 11;
	private static final int DOWNLOAD_CACHE_GROUP	= 12;
	private static final int UPDATE_CACHE_GROUP	= 13;
	private static final int PLAY_GROUP		= 14;
	private static final int PLAY_FILE_GROUP		= 15;
	private static final int PAUSE_GROUP		= 16;
	private static final int STOP_GROUP		= 17;
	private static final int RESET_CACHE_GROUP		= 18;
	private static final int DELETE_CACHE_GROUP	= 19;

	/**
	 * Each of these values serves as pendingType, as the runtime permission request code and as
	 * the case label in onRequestPermissionsResult, which ties a permission result back to the
	 * chosen action.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; its result comes back through
	 * onActivityResult.
	 */
	private static final	int	ID_REQUEST_WRITE_SETTINGS	= 50;

	/**
	 * Broadcast actions sent back by the ringtone service are this authority plus RINGTONE_SET or
	 * ERROR, and its intent extras use the same prefix.
	 */
	private static final String SET_RINGTONE_AUTHORITY = "com.welronor.com.SetRingtoneService";
	private static final String RINGTONE_SET = SET_RINGTONE_AUTHORITY + ".RINGTONE_SET";
	private static final String RINGTONE_ERROR = SET_RINGTONE_AUTHORITY + ".ERROR";

	/**
	 * Feature switches read by the context menu code; an option whose flag is false is neither
	 * offered nor acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareInMenu = false;

	/**
	 * A ringtone request waiting on permission; -1 in both means nothing is pending, and every
	 * grant, refusal or cancel path resets them to -1.
	 */
	private int pendingType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Which visibility the blink timer applies on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the UI thread where dialogs may
	 * be shown and removed.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder holding a reference to the service;
			// get() can yield null, which is why every later use checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateControls();
			// If the service is paused on this same playlist, the current-time blink resumes as it
			// would after a Paused broadcast.
			if (audioService != null && isPlaylistLoaded()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}
			// Playlist sync: if the service already holds a non-empty playlist that isSameAs ours,
			// the service's instance is adopted so both share one current index and state; if it
			// holds none or an empty one, ours is given to it; a different non-empty playlist is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// use the service's copy of the same playlist
						playlist = servicePlaylist;
						// Zeroing startPosition and turning auto start off keeps the bind itself
						// from starting playback.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				// A track index from the launch intent takes priority over autoPlayPending, which
				// plays track 0; both are cleared so auto play happens only once.
				if (autoPlayTrack >= 0) {
					selectTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					selectTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache service is pointed at the shared cache file and given this screen's own
			// cache file name to merge.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio89440_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the cached service reference makes download and delete actions fall back to
			// starting the service with explicit intents.
			audioCacheService = null;
			cacheListener = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; it is started when
	 * playback is paused and stopped by resetBlink and onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// toggle visibility of the current time
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;	// ready for next time
			}
		}
	});
	// periodically post progress updates to the GUI thread
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// getCurrentPosition returns -1 when no position is known; the seek bar then
					// receives -1 and the text shows 0:00.
					int progress = audioService.getCurrentPosition();
					String currentTimeText;
					if (progress != -1) {
						seekBar.setProgress(progress);
						currentTimeText = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(progress);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					// keep updates rolling
					if (audioService.isPlaying()) {
						// The runnable reposts itself every 1000 ms only while the service reports
						// playing, so progress updates stop by themselves on pause or stop;
						// updateControls starts the chain again.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	// interface members
	@Override
	public void onItemClick(int position) {
		// a list item was clicked
		if (position < 0) return;
		// Negative positions, such as a row with no adapter position, are ignored before this
		// point.
		selectTrack(position);
		analyticsEventName();
		getString(R.string.Audio89440_activity_title);
	}

	@Override
	public String[] getActivityClasses() {
		// The adapter asks for this string array of class names.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Without a playlist or with an out-of-range position the menu gets no items at all.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem track = playlist.getItem(position);
		if (track != null) {
            menu.setHeaderTitle(track.title);
            // The row position becomes the menu item id, which onContextItemSelected reads back as
            // the track index.
            menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
		} else {
		    menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

		// add the ringtone option
		if (ringtoneEnabled && isCellular()) {
			// The ringtone option is offered only when isCellular reports a phone radio.
			menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
            menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
		    menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected void applyThemeColors(int backgroundColor, int foregroundColor) {
		// A background of -1 keeps the existing controls colour; the foreground colour is always
		// passed on to the one-argument overload that tints the icons.
		if (backgroundColor != -1) {
			this.controlsColor = backgroundColor;
			final LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
			if (control != null) {
				control.setBackgroundColor(this.controlsColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected String getActivityType() {
		return "Audio";
	}

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio89440_activity_title);
    }

    @Override
	protected boolean shouldShowAds() {
		// Ads show only when the shared access policy allows them for the "none" key.
		return accessPolicy.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void loadAds() {
		super.loadAds();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// the request comes back for the WRITE_SETTINGS permission
		if (requestCode == ID_REQUEST_WRITE_SETTINGS) {
			// Coming back from the system write-settings screen: on success the saved request
			// moves on to the storage permission step, otherwise it is dropped.
			if (canWriteSettings()) {
				// now see if we have permission to write to storage
				if (pendingType != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingType, pendingItemIndex);
				}
			} else {
				// clear all the pending requests
				pendingType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					// Play hands the current playlist to the service on every press and asks it to
					// play the playlist's current index, or 0 when there is no playlist.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Class deviceClass = audioService.getClass();

						// play the current track
						Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Audio89440.this, deviceClass);
						playTrackIntent.putExtra(KEY_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
						playTrackIntent.putExtra(KEY_PLAYER_TYPE, 0);
						startService(playTrackIntent);
						analyticsEventName();
						getString(R.string.Audio89440_activity_title);
					}
					break;
				case R.id.pause:
					// just post a PAUSE Action Intent and let the AudioService handle the details
					if (audioService != null) {
						// Pause and stop only post action intents; the service decides what they
						// do and reports back through STATE_CHANGED.
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio89440.this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					// just post a STOP Action Intent and let the AudioService handle the details
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio89440.this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					// When the service holds our playlist, prev and next are sent to it; otherwise
					// only the local cursor moves and the list is redrawn, without playing
					// anything.
					if (isPlaylistLoaded()) {
						// post a PREV Action Intent and let the AudioService handle the details
						Intent prevIntent = new Intent(audioService.getRewindAction(), null, Audio89440.this, audioService.getClass());
						startService(prevIntent);
					} else if (playlist != null) {
						// just step back in the Playlist
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Audio89440.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlaylistLoaded()) {
						// post a NEXT Action Intent and let the AudioService handle the details
						Intent nextIntent = new Intent(audioService.getSkipAction(), null, Audio89440.this, audioService.getClass());
						startService(nextIntent);
					} else if (playlist != null) {
						// just advance the Playlist
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Audio89440.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
					// new state.
					Playlist.ShuffleMode currentShuffle = currentShuffleMode();
					if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// cycle through modes in this order: OFF --> SINGLE --> ALL
					Playlist.RepeatMode currentRepeat = currentRepeatMode();
					// Any mode other than the three listed is left unchanged.
					switch (currentRepeat) {
						case OFF:
							// repeat one
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							// repeat all
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							// repeat off
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu; an id of -1 is passed
		// to the superclass as not ours.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem clickedTrack = playlist.getItem(trackIndex);
                    if (clickedTrack != null) {
                        pendingItem = clickedTrack;
                        // showDialog creates the progress dialog in onCreateDialog, and
                        // onPrepareDialog then starts the fetch for pendingItem.
                        showDialog(TASK_GET_TRACK_INFO);
                    }
                }
                break;
			case RINGTONE_GROUP:
				// ringtone context menu clicked
				if (ringtoneEnabled) {
					// Setting a sound needs two grants in order: write-settings first, then
					// storage; each branch enters at whichever step is still missing.
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
					}
				}
				break;
			case NOTIFICATION_GROUP:
				// notification sound context menu clicked
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
					}
				}
				break;
			case ALARM_GROUP:
				// alarm sound context menu clicked
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_ALARM, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
					}
				}
				break;
			case SHARE_GROUP:
				// share context menu clicked
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem sharedTrack = playlist.getItem(trackIndex);
						if (sharedTrack != null) {
							// describeTrack returns empty only for a track with neither title nor
							// uri, in which case the share text names the app instead.
							String text = describeTrack(sharedTrack);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio89440.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio89440.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case PLAY_CACHE_GROUP:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					// Download-then-play applies only to downloadable items that are not live
					// streams.
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						// use a generated id so that we update the same notification
						int identifier = IdGenerator.next();
						Playlist currentList = playlist;
						String playableTitle = item1.title;
						// This intent is what plays the track once the download finishes: it names
						// the track index, the playlist id, the manager's action prefix, an
						// optional title and a pending intent that reloads the playlist file.
						Intent resumeWithServiceIntent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
						resumeWithServiceIntent.putExtra(KEY_TRACK_INDEX, trackIndex);
						resumeWithServiceIntent.putExtra(KEY_PLAYER_TYPE, 0);
						if (currentList != null) {
							resumeWithServiceIntent.putExtra("com.welronor.com.extra.PLAYLIST_ID", currentList.id);
						}
						resumeWithServiceIntent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX", Audio89440_PlaylistManager.getActionPrefix());
						if (playableTitle != null && !playableTitle.isEmpty()) {
							resumeWithServiceIntent.putExtra("com.welronor.com.extra.TITLE", playableTitle);
						}
						Intent loadPlaylistIntent = Audio89440_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						resumeWithServiceIntent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						// Distinct request codes from IdGenerator keep this pending intent from
						// matching the nested load pending intent created above.
						PendingIntent pendingIntent = PendingIntent.getService(this, identifier, resumeWithServiceIntent, 0);
						// this intent will be executed when the file download is completed
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY set starts the cache service with the same
							// pending intent.
							if (audioCacheService != null) {
								// it's being handled by the service
								audioCacheService.download(item1.uri, false, true, pendingIntent);
							} else {
								// we have to do it manually
								Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.welronor.com.extra.FROM_URI", item1.uri);
								downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							analyticsEventName();
							getString(R.string.Audio89440_activity_title);
						} else {
							Toast.makeText(Audio89440.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case DOWNLOAD_CACHE_GROUP:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						// Plain download without autoplay: through the bound service's queue when
						// available, or with a DOWNLOAD intent carrying AUTOPLAY false otherwise.
						if (audioCacheService == null) {
							// we have to do it manually
							Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.welronor.com.extra.FROM_URI", item1.uri);
							downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.queueDownload(item1.uri);
						}
					}
				}
				break;
			case UPDATE_CACHE_GROUP:
				// Cancelling needs the bound cache service; without it this entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				break;
			case PLAY_GROUP:
			case PLAY_FILE_GROUP:
				selectTrack(trackIndex);
				analyticsEventName();
				getString(R.string.Audio89440_activity_title);
				break;
			case PAUSE_GROUP: {
				// pause this track
				boolean isCurrentTrack = audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				// Pause and stop act only when the clicked row is the service's current track in
				// this same playlist; a click on any other row does nothing.
				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio89440.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case STOP_GROUP: {
				// stop this track
				boolean isCurrentTrack = audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio89440.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case RESET_CACHE_GROUP:
				// reset the track that was clicked
				if (audioService != null && playlist != null) {
					// Reset on the current track first seeks it to 0 and then zeroes its cache
					// size; on any other track only the size is zeroed, which needs the cache
					// service, and the list is redrawn only when something changed.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					boolean doneSomething = false;
					if (isCurrentTrack) {
						// first rewind this track
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							// then reset the cache data for this track item
							audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
						}
						doneSomething = true;
					} else if (audioCacheService != null) {
						// reset the cache data for this track item
						audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
						doneSomething = true;
					}
					if (doneSomething) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case DELETE_CACHE_GROUP:
				// remove from cache
				if (playlist != null) {
					// Deletion goes through the bound cache service when present, otherwise
					// through a DELETE intent carrying the item's uri.
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						if (audioCacheService == null) {
							// we have to do it manually
							Intent deleteIntent = new Intent(CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.welronor.com.extra.FROM_URI", item1.uri);

							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(item1.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group consumes the event; only unknown groups reach the superclass.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio89440_activity_title);

		final ViewStub textControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (textControlsStub != null) {
			// The controls layout is inflated into the stub, and setInflatedId(-1) leaves the
			// inflated root without an id of its own.
			textControlsStub.setLayoutResource(R.layout.music_controls);
			textControlsStub.setInflatedId(-1);
			View inflatedStub = textControlsStub.inflate();
			if (inflatedStub == null) {
				textControlsStub.setVisibility(View.GONE);
			}
		}

		// wire up the buttons
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		// The fields may already hold views, so a lookup happens only while they are null.
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (modeButton != null) modeButton.setOnClickListener(this);
		modeButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (modeButton != null) modeButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// With a fixed size, changes to the rows do not resize the list itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = ResourceHelper.getThemeId(this);
        }

		boolean gettingTrackInfo = false;
		// After recreation the track info, status title, refresh flags and expandable flag all
		// come back from the Bundle.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A restored pending item means a fetch was cut off, which later forces a playlist
			// load with a max age of 0.
			if (pendingItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

        // let the caller indicate which track to start playing
        Intent intent = getIntent();
        // The track to auto play is read only on a fresh launch, so recreation never replays the
        // launch request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // There are three start paths. With the manager idle, an expandable playlist is requested
        // from it, and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // and a fixed playlist is built here from resources. While the manager is loading, the
        // flags are kept and only the spinner resumes if expansion is still running.
        if (!Audio89440_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable is decided from the track types and track files
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio89440_track_types, R.array.Audio89440_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The default max age is one day: 24 × 3600 × 1000 = 86,400,000 ms. It drops to 0
                // while the track info dialog is showing or its fetch was interrupted.
                long maxAgeMillis = 24L * 3600L * 1000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                requestLoadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // saved modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio89440/playlist_2";
                expander = expander.fromResources(this, R.array.Audio89440_track_files, R.array.Audio89440_track_titles,
                        R.array.Audio89440_track_descriptions, R.array.Audio89440_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // the manager is loading or expanding the Playlist
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes the flags; after recreation they came from the
                // Bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio89440_track_types, R.array.Audio89440_track_files);
            }
            // The spinner resumes only when the manager is expanding, not while it is just
            // loading.
            if (Audio89440_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // set the volume control stream right away
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

		// -1 asks applyThemeColors to take the foreground colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retVal = null;
		switch (id) {
			case TASK_GET_TRACK_INFO: {
				// show the progress dialog
				ProgressDialog dialog = new ProgressDialog(this);
				retVal = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											// if we have a task running, cancel it
											if (infoTask != null) {
											  infoTask.cancel(true);
												infoTask = null;
												pendingItem = null;
												removeDialog(TASK_GET_TRACK_INFO);
											}
										}
									}
				);
			}
				break;
			case 2: {
				// track info dialog
				trackInfoView = LayoutInflater.from(Audio89440.this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing by OK or by cancel clears the flag, so the dialog is not saved
						// as showing.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				retVal = builder.create();
			}
			break;
			default: {
				retVal = super.onCreateDialog(id);
			}
			break;
		}
		return retVal;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// Share is either pinned to the action bar with its icon or removed from the menu
		// entirely.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		} else {
			menu.removeItem(R.id.share);
		}

        if (needRefresh) {
			// A refresh spinner requested before the menu existed is started now that the item can
			// be found.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) startRefresh();
		} else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled before the service reference is dropped and the blink
		// timer stopped.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
        pendingItem = null;
		audioService = null;

		if (blinkTimer != null) blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean itemHandled = false;
		String s;
		Intent shareIntent;
		switch (itemId) {
			case R.id.shuffle_mode_on:
				// The shuffle entries leave itemHandled false, so the superclass also sees them.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				// Repeat entries need a playlist; without one they fall through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;
            case R.id.refresh:
                // re-expand the playlist
                saveListPosition();
                requestExpandPlaylist();
				analyticsEventName();
				getString(R.string.Audio89440_activity_title);
				itemHandled = true;
				break;
            case R.id.goto_current_track:
	    		// This entry shows only a toast and never scrolls to a track.
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
			case R.id.stop:
				// just post a STOP Action Intent and let the AudioService handle the details
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio89440.this, audioService.getClass());
					startService(stopIntent);
				}
				itemHandled = true;
				break;
			case R.id.share:
				s = "";
				// get the current track title and share it
				if (audioService != null
						&& (audioService.isPrepared())) {
					// Share text: when the service is prepared, its now-playing text is used
					// unless it is empty or the no_track placeholder; otherwise the playlist's
					// current item is described.
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						s = getString(R.string.listening_to, nowPlayingText);
					}
					// see if we need to include the track's uri in the message
					AudioItem currentTrack = audioService.getCurrentItem();
					// A remote track's uri is appended, separated by a space when text already
					// exists.
					if (currentTrack != null && currentTrack.isRemote()) {
						if (s.length() > 0) s += " ";
						s += currentTrack.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					s = describeTrack(playlist.getCurrentItem());
				}
				// An empty result falls back to a message naming the app.
				if (s.length() == 0) {
					s = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(shareIntent);
				itemHandled = true;
				break;
		}
		return itemHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position and player state are saved on every pause.
		saveListPosition();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
			case 2 : {
				// track info
				if (showingTrackInfo && trackInfoView != null) {
					// update the attribute views
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					// A missing or empty title shows the track_has_no_title string instead.
					if (textView != null) {
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// now check for the rest of them
					View textHeading = trackInfoView.findViewById(R.id.artist_heading);
					// For each optional field the heading, divider line and text are shown
					// together when the value is non-empty and hidden together otherwise.
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					textHeading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// get the scrollview and reset its position (post a runnable to
							// pick up the correct layout size)
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			case TASK_GET_TRACK_INFO: {
				// The fetch starts each time this dialog is prepared, using pendingItem as set by
				// the context menu or restored from the Bundle.
				final AudioItem clickedItem = pendingItem;
				if (clickedItem != null) {
					if (clickedItem.type.isLiveStream()) {
						// this is an internet stream, so fetch its metadata
						if (isNewBadHtml(clickedItem.uri)) {
							// A live stream's metadata is fetched only when its uri differs from
							// lastBadHtml; a stream already known to lack a usable status page
							// gets empty metadata at once.
							pendingItem = clickedItem;
							MetadataFetchTask.ResultListener streamCallback = new MetadataFetchTask.ResultListener() {
								@Override
								public void onResult(TrackMetadata result) {
									showTrackInfo(clickedItem, result);
								}

								@Override
								public void onError(String url, int code) {
									// Only codes -3 and -1 (no usable status page) keep the uri;
									// a network error is tried again next time.
									if (code == MetadataFetchTask.BAD_STATUS_PAGE || code == MetadataFetchTask.NO_STATUS_PAGE) {
										lastBadHtml = url;
									}
								}
							};
							MetadataFetchTask streamInfoTask = new MetadataFetchTask(streamCallback);
							infoTask = streamInfoTask;
							// The running task is kept in infoTask so a cancel of the progress
							// dialog or onDestroy can stop it.
							streamInfoTask.execute(new String[]{clickedItem.uri});
						} else {
							showTrackInfo(clickedItem, TrackMetadata.empty());
						}
					} else {
						pendingItem = clickedItem;
						// For asset and file tracks the TrackInfo result is not used: the dialog
						// shows the item's title and description with empty metadata.
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo result) {
								showTrackInfo(clickedItem, TrackMetadata.empty());
							}
						};
						if (clickedItem.isAsset()) {
                            // it's from the app's assets
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
							try {
								String assetPath = clickedItem.uri;
								// Asset paths are prefixed by the playlist folder when it is set,
								// so a folder "music" and uri "a.mp3" open "music/a.mp3".
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetPath = assetFolder + "/" + assetPath;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[]{descriptor});
							} catch (IOException e) {
								// When the asset cannot be opened the task and pending item are
								// cleared, and the progress dialog is removed in a posted
								// runnable, which runs after this preparation call returns.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TASK_GET_TRACK_INFO);
										}
									});
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(callback);
							infoTask = fileTask;
							fileTask.execute(new String[]{clickedItem.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed the same way.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TASK_GET_TRACK_INFO);
							}
						});
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The shuffle and repeat submenus get the radio item matching the current modes checked,
		// with OFF as the repeat default.
		final Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int currentCheck = R.id.shuffle_mode_on;
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					currentCheck = R.id.shuffle_mode_off;
				}
				MenuItem shuffleItemSelected = shuffleMenu.findItem(currentCheck);
				if (shuffleItemSelected != null) {
					shuffleItemSelected.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
				int currentCheck = R.id.repeat_mode_off;
				switch (currentRepeatMode) {
					case ALL_TRACKS:
						currentCheck = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						currentCheck = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem repeatItemSelected = repeatMenu.findItem(currentCheck);
				if (repeatItemSelected != null) {
					repeatItemSelected.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				// The request code equals the pendingType recorded earlier, and the track comes
				// from pendingItemIndex; a refusal or an empty result array does nothing.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, set ringtone
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, set notification sound
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, set alarm sound
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// clear all the pending requests
		pendingType = -1;
		// Whatever the outcome, the pending request is cleared afterwards.
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the stopped state an expandable playlist is refreshed: an EXPANDED status
		// re-expands, a SAVED status reloads with a one-day max age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio89440_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				requestExpandPlaylist();
			} else if (status == PlaylistStatus.SAVED){
				// it was saved, so request to load it
				long maxAgeMillis = 1L * 24L * 3600L * 1000L;
				requestLoadPlaylist(maxAgeMillis);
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
		// Marks a configuration change in progress; onPause clears the mark.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// if we have a pending item, save it too
		if (pendingItem != null) {
			// The pending item is saved only while a fetch is outstanding, which is how onCreate
			// detects an interrupted fetch.
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		// save the last bad-item html, so we don't retry unless we have something different
		outState.putString(LAST_BAD_HTML, lastBadHtml);

		// check to see if we're displaying track info, and if so, save its scroll position
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is captured only while the dialog is showing, so onPrepareDialog can
		// scroll back to it.
		if (showingTrackInfo
				&& trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		// always save the track info in case we need to display it later
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// any refresh action items
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);

		// Save whether or not the playlist is expandable
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is reread from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// see if we need to bind to the Audio Service
		if (serviceBound == false
				&& !bindPending) {
			// The binding is marked pending at once, so a second onStart before the connection
			// arrives does not bind again.
			bindPending = true;
			Class deviceClass = com.welronor.com.AudioService.class;

			Intent startServiceIntent = new Intent(AUDIO_ACTION_PREFIX + "START", null, this, deviceClass);
			startServiceIntent.putExtra(KEY_PLAYER_TYPE, 0);
			bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound too: cancelling a download and resetting a track's position
		// need it.
		if (!cacheServiceBound) {
			// A failed bind leaves the flag false, and the next onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// hook the receiver for catching broadcasts from the Audio Service
		if (audioServiceReceiver == null) {
			// Receivers are created and registered once per start and unregistered in onStop,
			// where the fields are nulled to mark them unregistered.
			final IntentFilter filter = new IntentFilter("com.welronor.com.broadcast.STATE_CHANGED");
			filter.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
			filter.addAction("com.welronor.com.broadcast.TRACK_CHANGED");
			filter.addAction("com.welronor.com.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		// hook the receiver for set ringtone broadcasts from the SetRingtoneService
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(RINGTONE_SET);
			filter.addAction(RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
			filter.addAction(PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_EXPANDED);
			filter.addAction(PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable) {
            // Unless the manager is busy saving or expanding, an expandable playlist is handed to
            // it, so the next start can load it instead of expanding.
            if (!Audio89440_PlaylistManager.isSavingOrExpanding(this)) {
                // The save request hands the current playlist to the manager statically.
                requestSavePlaylist();
            }
        }

		// always stop the playlist cache task
		if (playlistCacheTask != null) {
			// The cache task is cancelled on stop, since it reads the services that are unbound
			// next.
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// if still bound to the AudioService, unbind it
		if (serviceBound || bindPending) {
			// Unbinding also covers a bind that is still pending, because bindService has already
			// been called.
			unbindService(audioServiceConnection);
			serviceBound = false;
            bindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// unhook the receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// make sure to nullify any views that get set
		titleView = null;
		// View references are dropped, so the next setTitleText and updateControls look them up
		// again.
		seekBar = null;

		// and the refresh button
		stopRefresh();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Play this track.
	private void selectTrack(int index) {
		if (playlist != null) {
			// The local index moves first, even when no service is available to play.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter; without an adapter, an item or a service only the
		// local index changes.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);

			// now, start the audioService
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Class deviceClass = audioService.getClass();

			Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, Audio89440.this, deviceClass);
			startServiceIntent.putExtra(KEY_TRACK_INDEX, index);

			startService(startServiceIntent);

			// the UI will get updated by the broadcast receiver
			titleView = null;

			// also make sure to bind to the service if it's not bound yet
			if (serviceBound == false) {
				// If not yet bound, the same play intent is used to bind; when already bound the
				// controls refresh at once.
				bindPending = true;
				bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
		    // With no saved value the list scrolls to row 0.
		    int index = prefs.getInt(LIST_INDEX_PREFIX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

	private void saveListPosition() {
		if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // 0 is stored instead.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX_PREFIX, pos);
                    // also, save the current player state and current track
					if (playlist != null) {
			            // The playlist's player state name and current index are saved alongside;
			            // commit writes synchronously before returning.
			            ed.putString(STATE_KEY_PREFIX, playlist.playerState.name());
						ed.putInt(CURRENT_TRACK_PREFIX, playlist.getCurrentIndex());
					}
                    ed.commit();
                }
            }
        }
	}

	private void setCurrentTimeText(String timeString) {
		if (timeCurrentView == null) {
			// Views are looked up lazily and cached until onStop nulls them.
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeString);
		}
	}

	private void setTitleText(String titleText) {
		// statusText is recorded even when the title view cannot be found.
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	private void updateControls() {
		// The seek bar is looked up again on every call, because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only when the service holds our playlist; otherwise everything
			// resets to the no-track state.
			if (audioService != null && isPlaylistLoaded()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// only update the title if we don't already have the track name
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						// The title is overwritten only when no title view is cached, no status
						// text exists or the status is the no_track placeholder, so a title
						// already shown is kept.
						setTitleText(audioService.getNowPlayingText());
					}

					// now fix the times
					int position = audioService.getCurrentPosition();
					String s;
					if (position != -1) {
						seekBar.setProgress(position);
						s = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						s = "0:00";
					}
					setCurrentTimeText(s);
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// ensure that the seekbar progress gets updated every second
					if (audioService.isPlaying()) {
						// This restarts the once-a-second progress chain while playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is installed again on every call; only user drags seek, and only
				// while our playlist is loaded in the service.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// send the seek position, if we are still connected
							if (isPlaylistLoaded()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPause(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				resetBlink();

                // The list is redrawn so rows drop any playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPause(boolean playing) {
		// ensure just ONE of the play/pause buttons is visible
		playing = playing
				&& isPlaylistLoaded();
		// The pause button shows only when playing and our playlist is loaded; every other case
		// shows play.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void updateModeIcons() {
		// Both icons are redrawn from the saved or derived modes.
		updateShuffleIcon(currentShuffleMode());
		updateRepeatIcon(currentRepeatMode());
	}

	private void requestSavePlaylist() {
		// ask the playlist manager to save the playlist
		Intent savePlaylistIntent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.SAVE", null, this, Audio89440_PlaylistManager.class);
		savePlaylistIntent.putExtra(KEY_FILENAME, PLAYLIST_FILENAME);
		// The playlist travels through the manager's static setLoadedPlaylist before the service
		// starts, while the intent carries only the file name.
		Audio89440_PlaylistManager.setLoadedPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void requestLoadPlaylist(long maxAgeMillis) {
		Intent startPlaylistIntent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.LOAD", null, this, Audio89440_PlaylistManager.class);
		startPlaylistIntent.putExtra(KEY_FILENAME, PLAYLIST_FILENAME);
		// The max age tells the manager how old a saved playlist may be when loading it.
		startPlaylistIntent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(startPlaylistIntent);
	}

	private void requestExpandPlaylist() {
		Intent expandIntent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.EXPAND", null, getApplicationContext(), Audio89440_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio89440/playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.activityClassName = this.getClass().getName();
		// A base playlist with the path and current modes, built without the resource arrays, is
		// handed over statically; the resource array ids follow as extras.
		Audio89440_PlaylistManager.setLoadedPlaylist(builder.build());

		expandIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio89440_track_files);
		expandIntent.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio89440_track_titles);
		expandIntent.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio89440_track_descriptions);
		expandIntent.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio89440_track_types);
		expandIntent.putExtra(KEY_FILENAME, PLAYLIST_FILENAME);
		// The manager is asked to save right after expanding, so a later start can load instead of
		// expand.
		expandIntent.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefresh();
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Task and pending item are cleared first, and the dialog switch is posted to the UI
		// handler.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TASK_GET_TRACK_INFO);
					String newTitle;
                    String s = "";
					// Only real metadata, not the shared empty instance, produces stream details;
					// the comparison is by identity.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineSep = System.getProperty("line.separator");
						// this is a Shoutcast stream we have metadata for
						if (metadata.getSongTitle().length() > 0) {
                            // The song title is appended after two line separators, so "Radio"
                            // with song "Tune" reads Radio, a blank line, then Tune.
                            newTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							newTitle = item.title;
						}
                        // collect the Shoutcast statistics as well
                        s = getString((metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSep
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
                        newTitle = item.title;
					}
					// The stream status and listener statistics, one per line, land in the stream
					// info field; artist, album and year are always blank from this path.
					Audio89440.this.trackInfoTitle = newTitle;
                    Audio89440.this.trackInfoShoutcast = s;
                    Audio89440.this.trackInfoArtist = "";
                    Audio89440.this.trackInfoAlbum = "";
                    Audio89440.this.trackInfoYear = "";
                    Audio89440.this.trackInfoDescription = item.description;
                    Audio89440.this.trackInfoScrollY = 0;
                    Audio89440.this.showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewBadHtml(String html) {
		// A null uri never counts as new, and neither does one equal to the last bad uri.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean cacheFileExists(String fileName) {
		// True only with a bound cache service, a non-empty file name and an existing file at the
		// service's path for it.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private String describeTrack(AudioItem sharedTrack) {
		String result = "";
		if (sharedTrack != null) {
			String title = sharedTrack.title;
			if (title != null && title.length() > 0) {
				String artist = sharedTrack.artist;
				String album = sharedTrack.album;
				String year = sharedTrack.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details follow the title in parentheses: artist and album give "Song (A, B)",
				// album alone gives "Song (B)", and a year is appended after a comma or stands
				// alone.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details += year;
						}
					} else {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					title = details + ")";
				}

				// Remote tracks get their uri appended after a space; local tracks keep only the
				// title text.
				if (sharedTrack.isRemote()) {
					result = (title.length() > 0 ? title + " " : title) + sharedTrack.uri;
				} else {
					result = title;
				}
			} else if (sharedTrack.uri != null && sharedTrack.uri.length() > 0) {
				result = sharedTrack.uri;
			}
		}
		// A non-empty result is wrapped in listening_to; an empty one is returned as is.
		return result.length() > 0 ? getString(R.string.listening_to, result) : result;
	}

	private void setAsRingtone(int initialPos, int type) {
		// Checks in order: external storage mounted, playlist present, valid index, not a live
		// stream and, for ringtones only, a phone radio; each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(initialPos)) {
					item = playlist.getItem(initialPos);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The ringtone service receives the item, the playlist folder and the
						// sound type, and reports back through RINGTONE_SET or RINGTONE_ERROR.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra(SET_RINGTONE_AUTHORITY + ".AUDIO_ITEM", item);
						setRingtoneIntent.putExtra(SET_RINGTONE_AUTHORITY + ".AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra(SET_RINGTONE_AUTHORITY + ".RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// SEQUENTIAL is the default when nothing is saved; valueOf throws on a stored name
			// that is not a constant.
			String name = prefs.getString(PLAYLIST_MODE_PREFIX, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// OFF is the default when nothing is saved.
			String name = prefs.getString(REPEAT_MODE_PREFIX, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		// Saved preference first; the playlist, the service and finally SEQUENTIAL are consulted
		// only when the saved lookup yields null.
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode currentRepeatMode() {
		// The same order applies for repeat, ending at OFF.
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
		// first, set the repeat mode of the AudioService, in case it's connected
		if (audioService != null) {
			// Order: service, local playlist, icon, persisted preference, then an optional toast;
			// a null or empty prompt shows nothing.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// then, set the icon for the image button
		updateRepeatIcon(repeatMode);

		// finally, save the new mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREFIX, repeatMode.name());
				editor.commit();
			}
		}

		// prompt the user
		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Switching to SHUFFLE reshuffles the local playlist; switching back only changes
				// the mode.
				playlist.shuffle();
			}
		}

		// then the shuffle mode of the AudioService's playlist, if it's connected
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's playlist is shuffled only when equals says it is not ours, so
					// a shared instance is not shuffled twice.
					if (servicePlaylist.equals(playlist) == false) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		// then, set the icon for the image button
		updateShuffleIcon(shuffleMode);

		// finally, save the new mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREFIX, shuffleMode.name());
				editor.commit();
			}
		}

		// print the toast message
		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so quick repeated taps replace its text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int newColor;
			// SEQUENTIAL resets the drawable and tints it with the secondary colour; SHUFFLE keeps
			// the drawable and tints it with the primary colour.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					newColor = secondaryColor;
					break;
				case SHUFFLE:
					newColor = primaryColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int newColor;
			switch (repeatMode) {
				// OFF uses the plain repeat icon in the secondary colour; ONE_TRACK and ALL_TRACKS
				// use the primary colour, with ONE_TRACK getting its own icon.
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newColor = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					newColor = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					newColor = primaryColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void applyThemeColors(int color) {
		if (color == -1) {
			// With -1, the foreground comes from the toolbar theme's text colour when one exists;
			// otherwise primaryColor keeps its old value.
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		// The secondary colour is derived from the primary one through the toolbar theme, or
		// equals the primary when there is none.
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}
		// Transport buttons, title and times take the primary colour; the shuffle and repeat
		// indicators take the secondary one.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	private void resetBlink() {
		// stop the blinker if it is running, and make the text visible
		if (blinkTimer != null && timeCurrentView != null) {
			// Nothing happens while the time view has not been looked up yet.
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlaylistLoaded() {
		// The shared test used throughout: the service is bound and holds a playlist that isSameAs
		// ours.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isCellular() {
		boolean retVal = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Defaults to true when no telephony manager is available; otherwise a phone type of NONE
		// means no radio.
		if (tm != null) {
			retVal = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return retVal;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String typeName(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				// Only the three ringtone manager types are accepted; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);

	}

	private void showConfirm(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestStoragePermission(int requestType, int itemIndex) {
		// The request is recorded first, because the permission result and the confirm dialog read
		// it back later.
		pendingType = requestType;
		pendingItemIndex = itemIndex;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, the request goes out only after
			// the user confirms; a cancel, a negative answer or any other button clears it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain why we need this permission before requesting it
				showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												switch (which) {
													case DialogInterface.BUTTON_NEGATIVE:
														pendingType = -1;
														pendingItemIndex = -1;
														break;
													// pendingType serves as the request code, so
													// onRequestPermissionsResult reaches the same sound
													// type.
													case DialogInterface.BUTTON_POSITIVE:
														// the result comes back in onRequestPermissionsResult
														ActivityCompat.requestPermissions(Audio89440.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
														break;
													default:
														pendingType = -1;
														pendingItemIndex = -1;
														break;
												}
											}
										},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								pendingType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// just go ahead and request; the result comes back in onRequestPermissionsResult
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// we already have permission
			switch (requestType) {
				// With storage permission already granted the sound is set directly and the
				// pending request cleared.
				case REQUEST_SET_RINGTONE:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingItemIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestType, int itemIndex) {
		pendingType = requestType;
		pendingItemIndex = itemIndex;
		// The confirm dialog leads to the system write-settings screen for this package, and the
		// answer returns to onActivityResult with ID_REQUEST_WRITE_SETTINGS.
		showConfirm(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_NEGATIVE:
												pendingType = -1;
												pendingItemIndex = -1;
												break;
											case DialogInterface.BUTTON_POSITIVE:
												final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
												writeSettingsIntent.setData(Uri.parse("package:com.welronor.com"));
												startActivityForResult(writeSettingsIntent, ID_REQUEST_WRITE_SETTINGS);
												break;
											default:
												pendingType = -1;
												pendingItemIndex = -1;
												break;
										}
									}
								},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private static String analyticsEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private boolean canWriteSettings() {
		boolean retVal = true;
		// Before API 23 there is no separate write-settings grant, so the check passes.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
		}
		return retVal;
	}

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and only handed the new playlist afterwards.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio89440));
        } else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }

        // restore list position
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist; the request is cleared either way.
            if (autoPlayTrack >= 0) {
            	boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
                    selectTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track, track 0 plays under the same service-state condition,
                // but only when autoPlayPending is set.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
                    selectTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

	private void startRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			// start it once the menu item is ready
			refreshPending = true;
		}
	}

	private void stopRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
        // no pending actions
        refreshPending = false;
	}

	/**
	 * Moves the service's position and state onto a freshly loaded playlist, then gives that
	 * playlist to the service.
	 */
	private void applyPlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist is not our current object, the new one must isSameAs
				// it, otherwise the method returns and the service keeps its list.
				if (!oldPlaylist.equals((Object) playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// same playlist, so make sure the current index still points at the playing item
					int index = oldPlaylist.getCurrentIndex();
					// The index is recomputed when it is -1 or no longer points at the service's
					// current item, by looking up the item itself and then its uri.
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							// if the exact item can't be found, try its uri
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// now, set the state of the updated playlist
				newPlaylist.playerState = audioService.getState();
			}
			// This also runs when the service had no playlist, so the service always receives the
			// new one unless the early return was taken.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with playback, and
	 * redraws the list if any entry changed. It reads the activity field, which has to be assigned
	 * before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio89440 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null
					&& (activity.audioCacheService != null)) {
				// Both cache settings are read once per run.
				boolean useCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem nowPlaying = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop stops early when the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean playing = item.isSameAs(nowPlaying);
							// Items without a cache entry are skipped by the reconciliation.
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached flag is cleared when caching is off or the file is
								// gone.
								if (cacheItem.cached) {
									if (!(useCache && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item becomes cached when caching is on and its
									// file exists, and is reset to NONE otherwise.
									if (useCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, QUEUED items are queued again if
								// downloadable and not live.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !playing)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current item is marked STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item gets STREAMING, PLAYING or PAUSED from the service;
							// when it is neither playing nor paused, its entry is left unchanged.
							if (samePlaylist && playing) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, state);
								changed = true;
							}
						}
					}
				} else {
					// no audio service, so just check that the cached files can still be used
					int count = activity.playlist.size();
					// Without the playback service only file existence is reconciled, using the
					// same rules as above.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (useCache && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean changed = (Boolean) obj;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// if our playlist isn't loaded, we do nothing
			if (!isPlaylistLoaded()) return;
			// Broadcasts are ignored entirely unless the service holds our playlist.
			if ("com.welronor.com.broadcast.STATE_CHANGED".equals(action)) {
				// the state changed, so flip the buttons
				String stateName = intent.getStringExtra("com.welronor.com.extra.STATE");
				intent.getIntExtra(KEY_PLAYER_TYPE, 0);
				// valueOf throws when the state extra is missing or names no constant.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing already shows the pause button and resets the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPause(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets seek bar, time and buttons, and clears the title unless it is
					// the no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						// make sure the buttons are all reset
						updatePlayPause(false);
						resetBlink();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						// this will start the seekbar
						updateControls();
						// updateControls sets the duration and restarts the progress chain before
						// the buttons flip.
						updatePlayPause(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPause(false);
						// Paused makes the current time blink.
						if (blinkTimer != null) blinkTimer.start();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their playing markers follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// get the nowPlayingText and update
				String nowPlayingText = intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");
				// Missing text shows the no_track placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped, any text other than the placeholder is replaced by an empty
					// title.
					if (audioService != null
							&& (audioService.getState() == AudioService.PlayerState.Stopped)) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTitleText(nowPlayingText);
			} else if ("com.welronor.com.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.welronor.com.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
				// Error messages replace the title, and null messages are ignored.
				if (message != null) setTitleText(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both ringtone results end here without changing the screen.
			if (RINGTONE_SET.equals(action)) {
				return;
			}

			if (RINGTONE_ERROR.equals(action)) {
				return;
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded branch: samePlaylist, computed against the old playlist before it is
			// replaced, is true when the service has no playlist or an equal one; the loaded list
			// then takes the current saved modes.
			if (PLAYLIST_LOADED.equals(action)) {
				// keep the AudioService's playlist in sync if it's the same one
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // resync to the current shuffle and repeat modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The loaded playlist comes from the manager's static slot, not from the intent,
                // and a null there leaves everything unchanged.
                Playlist loadedPlaylist = Audio89440_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistState(playlist);

                    // refresh the list of tracks in the UI
                    refreshPlaylistView();
                    // refresh the shuffle/repeat icons
                    updateModeIcons();
                    // call save playlist manually
                    requestSavePlaylist();

                    // Only a service that held the same or no playlist is switched to the new one.
                    if (samePlaylist) {
                        // now, set the playlist for the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed, and a paused service restarts the blink.
                    updateControls();

                    // restart the blink timer if we're paused
                    if (audioService != null && isPlaylistLoaded()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // playlist was not loaded, so expand it instead
                requestExpandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                // The expanded branch mirrors the loaded one, except that it does not save again,
                // since the expand request already asked for that.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // resync to the current shuffle and repeat modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio89440_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistState(playlist);

                    // refresh the list of tracks in the UI
                    refreshPlaylistView();
                    // refresh the shuffle/repeat icons
                    updateModeIcons();

                    if (samePlaylist) {
                        // now, set the playlist for the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no expanded playlist was available.
                stopRefresh();
            } else if (PLAYLIST_SAVED.equals(action)) {
				// saved playlist
			} else if (PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING changes the screen, by stopping the spinner; valueOf
                    // throws on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
			}
        }
    }
}
