/*
 * Shows one playlist of audio tracks and drives a separately running playback service and a cache
 * service from it. The playlist is built in one of two ways: straight from resource arrays in
 * onCreate, or through the playlist manager service, whose loaded, expanded and error broadcasts
 * PlaylistManagerReceiver turns into the playlist field, a service sync and a list refresh.
 * Buttons, list clicks and the context menu start the playback service with action intents, and
 * the service's state, position, title and error broadcasts come back through AudioServiceReceiver
 * to update the seek bar, buttons and title. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the activity's and the service's playlist. onStart binds both
 * services and registers the receivers, and onStop saves the playlist, unbinds and unregisters, so
 * the service fields are only usable between those two calls.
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
 * The activity is the click listener for the control buttons and also serves its PlaylistAdapter
 * as item click listener and class names provider, so row taps come back through onItemClick.
 */
public class Audio93848 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ClassNamesProvider,
        PlaylistAdapter.ItemClickListener {

    private static boolean autoPlayEnabled = true;
    private static final String PLAYLIST_CATEGORY = "Audio";
    /**
     * File name the playlist manager loads from and saves to; it goes into the load, save and
     * expand intents and into the reload intent attached to a download-then-play request.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Audio93848_playlist.json";
    /**
     * Activity-specific cache file that the cache connection hands to mergeAndDeleteCache right
     * after it selects the shared default cache file.
     */
    private static final String CACHE_FILENAME = "Audio93848_cache.dat";
    /**
     * Dialog that shows fetched track info; onPrepareDialog fills its views from the trackInfo
     * fields each time it is shown.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Progress dialog id; preparing this dialog is what starts the metadata fetch, so showing it
     * is the only way a fetch begins.
     */
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    private static final String SHARE_MIME_TYPE = "text/plain";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone permission flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context Menu Items
    private static final int TRACK_INFO_ITEM = 6;

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back after
     * recreation.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    /**
     * Intent extra naming a track index to play once the service and playlist are ready; read only
     * on a fresh launch.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Key for the first fully visible row, stored in the activity-private preferences and used to
     * scroll the list back after a reload.
     */
    private static final String PLAYER_INDEX_KEY = "listIndex";

    /**
     * Keys under which the repeat and shuffle mode enum names are stored in the LIST_STATE_ID
     * preferences file.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    private static final String PLAYER_STATE_KEY = "playerState";

    private static final String CURRENT_TRACK_KEY = "currentTrack";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String BUNDLE_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * One day in milliseconds: 60 * 60 * 24 * 1000 = 86,400,000, which fits in an int before
     * widening to long; used as the maximum age passed with a playlist load.
     */
    private static final long DEFAULT_CACHE_AGE = 60 * 60 * 24 * 1000;

    /**
     * Name of the shared preferences file holding the repeat and shuffle modes; the list position
     * goes to getPreferences instead, a different file.
     */
    private static final String LIST_STATE_ID = "com.welronor.com.AudioActivity";

    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";

    /**
     * These three codes double as the permission request codes, the type argument of
     * requestStoragePermission and the context menu group ids 1 to 3, so
     * onRequestPermissionsResult can map a result straight back to a sound type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;

    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;

    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Actions sent to the playlist manager service; the playlist itself is not put in the intent
     * but handed over through its static setCurrentPlaylist.
     */
    private static final String SAVE_ACTION =
        "com.welronor.com.Audio93848.PlaylistManager.action.SAVE";

    private static final String LOAD_ACTION =
        "com.welronor.com.Audio93848.PlaylistManager.action.LOAD";

    private static final String EXPAND_ACTION =
        "com.welronor.com.Audio93848.PlaylistManager.action.EXPAND";

    /**
     * Broadcasts the playlist manager sends back; PlaylistManagerReceiver is registered for these
     * five in onStart.
     */
    private static final String PLAYLIST_LOADED_ACTION =
        "com.welronor.com.Audio93848.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED_ACTION =
        "com.welronor.com.Audio93848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_SAVED_ACTION =
        "com.welronor.com.Audio93848.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_EXPANDED_ACTION =
        "com.welronor.com.Audio93848.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_ERROR_ACTION =
        "com.welronor.com.Audio93848.PlaylistManager.broadcast.ERROR";

    /**
     * Extras read by the playlist manager: the playlist file name and, on error broadcasts, a
     * PlaylistStatus name.
     */
    private static final String PLAYLIST_EXTRA_FILENAME =
        "com.welronor.com.PlaylistManager.extra.FILENAME";

    private static final String PLAYLIST_EXTRA_STATUS =
        "com.welronor.com.PlaylistManager.extra.STATUS";

    /**
     * Broadcasts from the playback service consumed by AudioServiceReceiver; they carry the state,
     * seek position, now playing text or error message as extras.
     */
    private static final String STATE_CHANGED_ACTION =
        "com.welronor.com.broadcast.STATE_CHANGED";

    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION =
        "com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED";

    private static final String POSITION_CHANGED_ACTION =
        "com.welronor.com.broadcast.POSITION_CHANGED";

    private static final String TRACK_CHANGED_ACTION =
        "com.welronor.com.broadcast.TRACK_CHANGED";

    private static final String ERROR_ACTION =
        "com.welronor.com.broadcast.ERROR";

    /**
     * Extras put on play intents: the track to start and the player type, which every intent built
     * here sets to 0.
     */
    private static final String EXTRA_TRACK_INDEX = "com.welronor.com.extra.TRACK_INDEX";

    private static final String EXTRA_PLAYER_TYPE = "com.welronor.com.extra.PLAYER_TYPE";

    private static final String EXTRA_SEEK_POSITION = "com.welronor.com.extra.SEEK_POSITION";

    private static final String EXTRA_FROM_URI = "com.welronor.com.extra.FROM_URI";

    /**
     * Action used to ask the cache service for a download when it is not bound and its methods
     * cannot be called directly.
     */
    private static final String CACHE_DOWNLOAD_ACTION =
        "com.welronor.com.AudioCache.action.DOWNLOAD";

    private static final String RINGTONE_SET_ACTION =
        "com.welronor.com.SetRingtoneService.RINGTONE_SET";

    private static final String RINGTONE_ERROR_ACTION =
        "com.welronor.com.SetRingtoneService.ERROR";

    /**
     * Playlist path given to each playlist expander built here, whether from resources in onCreate
     * or for an expand request.
     */
    private static final String PLAYLIST_JSON = "Audio93848/playlist_13";

    /**
     * Shared by all instances; shouldShowAds asks it whether ads are allowed.
     */
    private static AndromoActivity.AccessPolicy sDialogHelper = new AndromoActivity.AccessPolicy();

    /**
     * Background color last applied to the music controls; set only when a theme passes a real
     * background color.
     */
    private int toolbarColor;

    /**
     * Last text given to the title view, stored even when the view is not found;
     * onSaveInstanceState saves it and several checks compare it with the no_track placeholder.
     */
    private String statusText;

    /**
     * Playback service from the binder; set in onServiceConnected, may be null before the
     * connection or when the binder's reference is empty, and cleared in onDestroy.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from the bindService return value in onStart and again on connect; onStop uses it to
     * decide whether to unbind.
     */
    private boolean cacheBound;

    /**
     * Bound cache service; while it is null, downloads and deletions go through startService
     * intents instead.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Background cache consistency task; onStop cancels it so it does not run on against a stopped
     * activity.
     */
    private Audio93848.CacheSyncTask cacheSyncTask;

    /**
     * Inflated content of the track info dialog; null until onCreateDialog builds that dialog,
     * which updateTrackInfoViews checks first.
     */
    private View trackInfoView;

    // Saved dialog scroll position.
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog; an empty or null field hides its section, and all six
     * are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a fetch is pending, and it is saved so a
     * recreated activity shows the dialog again.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info fetch; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask metadataTask;

    /**
     * Uri compared by isNewBadHtml so a live stream uri equal to this value is not fetched again;
     * volatile because fetch listeners may touch it from other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list needs expansion; then the playlist is loaded, expanded and
     * saved through the playlist manager instead of built locally.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and playlist are available; both
     * auto-play paths clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item from the options menu; null when the menu is not built yet or the refresh
     * action is hidden, which is why the spinner start can be deferred.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the menu item existed; onCreateOptionsMenu starts
     * the spinner and clears it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the Refresh action stays in the options menu; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is on screen; the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list; it may be the same object the service plays after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;

    private InfoLoader trackInfoLoader;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Theme resource id, -1 until onCreate resolves it; used to fetch the app name for share text.
     */
    int themeId = -1;

    /**
     * Sound type (1 to 3) and row waiting for a permission answer; -1 in both means nothing
     * pending, and every exit of the permission flow resets them.
     */
    private int pendingPermissionType = -1;

    private int pendingTrackIndex = -1;

    /**
     * Player type from the podcast preferences, reread in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint colors for the controls; applyThemeColors replaces both from the theme during onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true after onServiceConnected; bindRequested is true from the bindService
     * call until onStop, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches checked both when building the context menu and when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;

    /**
     * Blink phase of the current time view; each blink run shows or hides the view and flips it.
     */
    private boolean titleVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread even when the poster is a background task listener.
     */
    private final Handler mainHandler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the launching intent, -1 when none; cleared once the track has been started
     * or skipped.
     */
    private int pendingAutoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className,
                                                IBinder binder) {
                // The binder is cast to ServiceBinder and its serviceRef dereferenced; that can
                // yield null, which the following checks allow for.
                audioService =
                    (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                // Refresh first so the seek bar and buttons show the service's current state
                // before any playlist handover.
                refreshPlaybackUi();

                // A connection to a paused service playing this playlist restarts the blinking
                // time that marks pause.
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }

                // When the service already plays an equivalent playlist, the activity adopts the
                // service's own object, so index and state changes made by either side are seen by
                // both.
                if (playlist != null && audioService != null) {
                    Playlist nowPlaying = audioService.getPlaylist();
                    if (nowPlaying != null && nowPlaying.size() != 0) {
                        if (playlist.isSameAs(nowPlaying)) {
                            playlist = nowPlaying;
                            // Zero start position and no auto start make the handover only update
                            // the service, leaving playback as it was.
                            audioService.startPosition = 0;
                            // we do not want to start the player here
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter =
                                ((PlaylistAdapter) recyclerView.getAdapter());
                            if (adapter != null) {
                                adapter.setPlaylist(nowPlaying);
                            }
                        }
                    } else {
                        // Service has no playlist yet, so hand it ours.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        // we do not want to start the player here
                        audioService.setAutoStart(false);
                    }

                    // If user clicked on a playlist track to start
                    // activity, then play that track.
                    if (pendingAutoPlayTrack >= 0) {
                        playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // Make sure shuffle and repeat icons are correct.
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName classname) {
                // Only the flag is cleared; audioService keeps its last value.
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                                IBinder binder) {
            // Default cache file is selected before the merge so the activity's file is merged
            // into it.
            audioCacheService =
                (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Set the default cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Merge with the activity's own cache file.
            audioCacheService.mergeAndDeleteCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            trackInfoLoader = null;
        }
    };

    // Toggles the visibility of the current time while paused.
    private BlinkTimer titleBlinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility((titleVisible) ?
                                    TextView.VISIBLE : TextView.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        });

    // Polls the playback position once a second while the track is playing.
    private Runnable progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // Reposts itself every 1000 ms only while the service reports playing, so polling
                // ends once playback stops; a position of -1 shows 0:00.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };

    // Display spinning animation.
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            // Otherwise, remember that the animation has to start once the item is set.
            progressWhenReady = true;
        }
    }

    // Stop spinning animation.
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the user interface based on Player State and updates
     * track information.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Playback details are shown only when the service plays the same playlist as this
            // activity; otherwise the idle state below is shown.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared there is no duration, so the bar is only set to
                // 0.
                if (audioService.isPrepared()) {
                    // Use time as max value.
                    seekBar.setMax(audioService.getDuration());
                    // The now playing text replaces the title only when the title view has not
                    // been looked up, no text was set, or the placeholder is showing; playTrack
                    // nulls trackTitleView to force this.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means none is known yet and is shown as 0 progress and
                    // 0:00.
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int length = audioService.getDuration();
                    setTotalTimeText(length != -1 ? TimeFormatter.format(length) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling that progressRunnable continues for as
                        // long as playback lasts.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Watch for changes in the seek bar slider.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekbar,
                                                            int position,
                                                            boolean fromUser) {
                            // Only user drags seek; setProgress calls from polling and broadcasts
                            // arrive with fromUser false and are ignored. The time text follows
                            // the drag even when another playlist plays.
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    // Change the playback position.
                                    audioService.seekTo(position);
                                }
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekbar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekbar) {
                        }
                    }
                );
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Idle state when no service or another playlist is playing: bar disabled at 0, play
            // button shown, times 0:00 and the no_track title.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so they reflect that this playlist is no longer playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, which must be set
     * before the service starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(SAVE_ACTION, null,
            this, Audio93848_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_JSON_FILENAME);
        Audio93848_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Restores visibility after stopping, so the time is not left hidden in the middle of a blink.
     */
    private void stopBlinking() {
        if (titleBlinkHelper != null && timeCurrentView != null) {
            titleBlinkHelper.stop();
            timeCurrentView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Builds the text shared for an item. For example, title "Intro", album "Live" and artist
     * "Band" give "Intro (Live, Band)", and title "Intro" with only an artist gives "Intro
     * (Band)". A shareable uri is appended after a space. Without a title, the uri alone is used.
     * A non-empty result goes through the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                desc = title;
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        // An empty description stays empty instead of being wrapped, so callers can fall back to
        // the app name.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    }

    /**
     * Loads JSON file containing track list and other attributes.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(LOAD_ACTION, null,
            this, Audio93848_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Show track information for the item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metaData) {
        metadataTask = null;
        gettingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        String shoutcast = "";
                        // TrackMetadata.empty() is compared by reference as the no-data marker and
                        // gets the same title-only result as null.
                        if (metaData != null && metaData != TrackMetadata.empty()) {
                            String delimiter = System.getProperty("line.separator");
                            if (metaData.getSongTitle().length() > 0) {
                                // The song title goes below the item title after a blank line, for
                                // example "Station", an empty line, then "Song".
                                trackInfoTitle = item.title + delimiter
                                                 + delimiter
                                                 + metaData.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // A nonzero status selects the online text; listener counts and
                            // bitrate follow on separate lines.
                            shoutcast = getString(metaData.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + delimiter + getString(
                                            R.string.metadata_current_listeners,
                                            metaData.currentListeners, metaData.uniqueListeners)
                                        + delimiter + getString(
                                            R.string.metadata_peak_listeners,
                                            metaData.peakListeners)
                                        + delimiter + getString(
                                            R.string.metadata_max_listeners,
                                            metaData.maxListeners)
                                        + delimiter + getString(
                                            R.string.metadata_bitrate,
                                            metaData.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = shoutcast;
                        // Artist, album and year are emptied, which hides their sections in the
                        // dialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // New info opens scrolled to the top.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                        isNewBadHtml(item.uri);
                    }
                });
        }
    }

    /**
     * Clears the track info fields before a result fills them, and ends the fetch: its task and
     * item are dropped, so a cancel of the progress dialog finds nothing to stop and a saved state
     * reports no fetch.
     */
    void resetTrackInfoFields() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
        metadataTask = null;
        gettingTrackItem = null;
    }

    /**
     * The track info dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Updates shuffle mode manipulation in the activity view.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Choosing SHUFFLE reshuffles every time, even when shuffle was already on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Set the mode and perform a shuffle if appropriate.
        if (playlist != null) {
            // The activity's playlist is updated first, so the service check below can tell
            // whether it shares that object.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist nowPlaying =
            (audioService != null) ? audioService.getPlaylist() : null;
        // Sync the service playlist as well.
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = mode;
            // The service playlist is shuffled on its own only when it is another object than the
            // activity's, just shuffled above. With no activity playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !nowPlaying.equals(playlist) : true)) {
                nowPlaying.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Save shuffle mode to shared prefs.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        // Options menu choices pass null and change the mode without a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Updates repeat mode manipulation in the activity view.
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter, the activity playlist by its field, and both
     * can be absent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Save repeat mode to shared prefs.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancel by
     * back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only when playing and the service plays this playlist; exactly one of
     * the two buttons is visible whenever both are found.
     */
    private void updatePlayButtons(boolean playing) {
        boolean enabled = playing && isPlayingThisPlaylist();
        // Hide the Play button when enabled.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((enabled)
                                     ? ImageButton.GONE : ImageButton.VISIBLE);
        }
        // Show the Pause button when enabled.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((enabled)
                                      ? ImageButton.VISIBLE : ImageButton.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the path the cache service reports.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
               && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        boolean newBadHtml = html != null
                             && !html.equals(lastBadHtml);
        return newBadHtml;
    }

    /**
     * The type and row are stored first because the permission answer arrives later in
     * onRequestPermissionsResult, which reads them back.
     */
    private void requestStoragePermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=
                PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the user sees an explanation first; only OK requests the
            // permission, using the pending type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(
                    R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio93848.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:  // Ringtone
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:  // Notification
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:  // Alarm
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current
     * track selected when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the field to newPlaylist before calling, so this checks the
                // service's playlist against the new one. Only when it is another object is the
                // current track carried over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's index does not point at the item it plays, the item is
                    // searched in the new list by equality, then by uri; for example a current
                    // item found at row 5 gives index 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                                  audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's player state so rows show the right state
                // after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK opens the system write-settings screen for this package; the result returns to
     * onActivityResult under REQUEST_WRITE_SETTINGS, which continues with the storage permission.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(
            R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog,
                                int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welronor.com"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up once and kept; nothing is shown when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * A foreground of -1 means derive it from the toolbar theme's text color; when no toolbar
     * theme exists, activeColor keeps its previous value.
     */
    private void applyThemeColors(int fgColor) {
        if (fgColor == -1) {
            // Derive the default color from the toolbar theme.
            final int toolbarTheme = ThemeUtils.getThemeResourceId(this,
                                                              R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                fgColor = ThemeUtils.getTextColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = fgColor;
            }
        } else {
            activeColor = fgColor;
        }
        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color when a toolbar theme exists.
        inactiveColor = activeColor;
        final int toolbarThemeId = ThemeUtils.getThemeResourceId(this,
                                                            R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // then tint the active mode.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and phone hardware for the ringtone type; each failure shows a toast and stops.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position))
                                          ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(type)),
                                                 Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone service gets the item, the playlist folder and the
                    // RingtoneManager type; its result arrives as a broadcast for
                    // SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                    ringtoneIntent.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(type)),
                                     Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The current index is set before the adapter check, so even a row the adapter cannot return
     * becomes the selection.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null
                && audioService != null) {
            // The service is handed this playlist and told not to start on its own; the play
            // intent then names the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing the view makes the next refresh replace the title with the new now playing
            // text.
            trackTitleView = null;
            // When not bound yet, the service is bound with the play intent and onServiceConnected
            // performs the refresh.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The text is stored even when the view is missing, so it can be saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Gives "audio_event" from the lowercased category.
     */
    private static String getEventName() {
        return PLAYLIST_CATEGORY.toLowerCase()
               + "_event";
    }

    /**
     * The manager gets a fresh expander playlist with path, modes and class name, plus the
     * resource array ids to expand from, and saves the result afterwards; the spinner runs until
     * the expanded or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(EXPAND_ACTION, null,
                                   getApplicationContext(), Audio93848_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_JSON;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio93848_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio93848_track_files);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio93848_track_titles);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio93848_track_descriptions);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio93848_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later repointed at the current playlist, then the saved
     * scroll position is restored.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                    this, this, playlist, R.layout.audio_list_row_audio93848));
        } else {
            PlaylistAdapter adapter =
                ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto play starts a track only when the service is stopped, or paused on another
        // playlist, so a paused session of this playlist is not restarted.
        if (playlist != null && audioService != null) {
            // If user clicked on a playlist track to start
            // activity, then play that track.
            if (pendingAutoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playlistsMatch) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // With no pending track and no auto play request there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
            }

            // A pending auto play has been dealt with, so clear the flag.
            autoPlayPending = false;
        }
    }

    /**
     * Reuses the cached seek bar or looks it up, then zeroes both bar and time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Private preferences file shared by all instances of this activity, holding the two mode
     * names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(LIST_STATE_ID, Context.MODE_PRIVATE);
    }

    /**
     * Get repeat mode from shared prefs, the activity playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Get shuffle mode from shared prefs, the activity playlist or the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void startBlinking() {
        if (titleBlinkHelper != null) {
            titleBlinkHelper.start();
        }
    }

    /**
     * valueOf rejects a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode =
                Playlist.RepeatMode.valueOf(
                    settings.getString(
                        REPEAT_MODE_PREF,
                        Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * valueOf rejects a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode =
                Playlist.ShuffleMode.valueOf(
                    settings.getString(
                        PLAYLIST_MODE_PREF,
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Load saved row index and scroll to that row.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int selectPosition = settings.getInt(PLAYER_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectPosition);
            }
        }
    }

    /**
     * Position -1, for example with an empty list, is stored as 0; the player state and current
     * index are stored alongside when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int selectPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectPosition == -1) {
                selectPosition = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PLAYER_INDEX_KEY, selectPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Gate used across the activity: the service must exist and play a playlist isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
               && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                                   getSystemService(TELEPHONY_SERVICE);
        return (manager == null)
               || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the controls background alone; the foreground goes to the
     * one-argument version.
     */
    @Override
    protected final void applyThemeColors(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    /**
     * Each item's group id selects the action in onContextItemSelected and its item id carries the
     * row index; without a valid row no entries are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int overIndex) {
        if (playlist != null && playlist.isValidIndex(overIndex)) {
            AudioItem item = playlist.getItem(overIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_ITEM, overIndex, 0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both its switch and phone hardware, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, overIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, overIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, overIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, overIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return PLAYLIST_CATEGORY;
    }

    /**
     * Negative indexes, which mean no row, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio93848_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio93848_activity_title);
    }

    /**
     * Asks the shared policy with the "none" key.
     */
    @Override
    protected final boolean shouldShowAds() {
        return sDialogHelper.isAllowed(this, "none");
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

    /**
     * After the write-settings screen, a grant with a pending request continues to the storage
     * permission; a refusal drops the pending request.
     */
    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1
                        && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType,
                                              pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as action intents; previous and next go to the
     * service only when it plays this playlist.
     */
    @Override
    public void onClick(View button) {
        if (button == null) {
            return;
        }

        final int id = button.getId();

        if (id == R.id.play) {
            // Make sure the service has the playlist to play.
            if (audioService != null) {
                // The service always gets this playlist before play, and the intent names the
                // playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                                         null, this, audioService.getClass());
                int trackIndex = (playlist != null) ?
                    playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio93848_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getRewindAction(),
                                        null, this, audioService.getClass()));
            } else {
                // If playlist not playing, still move the selection so the
                // user sees which track is now current.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getSkipAction(),
                                        null, this, audioService.getClass()));
            } else {
                // If playlist not playing, still move the selection so the
                // user sees which track is now current.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through OFF, ONE_TRACK and ALL_TRACKS.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the row; an item id of -1 means no row and
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // gettingTrackItem must be set before showDialog, because onPrepareDialog reads it to
            // start the fetch.
            case TRACK_INFO_ITEM:
                // Show track information.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        gettingTrackItem = item;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // Where writing settings is allowed, the flow goes straight to the storage permission;
            // otherwise the write-settings screen comes first and onActivityResult resumes the
            // flow.
            case 1:     // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, id);
                    }
                }
                break;
            case 2:     // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case 3:     // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, id);
                    }
                }
                break;
            // Shares the item description, or "listening to" plus the app name when the item gives
            // no text.
            case 4:     // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String body = describeItem(item);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to,
                                                 ResourceHelper.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType(SHARE_MIME_TYPE);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a play intent for the service with the row, playlist id, manager prefix,
            // title and a reload intent, and wraps it in a PendingIntent that the download fires
            // when done.
            case 11:    // Download, then play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null
                            && item.isDownloadable()
                            && !item.type.isLiveStream()) {
                        // A fresh request code per download keeps each PendingIntent separate;
                        // with equal intents and codes the platform would hand back the earlier
                        // token with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = item.title;
                        Intent intent = new Intent("com.welronor.com.audio.action.PLAY",
                                                   null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, id);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (localPlaylist != null) {
                            intent.putExtra("com.welronor.com.extra.PLAYLIST_ID",
                                            localPlaylist.id);
                        }
                        intent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio93848_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.welronor.com.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio93848_PlaylistManager.createLoadIntent(this,
                                            PLAYLIST_JSON_FILENAME);
                        intent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                                      requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly; otherwise the download
                            // action intent carries the uri and the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true,
                                                           pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION,
                                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio93848_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without play, only for downloadable items that are not live streams.
            case 12:    // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null
                            && item.isDownloadable()
                            && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(CACHE_DOWNLOAD_ACTION,
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.uri);
                            intent.putExtra("com.welronor.com.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service and does nothing without it.
            case 13:    // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:    // Play
                playTrack(id);
                getEventName();
                getString(R.string.Audio93848_activity_title);
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service plays.
            case 16:    // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass()));
                }
                break;
            case 17:    // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                }
                break;
            // The current track also seeks the player to 0; for any row the cached size is reset
            // to 0 when the cache service is bound, then the rows redraw.
            case 18:    // Reset position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached file directly, or through a delete action intent when the
            // cache service is not bound.
            case 19:    // Delete downloaded file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.welronor.com.AudioCache.action.DELETE",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group returns true, even when its feature switch is off and nothing
        // happened.
        return true;
    }

    /**
     * Order matters: views are wired first, saved dialog state is restored next, and only then is
     * the playlist loaded or built, since the cache age depends on the restored dialog flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio93848_activity_title);

        // The inflated controls keep the id from their own layout instead of taking the stub's;
        // when inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list takes fixed size and a vertical linear layout; saveListPosition and
        // restoreListPosition read the layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ResourceHelper.getThemeId(this);
        }

        boolean showingInfo;
        // Dialog fields, title and menu flags come back from the bundle after recreation.
        if (savedInstanceState != null) {
            // Restore dialog state.
            showingInfo =
                savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            gettingTrackItem =
                (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A fetch still running when state was saved counts as showing info.
            if (gettingTrackItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum =
                savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist =
                savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear =
                savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast =
                savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription =
                savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // Restore the last track title.
            statusText =
                savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady =
                savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction =
                savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable =
                savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            showingInfo = false;
        }

        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation does not play the
        // track again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist.
        if (!Audio93848_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                                      R.array.Audio93848_track_types,
                                      R.array.Audio93848_track_files);
            // Expandable lists get the Refresh action and are loaded through the manager.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Skip the cached copy while the track info dialog is involved.
                loadPlaylist(!showingTrackInfo && !showingInfo ? DEFAULT_CACHE_AGE : 0L);
            } else {
                // Build the playlist from the static resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_JSON;
                expander = expander.fromResources(this,
                                                  R.array.Audio93848_track_files,
                                                  R.array.Audio93848_track_titles,
                                                  R.array.Audio93848_track_descriptions,
                                                  R.array.Audio93848_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; on recreation they came from the
            // bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Audio93848_track_types,
                                          R.array.Audio93848_track_files);
            }
            // An expansion already under way shows the spinner again.
            if (Audio93848_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Derives the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialogs are created once per id and reused; onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                         .setTitle(R.string.track_info_dialog_title)
                         .setView(trackInfoView)
                         .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // OK and cancel both clear the flag, so the dialog is not
                                    // restored after a later rotation.
                                    showingTrackInfo = false;
                                }
                            }
                           )
                         .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                           )
                         .create();
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                // Fetching starts in onPrepareDialog().
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling during a fetch cancels the task and removes the dialog, so the next
                // showing builds a new one and starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Stop fetching the track info.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                gettingTrackItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        }
                    }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar only when shareMenuVisible, otherwise removed;
     * Refresh stays only when needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        // Only show Refresh action if the playlist can be reloaded.
        if (needRefreshAction) {
            // Remember menu item to allow animations.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts the spinner that was requested before this menu item existed.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The running fetch is cancelled and blinking stopped so neither touches the views after
     * destruction.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        titleBlinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Stop from the options menu goes to the service when it is bound and counts as handled
        // either way.
        if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode =
                Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode =
                Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat choices need a playlist; without one they fall through to the superclass.
            if (playlist != null) {
                Playlist.RepeatMode mode =
                    Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode =
                    Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode =
                    Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this,
                           R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // Save first visible index so the list position survives the reload.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio93848_activity_title);
            handled = true;
        } else if (id == R.id.share) {
            String bodyText = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    bodyText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (bodyText.length() > 0) {
                        bodyText += " ";
                    }
                    bodyText += currentItem.uri;
                }
            } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                bodyText = describeItem(playlist.getCurrentItem());
            }
            if (bodyText.length() == 0) {
                bodyText = getString(R.string.listening_to,
                                     ResourceHelper.getAppName(this, themeId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(SHARE_MIME_TYPE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
            startActivity(shareIntent);
            handled = true;
        }
        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves index of visible area so that state can be restored.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fetch choice: live streams use MetadataFetchTask unless their uri equals lastBadHtml, assets
     * use AssetInfoTask, and other items use FileInfoTask on the uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Runs every time the dialog is shown.
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                // Fetch the track info for the item chosen from the context menu.
                AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Do not repeatedly load a page that failed last time.
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackItem = item;
                            Audio93848$16 listener =
                                new Audio93848$16(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                            return;
                        }
                        // A live stream uri equal to lastBadHtml skips the fetch and shows the
                        // empty metadata at once.
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    gettingTrackItem = item;
                    Audio93848$17 listener = new Audio93848$17(this, item);
                    if (item.isAsset()) {
                        // Get info from asset file.
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path example: folder "sounds" and uri "a.mp3" give
                            // "sounds/a.mp3"; a null or empty folder uses the uri alone.
                            String assetPath = folder != null && !"".equals(folder)
                                               ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            gettingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio93848$18(this, item));
                            }
                            return;
                        }
                    }
                    // Get info from the file.
                    FileInfoTask fileTask = new FileInfoTask(listener);
                    metadataTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }
                // A null item is reported through Audio93848$19.
                if (mainHandler != null) {
                    mainHandler.post(new Audio93848$19(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields. A section with empty text is
     * hidden together with its heading and divider.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(
                (trackInfoTitle != null
                 && trackInfoTitle.length() > 0)
                ? trackInfoTitle
                : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null
                && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null
                && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null
                && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)
                                 trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null
                && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)
                                   trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null
                && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);

                // Restore the saved scroll position.
                final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after layout, when the description has its
                    // height and the saved offset can be reached.
                    scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sync the shuffle submenu to the current mode.
        MenuItem shuffleItem =
            menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Sync the repeat submenu to the current mode.
        MenuItem repeatItem =
            menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type; an empty result array, which comes with a cancelled
     * request, or a denial leaves the sound unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                       String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending type and row are cleared after every result, including codes handed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Update list if indicated.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            // See if expanding or saving finished while we were away.
            PlaylistStatus status =
                Audio93848_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_CACHE_AGE);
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

    /**
     * Marks a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The fetch item is saved only when set, so its absence on restore means no fetch; the scroll
     * offset is read from the live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position to restore after reorientation.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binding is guarded by both flags, so a second onStart before the connection arrives does not
     * bind again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.welronor.com.audio.action.START",
                                       null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound too: cancelling a download and resetting a track's position
        // need it.
        if (!cacheBound) {
            // cacheBound takes the bindService result, so a failed bind is not later unbound in
            // onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                                     Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they only get broadcasts sent
        // within this process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter(STATE_CHANGED_ACTION);
            intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            intentFilter.addAction(POSITION_CHANGED_ACTION);
            intentFilter.addAction(TRACK_CHANGED_ACTION);
            intentFilter.addAction(ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listen for broadcasts from the service to update the ui.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter(RINGTONE_SET_ACTION);
            intentFilter.addAction(RINGTONE_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter(PLAYLIST_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_SAVED_ACTION);
            intentFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            intentFilter.addAction(PLAYLIST_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listen for broadcasts from the playlist manager.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes with whatever service state is known; the connection callback refreshes again
        // once bound.
        refreshPlaybackUi();
    }

    /**
     * The playlist is saved only for expandable lists and only when the manager is not already
     * saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio93848_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was requested even if the connection never arrived, matching the
        // bindService call.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        // Views are dropped so the next start looks them up again; the spinner is stopped and its
        // deferred start cleared.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the broadcasts of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET_ACTION.equals(action)) {
                RINGTONE_ERROR_ACTION.equals(action);
            }
        }
    }

    /**
     * Processes the loaded, expanded, saved and error broadcasts
     * from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Keep the service in sync only if it plays the same playlist or none.
                boolean keepSync = true;
                // Sync is kept when the service has no playlist or one isSameAs the old activity
                // playlist; it is decided before the field is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    keepSync = false;
                }

                // Modes are read before the swap, from preferences or the old playlist, and put on
                // the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nowPlaying =
                    Audio93848_PlaylistManager.getCurrentPlaylist();
                if (nowPlaying != null) {
                    playlist = nowPlaying;

                    // Restore the modes in use, which are not saved with the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track into the new playlist before the list
                    // redraws.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // Save the playlist to disk for later use.
                    savePlaylist();

                    if (keepSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                expandPlaylist();
                return;
            }
            if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean keepSync = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    keepSync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nowPlaying =
                    Audio93848_PlaylistManager.getCurrentPlaylist();
                if (nowPlaying != null) {
                    playlist = nowPlaying;

                    // Restore the modes in use, which are not saved with the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (keepSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist stops here, also when no playlist arrived.
                stopRefreshAnimation();
                return;
            }
            // Saved broadcasts are ignored; error broadcasts carry a PlaylistStatus name, and only
            // ERROR_EXPANDING stops the spinner.
            if (!PLAYLIST_SAVED_ACTION.equals(action)
                    && PLAYLIST_ERROR_ACTION.equals(action)) {
                String statusName =
                    intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (statusName != null) {
                    final PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);

                    switch (status) {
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

    /**
     * Receives the broadcasts of the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Processes the state, position, now playing text and error broadcasts
     * from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen reflects only its own
            // playlist's playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (STATE_CHANGED_ACTION.equals(action)) {
                String stateName =
                    intent.getStringExtra("com.welronor.com.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must hold a PlayerState name; valueOf rejects anything else.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the pause button and zeroed time before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and blanks a real title, leaving the no_track
                    // placeholder as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows redraw on every state change so they show the new player state.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (POSITION_CHANGED_ACTION.equals(action)) {
                // Update the slider position.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text becomes the no_track placeholder; a real text is blanked while the
            // service is stopped and a real title is showing.
            if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                String text =
                    intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Track changed broadcasts are not handled; an error replaces the title with its
            // message when one is given.
            if (!TRACK_CHANGED_ACTION.equals(action)
                    && ERROR_ACTION.equals(action)) {
                String error =
                    intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the
     * cached files and the player state.
     */
    final class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean> {

        Audio93848 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            final Playlist playlist = activity.playlist;
            boolean itemsChanged = false;
            // Nothing is checked unless a playlist exists and the cache service is bound.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, the current item is AudioItem.empty(), so no
                    // row counts as the current track.
                    AudioItem currentItem = playingThisPlaylist
                                            ? activity.audioService.getCurrentItem()
                                            : AudioItem.empty();
                    final int length = activity.playlist.size();
                    for (int position = 0; position < length && !isCancelled(); position++) {
                        final AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            final String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(url);
                                // A cached flag with caching off or its file gone is cleared; a
                                // DOWNLOADED item without the flag gets it when the file is there,
                                // or is reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, QUEUED items are queued again when
                                // downloadable and not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                           && (!playingThisPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // Mirror the player state on the current track.
                            if (playingThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    final int length = activity.playlist.size();
                    for (int position = 0; position < length && !isCancelled(); position++) {
                        final AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows redraw only when the task finished uncancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Boolean itemsChanged) {
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
