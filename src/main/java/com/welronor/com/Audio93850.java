/*
 * Runs an audio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloads, listens for local broadcasts from those services and from the playlist manager,
 * and mirrors their state in a seek bar, time labels, a title line, play and pause buttons and a
 * RecyclerView list. The playlist is either built directly from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio93850_PlaylistManager, whose
 * broadcasts hand the result back through its static current playlist. Binding and receiver
 * registration start in onStart and are torn down in onStop, so UI update paths check the service
 * and the views for null. Track context menus lead to ringtone, share, download, cache and
 * track-info actions, and ringtone actions pass through a permission flow that parks its request
 * in pendingPermissionRequest and pendingTrackIndex until the answer arrives.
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
 * Serves three roles at once: click listener for the player bar buttons, and both the class-name
 * provider and the item click listener of the PlaylistAdapter, which receives this instance for
 * all of them in setupRecyclerAdapter.
 */
public class Audio93850 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ClassNamesProvider, PlaylistAdapter.ItemClickListener {
    /****
     *  constants
     ****/
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs. The getting-info dialog is a spinner whose onPrepareDialog
     * starts the metadata task; when the task finishes, showTrackInfoDialog removes it and shows
     * DIALOG_TRACK_INFO filled from the trackInfo fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;


    /**
     * These ids are used as menu group ids, not item ids: onCreateItemContextMenu adds each entry
     * with its action as the group and the track position as the item id, and
     * onContextItemSelected reads them back the same way. The ringtone, notification and alarm ids
     * also double as runtime permission request codes.
     */
    private static final int CONTEXT_MENU_ID_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_ID_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ID_SET_ALARM = 3;
    private static final int CONTEXT_MENU_ID_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ID_DOWNLOAD_TRACK = 11;
    private static final int CONTEXT_MENU_ID_MAKE_PERSISTENT = 12;
    private static final int CONTEXT_MENU_ID_REMOVE_PERSISTENT_FLAG = 13;
    private static final int CONTEXT_MENU_ID_PLAY = 14;
    private static final int CONTEXT_MENU_ID_PLAY_CURRENT_TRACK = 15;
    private static final int CONTEXT_MENU_ID_PAUSE_CURRENT_TRACK = 16;
    private static final int CONTEXT_MENU_ID_STOP_CURRENT_TRACK = 17;
    private static final int CONTEXT_MENU_ID_RESET_CURRENT_TRACK = 18;
    private static final int CONTEXT_MENU_ID_DELETE_TRACK = 19;
    /**
     * Request code of the system write-settings screen; onActivityResult matches it and then
     * rechecks canWriteSettings instead of trusting the result code, because that screen reports
     * the grant only through the setting itself.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Maximum age passed with the load request on a fresh start and on restart; onCreate passes 0
     * instead while a track-info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Joined into the expander path "Audio93850/playlist_8" both when building from resources in
     * onCreate and when requesting an expansion.
     */
    private static final String PLAYLIST_NAME = "playlist_8";
    /**
     * Base of the LOAD, SAVE and EXPAND actions sent to the playlist manager; the manager's reply
     * broadcasts are matched with their full literal action strings further down.
     */
    private static final String PLAYLIST_MANAGER_INTENT_PREFIX = "com.welronor.com.Audio93850.PlaylistManager";
    /**
     * Sent as the FILENAME extra with every load, save and expand request, and inside the pending
     * load intent attached to downloads, so every path reads and writes the same file.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audio93850_playlist.json";
    /**
     * Preferences file shared by name for the shuffle and repeat modes; the list index and player
     * state go instead to this activity's own getPreferences file.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.welronor.com.AudioActivity";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String LIST_INDEX_PREFERENCE = "listIndex";
    private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";
    private static final String PLAYER_STATE_PREFERENCE = "playerState";
    /**
     * Keys for onSaveInstanceState; onCreate reads each back under the same key, so renaming one
     * side alone loses that value across recreation.
     */
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
    private static final java.lang.String STATUS_TEXT_STATE = "StatusText";
    private static final java.lang.String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
    private static final String REFRESH_ANIMATION_STATE = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";
    /**
     * Repost interval of progressUpdater, in milliseconds, while the service reports it is
     * playing.
     */
    private static final int POSITION_UPDATE_MILLISECS = 1000;

    /****
     *  static members
     ****/
    private static boolean sPlaybackReady = true;
    /**
     * Shared by every instance of this screen; shouldShowAds asks it whether ads are allowed,
     * passing the key "none".
     */
    private static AndromoActivity.AccessPolicy sPlayerCheck = new AndromoActivity.AccessPolicy();

    /****
     *  instance variables
     ****/
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle. Stopped-state handling compares it with the no_track
     * string to decide whether to blank the title, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected and cleared only in onDestroy; almost every use tests it for
     * null first because playback calls may arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService from onStart and is set again on connection; onStop
     * unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running reconciliation does not outlive the bound
     * services it reads.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for the track-info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, restored by a post in onPrepareDialog;
     * showTrackInfoDialog resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are the dialog contents. showTrackInfoDialog sets them,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be refilled
     * after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null means the progress dialog is in use. It is
     * saved as a Parcelable so the fetch can be restarted after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Current fetch task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfoDialog clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value gets no metadata fetch and opens the dialog with
     * empty metadata at once; it is kept in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources; it drives saving in onStop, the status check in onRestart and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * When set, playback of track 0 starts once both the service and the playlist are ready, and
     * the flag is cleared so it happens at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while needRefreshAction is true; the spinner helpers swap its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner should show before the menu item exists; onCreateOptionsMenu
     * replays it, and the value is kept across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; its OK button and cancel listener clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * May be replaced by the service's own playlist object on connection, so both sides then share
     * one instance and index changes made by the service show in the list.
     */
    private Playlist playlist;
    private InfoLoader pendingRequest;
    /**
     * The views in this group are looked up lazily by the setters; onStop clears seekBar and
     * trackTitleView, so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate fills it from ResourceHelper.getThemeId; it is passed to
     * ResourceHelper.getAppName for the share text fallback.
     */
    int sourceId = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor; primary tints the main controls and active mode icons,
     * secondary the inactive mode icons.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * bindingStarted is set before bindService, so a second onStart before the connection callback
     * does not bind again; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Menu switches checked when the context menu is built and again when an item is chosen; with
     * these values the share entry is left out.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareInActionBar = false;
    /**
     * Current phase of the time label blink, flipped by each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * even when a background task posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra of a fresh launch; -1 means none. It is consumed
     * once, either on connection or in setupRecyclerAdapter, whichever runs with both the playlist
     * and the service present.
     */
    private int autoPlayTrack = -1;

    // The ServiceConnection class allows us to make requests of the AudioService
    // class.
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the binding to AudioService completes, possibly after the playlist is already
        // loaded or before; each step below tests both sides so either order works.
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // get a reference to the service object
            ServiceBinder binder = (ServiceBinder) boundService;
            // The service object comes from the binder's reference, not from the IBinder itself.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // set up the player UI
            updatePlaybackUi();

            // restart blinker if playback is paused
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    // Paused playback of this playlist shows the blinking time label again after
                    // reconnection.
                    blinker.start();
                }
            }

            // With an empty service, this playlist becomes the service's without autostart. If the
            // service already holds a playlist matching ours by isSameAs, its object is adopted so
            // the list follows the service's index. A different non-empty service playlist is left
            // untouched, so playback started elsewhere continues.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // tell the audio service to set its playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // update our playlist to reference the audio service's playlist
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    // reattach adapter to our playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    // The adapter may not exist yet if the playlist has not reached
                    // setupRecyclerAdapter.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // start playing the track requested in the intent
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching intent wins over autoPlayPending; both
                    // are cleared so a later reconnection does not restart playback.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // update UI icons for repeat/shuffle mode
            updateShuffleIcon(getShuffleMode());
            // Icons are refreshed last, after the playlist reference may have been swapped above.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy,
            // which is why isPlayingThisPlaylist alone does not reflect the disconnection.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service gives direct calls for downloads, deletion and item sizes;
     * without it the context menu falls back to startService intents with the same actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // get a reference to the service object
            ServiceBinder binder = (ServiceBinder) boundService;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected before the merge, so the merge of this screen's
            // own cache file runs with audio_cache.dat already current.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio93850_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            pendingRequest = null;
        }
    };


    /**
     * Receives playback broadcasts from AudioService through the local broadcast manager; onStart
     * registers it and onStop unregisters it, so it acts only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service broadcasts whatever playlist it plays; events for another playlist are
            // dropped before they can change this screen.
            if (!isPlayingThisPlaylist()) {
                // we received a message from a service playing a different playlist
                return;
            }

            if ("com.welronor.com.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.welronor.com.extra.STATE");
                intent.getIntExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the extra names no PlayerState
                // constant and NullPointerException if the extra is missing.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    // A new track is starting: the pause button shows at once and the position
                    // reads 0:00 until the service is prepared and reports a duration.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        resetStatusBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so a stop arriving before updatePlaybackUi has
                        // run again looks the bar up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetStatusBlink();

                        // reset status message if it is not "no track"
                        String noTrackText = getString(R.string.no_track);

                        // A title or error message is blanked on stop, but the no_track
                        // placeholder is kept.
                        if ((statusText != null) && (!statusText.equals(noTrackText))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the current time through the
                        // blinker.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the adapter can show the new state on the
                // rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the thumb and the label together; a missing extra
                    // reads as 0.
                    int seekPosition = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While stopped, a non-empty text is replaced by ""
                // unless the title already shows no_track; for example, after a stop a late "Song
                // A" broadcast blanks the title instead of showing Song A.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    // if there is no now playing text, use "no track" by default
                    trackTitle = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    // do not display status information if playback is stopped and
                    // status is not already "no track"
                    String noTrackText = getString(R.string.no_track);

                    if ((statusText != null) && (!statusText.equals(noTrackText))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.welronor.com.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welronor.com.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");

                if (error != null) {
                    // Errors go to the title line; a broadcast without a message changes nothing.
                    setTrackTitle(error);
                }
            }
        }
    }


    /**
     * Registered for both ringtone results; neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.welronor.com.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Only turns the spinner on. With the menu item present it installs the refresh_progress
     * action view and clears refreshAnimating; before the options menu exists it only sets
     * refreshAnimating, and onCreateOptionsMenu calls back here once the item is found.
     */
    void toggleRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            // start the animation once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears the pending flag, so a spinner requested before
     * the menu existed is dropped as well.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshAnimating = false;
    }

    /**
     * Handles the playlist manager's replies; the loaded or expanded playlist itself comes through
     * the manager's static getCurrentPlaylist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welronor.com.Audio93850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service takes the new playlist only if
                // it has none or was using this screen's previous playlist, so playback of another
                // playlist is not disturbed.
                boolean updateServicePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist)));
                // Modes come from preferences first, so the modes stored in the loaded file never
                // override the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio93850_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // use the loaded playlist, but with the user's repeat/shuffle settings
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update the media player queue
                    syncQueueWithLoadedPlaylist();
                    setupRecyclerAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved again so the file carries the repeat and shuffle modes just applied.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        // assign the new playlist to the media player
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // update the player UI
                    updatePlaybackUi();

                    // restart blinker if playback is paused
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.welronor.com.Audio93850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is expanded from the resource
                // arrays instead; that request also starts the spinner.
                expandPlaylist();
            } else if ("com.welronor.com.Audio93850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save call, because expandPlaylist asked the
                // manager to save after expanding.
                boolean updateServicePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio93850_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // use the loaded playlist, but with the user's repeat/shuffle settings
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // update the media player queue
                    syncQueueWithLoadedPlaylist();
                    setupRecyclerAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateServicePlaylist) {
                        // assign the new playlist to the media player
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.welronor.com.Audio93850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welronor.com.Audio93850.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                    // Only an expansion error stops the spinner; other errors leave the UI as it
                    // is.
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
     * Each tick flips the current time label between visible and invisible; resetStatusBlink stops
     * the timer and forces the label visible, so it never stays hidden mid-blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Polls the service position and reposts itself only while the service reports playing, so the
     * loop ends on its own after a pause or stop. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    // A -1 position reads as 0:00; setProgress clamps the -1 to the bar's minimum.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, POSITION_UPDATE_MILLISECS);
                    }
                }
            }
        }
    };


    /**
     * Rebuilds the player bar from the service state. It looks the seek bar up again on every call
     * because onStop clears the field, and it runs on start, on connection, on a Playing
     * broadcast, after a load and after playTrack.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service, or with the service on another playlist, the bar is disabled and
            // shows the idle state: 0:00 for both times and the no_track title.
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    // notify the adapter that the selected item has changed
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // Until the service is prepared the duration is unknown, so only the progress is reset
            // and the maximum keeps its previous value.
            if (!audioService.isPrepared()) {
                seekBar.setProgress(0);
            } else {
                // set the player UI max value based on the track duration
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when nothing better is shown: no view
                // yet, no status text, or the no_track placeholder, so an error message in the
                // title survives a refresh.
                if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();

                    setTrackTitle(title);
                }

                int seekPosition = audioService.getCurrentPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                // A duration of -1 shows 0:00 for the total time.
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Restarts the position loop, which stopped itself when playback last paused.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, POSITION_UPDATE_MILLISECS);
                }
            }

            // The listener is installed again on each call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls from the updater and receivers also reach
                    // this callback with fromUser false; the check keeps them from seeking the
                    // service.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                // On another playlist only the label follows the thumb; the
                                // service position is left alone.
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Button state is derived last, after every early path above has decided the bar
            // state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Before API 23 the write-settings permission needs no user grant; from API 23 on it needs the
     * user's toggle in system settings, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this));
    }

    /**
     * Marks a configuration-change teardown; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A missing TelephonyManager counts as a phone, so ringtone options stay offered; only
     * PHONE_TYPE_NONE marks a device without telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Always returns "audio_event": "Audio" lower-cased gives "audio", then "_event" is appended.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position because every context item is added with the position
        // as its id; -1 marks an item not added by this screen.
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int menuId = menuItem.getGroupId();

        switch (menuId) {
        // Stores the item and shows the progress dialog; the fetch itself starts in
        // onPrepareDialog, which is also what restarts it after recreation.
        case CONTEXT_MENU_ID_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        // Each ringtone-type action checks its menu switch, then either proceeds to the storage
        // permission step or first sends the user to grant write-settings access; the type id and
        // position are carried through either path.
        case CONTEXT_MENU_ID_SET_RINGTONE:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(CONTEXT_MENU_ID_SET_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(CONTEXT_MENU_ID_SET_RINGTONE, position);
                }
            }
            break;

        case CONTEXT_MENU_ID_SET_NOTIFICATION:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(CONTEXT_MENU_ID_SET_NOTIFICATION, position);
                } else {
                    requestWriteSettingsPermission(CONTEXT_MENU_ID_SET_NOTIFICATION, position);
                }
            }
            break;

        case CONTEXT_MENU_ID_SET_ALARM:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(CONTEXT_MENU_ID_SET_ALARM, position);
                } else {
                    requestWriteSettingsPermission(CONTEXT_MENU_ID_SET_ALARM, position);
                }
            }
            break;

        // Share text comes from buildNowPlayingText; an empty result falls back to listening_to
        // with the app name, so the chooser never gets empty text.
        case CONTEXT_MENU_ID_SHARE_TRACK:
            if (shareMenuEnabled) {
                Intent sharingIntent = null;
                int errorId = 0;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        String shareText = buildNowPlayingText(item);

                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    ResourceHelper.getAppName(this, sourceId));
                        }

                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    } else {
                        errorId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorId = R.string.error_no_playlist;
                }

                // Only one of the error or the intent is set, so the user sees a toast or a
                // chooser, never both.
                if (errorId != 0) {
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }

                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }
            }
            break;

        // Download and play: a PLAY intent aimed at AudioService, with this track index, playlist
        // id, manager prefix, title and a pending load request, is wrapped in a PendingIntent that
        // the cache service receives so playback can start after the download.
        case CONTEXT_MENU_ID_DOWNLOAD_TRACK:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);

                if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream())) {
                    // Each PendingIntent gets its own request code from IdGenerator:
                    // PendingIntents whose intents differ only in extras would otherwise be
                    // matched to an existing one and keep its old extras.
                    int requestCode = IdGenerator.next();
                    Playlist fromPlaylist = playlist;
                    String title = item.title;
                    Intent autoplayIntent =
                            new Intent("com.welronor.com.audio.action.PLAY",
                                    null, this, AudioService.class);

                    autoplayIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", position);
                    autoplayIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                    if (fromPlaylist != null) {
                        autoplayIntent.putExtra("com.welronor.com.extra.PLAYLIST_ID", fromPlaylist.id);
                    }
                    autoplayIntent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio93850_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty())) {
                        autoplayIntent.putExtra("com.welronor.com.extra.TITLE", title);
                    }

                    // lets the service reload the playlist before playing
                    Intent loadPlaylistIntent =
                            Audio93850_PlaylistManager.buildLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);

                    // The load request travels as a PendingIntent so the service can have the
                    // playlist loaded from DEFAULT_PLAYLIST_FILENAME before it plays.
                    autoplayIntent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                    PendingIntent autoplayPendingIntent =
                            PendingIntent.getService(this, requestCode, autoplayIntent, 0);

                    if (autoplayPendingIntent != null) {
                        // let the cache service know that it must download the file and
                        // start playing when the download is complete
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, autoplayPendingIntent);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.welronor.com.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.welronor.com.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.welronor.com.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT",
                                    autoplayPendingIntent);
                            startService(cacheIntent);
                        }

                        buildEventName();
                        getString(R.string.Audio93850_activity_title);
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Keeps a downloadable, non-live track by queuing a download without autoplay, directly on
        // the bound service or through a DOWNLOAD intent.
        case CONTEXT_MENU_ID_MAKE_PERSISTENT:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);

                if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream())) {
                    if (cacheService == null) {
                        Intent cacheIntent =
                                new Intent("com.welronor.com.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.welronor.com.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.welronor.com.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    } else {
                        cacheService.queueDownload(item.uri);
                    }
                }
            }
            break;

        case CONTEXT_MENU_ID_REMOVE_PERSISTENT_FLAG:
            // Removing the flag needs the bound cache service; without the binding the choice does
            // nothing.
            if ((playlist != null) && (cacheService != null)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
            }
            break;

        case CONTEXT_MENU_ID_PLAY:
        // Both play entries share one path: playTrack makes this playlist the service's playlist
        // and starts the chosen position.
        case CONTEXT_MENU_ID_PLAY_CURRENT_TRACK:
            playTrack(position);
            buildEventName();
            getString(R.string.Audio93850_activity_title);
            break;

        case CONTEXT_MENU_ID_PAUSE_CURRENT_TRACK:
            // Pause and stop act only when the position is the service's current track on this
            // same playlist, so choosing them on another row does nothing.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case CONTEXT_MENU_ID_STOP_CURRENT_TRACK:
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Reset: on the service's current track it also seeks to 0; on any other track only the
        // cache service is told to set the item size to 0. The list redraws only when something
        // changed.
        case CONTEXT_MENU_ID_RESET_CURRENT_TRACK:
            if ((audioService != null) && (playlist != null)) {
                boolean changed = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                    }

                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setItemSize(playlist.getItemUri(position), 0);
                    changed = true;
                }

                if (changed) {
                    // notify the adapter that the selected item has changed
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case CONTEXT_MENU_ID_DELETE_TRACK:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    // Deletion goes to the bound cache service, or by DELETE intent when not
                    // bound.
                    if (cacheService == null) {
                        Intent deleteIntent =
                                new Intent("com.welronor.com.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.welronor.com.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    } else {
                        cacheService.deleteItem(audioItem.uri);
                    }
                }
            }
            break;

        default:
            // Group ids outside the known actions belong to the superclass.
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; the callers pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId = 0;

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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Stores the action and track first because the permission answer arrives later in
     * onRequestPermissionsResult with only the request code, which is the action id itself; every
     * outcome clears both fields again.
     */
    private void setRingtoneWithPermission(final int permissionRequestId, final int trackIndex) {
        pendingPermissionRequest = permissionRequestId;
        pendingTrackIndex = trackIndex;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests an explanation, a confirm dialog shows it first and only
            // the positive button triggers the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog routes both buttons to this listener, so any
                        // non-positive button clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio93850.this,
                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                     pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
            }
        } else {
            // Permission already held: the action id chooses the ringtone type and the work starts
            // at once.
            switch (permissionRequestId) {
                case CONTEXT_MENU_ID_SET_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_ID_SET_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ID_SET_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen for this package; onActivityResult then
     * calls setRingtoneWithPermission with the parked values, so storage permission is checked
     * after the settings grant.
     */
    private void requestWriteSettingsPermission(final int permissionRequestId, final int trackIndex) {
        pendingPermissionRequest = permissionRequestId;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.welronor.com"));
                        startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the track is not a live stream and that a phone device is present for
     * the ringtone type; only then the SetRingtoneService is started with the item, the folder and
     * the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        int errorId = 0;

        if (playlist != null) {
            // get the current audio item
            AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

            if (item != null) {
                // you cannot set a live stream track as a ringtone
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // devices without phone can only set an alarm or notification sound
                if ((!isPhoneDevice()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // build an intent to start the background service
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                // The playlist folder goes with the item; onPrepareDialog likewise prefixes asset
                // paths with it.
                String folder = playlist.folder;

                // set ringtone for selected item
                serviceIntent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER", folder);
                serviceIntent.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            } else {
                errorId = R.string.error_could_not_get_selected_item;
            }
        } else {
            errorId = R.string.error_no_playlist;
        }

        if (errorId != 0) {
            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Only the two ids of this screen are built here; any other id is left to the superclass.
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);

            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch and clears the item; removeDialog discards the managed
            // instance so the next showDialog creates a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);

            // Inflated without a parent and kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Both closing paths clear the flag, so onSaveInstanceState stops
                            // recording the dialog and its scroll offset.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                })
                .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs each time showDialog shows a managed dialog. For the info dialog it refills every
     * section from the trackInfo fields; for the progress dialog it starts the matching fetch task
     * for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    String title;

                    // An empty or null title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                String artist = trackInfoArtist;
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textBlock = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section has a heading, a divider line and a text view; with a
                // non-empty value all three become visible, otherwise all go GONE so empty
                // sections take no space. Album, year, shoutcast and description below repeat this
                // pattern.
                if ((artist != null) && (artist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textBlock != null) {
                        textBlock.setText(artist);
                        textBlock.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textBlock != null) {
                        textBlock.setVisibility(View.GONE);
                    }
                }

                String album = trackInfoAlbum;

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textBlock = (TextView) trackInfoView.findViewById(R.id.album_text);

                // Album section, with the same show-or-hide rule as the artist.
                if ((album != null) && (album.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textBlock != null) {
                        textBlock.setText(album);
                        textBlock.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textBlock != null) {
                        textBlock.setVisibility(View.GONE);
                    }
                }

                String year = trackInfoYear;

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textBlock = (TextView) trackInfoView.findViewById(R.id.year_text);

                // Year section, shown only for a non-empty value.
                if ((year != null) && (year.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textBlock != null) {
                        textBlock.setText(year);
                        textBlock.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textBlock != null) {
                        textBlock.setVisibility(View.GONE);
                    }
                }

                String shoutcast = trackInfoShoutcast;

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textBlock = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // Stream statistics built by showTrackInfoDialog; empty for non-stream tracks, so
                // the section is hidden.
                if ((shoutcast != null) && (shoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textBlock != null) {
                        textBlock.setText(shoutcast);
                        textBlock.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textBlock != null) {
                        textBlock.setVisibility(View.GONE);
                    }
                }

                String description = trackInfoDescription;

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textBlock = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((description != null) && (description.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textBlock != null) {
                        textBlock.setText(description);
                        textBlock.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted because before layout the ScrollView has no
                            // content height, and scrollTo on it would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textBlock != null) {
                        textBlock.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Read into a local so the branches below use one item even if the field changes
            // meanwhile.
            final AudioItem item = gettingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched over the network unless its uri matches
                    // lastBadHtml; in that case the dialog opens at once with empty metadata.
                    if (isDifferentFromLastHtml(item.uri)) {
                        gettingTrackInfoItem = item;

                        Audio93850$16 resultListener =
                                new Audio93850$16(this, item);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(resultListener);

                        trackInfoTask = metadataFetchTask;
                        // The task receives the stream uri; its result reaches showTrackInfoDialog
                        // through the listener built above.
                        metadataFetchTask.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;

                    Audio93850$17 resultListener =
                            new Audio93850$17(this, item);

                    // Bundled tracks are read from the APK assets, other tracks by uri through a
                    // file info task.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);

                        trackInfoTask = assetInfoTask;

                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A folder prefixes the asset path, e.g. folder "music" and uri
                            // "a.mp3" give "music/a.mp3"; a null or empty folder leaves the uri
                            // unchanged.
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);

                            assetInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio93850$18(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(resultListener);

                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio93850$19(this));
            }
        }
    }

    /**
     * Receives a fetch result or TrackMetadata.empty(). Task state is cleared at once, and the
     * dialog swap is posted to the handler so it runs on the UI thread whichever thread delivered
     * the result.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;
                    String shoutcast;

                    // Compared by reference with what empty() returns; any other metadata object
                    // counts as real data.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String lineBreak = System.getProperty("line.separator");

                        // A song title is appended under the track name after a blank line, e.g.
                        // "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + lineBreak +
                                    lineBreak + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Status 0 is shown as offline; any other status as online.
                        int resId = (metadata.status == 0) ? R.string.metadata_status_offline :
                                R.string.metadata_status_online;
                        String activityStatus = getString(resId);
                        String listeners = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                metadata.bitrate);

                        // Five lines: status, current and unique listeners, peak, maximum, then
                        // bitrate.
                        shoutcast = activityStatus + lineBreak + listeners +
                                lineBreak + peakListeners + lineBreak + maxListeners +
                                lineBreak + bitrate;
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // The fields this path does not fill are blanked, so values from the previous
                    // track never show in the new dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = (true);
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null uri returns false, so a live stream without a uri is never fetched and shows the
     * dialog with empty metadata.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the service maps
     * the name to a path that is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Example: title "Song", author "Ann", year "2001" and no album gives "Song (Ann, 2001)". A
     * shareable item adds " " and its url. With no title only the url is used, and with neither,
     * the text stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String status = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String nowPlaying = item.title;
            String author = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasAuthor = ((author != null) && (author.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            // Parentheses appear only when at least one of author, album or year is present, and
            // commas join only the present parts, e.g. album "Hits" alone gives "Song (Hits)".
            if (hasAuthor || hasAlbum || hasYear) {
                nowPlaying += " (";

                if (hasAuthor) {
                    nowPlaying += author;

                    if (hasAlbum) {
                        nowPlaying += ", " + album;
                    }

                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        nowPlaying += album;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                }

                nowPlaying += ")";
            }

            // Remote items append a space and their uri, which gives the shared text a link.
            if (item.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }

                nowPlaying += item.uri;
            }

            status = nowPlaying;
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            // With no title the uri alone is used, without the author, album or year part.
            String nowPlaying = item.uri;

            status = nowPlaying;
        }

        // Only non-empty text is wrapped in listening_to, so callers can test for an empty result
        // and substitute their own fallback.
        status = status.length() > 0 ? getString(R.string.listening_to, status) : status;

        return status;
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button value; back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
    AlertDialog dialog = new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(cancelListener)
          .create();

    dialog.show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing flag for another playlist counts as not playing, so this screen never shows
        // pause for someone else's playback. Play and pause are always shown opposite to each
        // other.
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // The setters for the time labels and title look their view up on first use and keep it
        // for later calls.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist, even if the service was busy with another
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // tell the audio service to set its playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // start playing at the current track
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.welronor.com.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    buildEventName();
                    getString(R.string.Audio93850_activity_title);
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // Previous and next drive the service when it plays this playlist; otherwise they
                // only move the local selection and redraw the list, or toast when no playlist
                // exists.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        // notify the adapter that the selected item has changed
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        // notify the adapter that the selected item has changed
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (currentRepeatMode) {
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
    }

    /**
     * Does nothing until currentTimeView has been looked up, because there is no label yet to make
     * visible.
     */
    private void resetStatusBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup, so the text survives even when the view is not there
        // yet and is restored from the saved state later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The playlist object reaches the manager through its static setter, not the intent; only the
     * file name travels as an extra.
     */
    private void savePlaylist() {
        Intent playlistIntent =
                new Intent(PLAYLIST_MANAGER_INTENT_PREFIX + ".action.SAVE",
                        null, this, Audio93850_PlaylistManager.class);

        // set the playlist filename here
        String playlistFileName = DEFAULT_PLAYLIST_FILENAME;

        playlistIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio93850_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * A color of -1 means automatic: the text color of the toolbar theme is used, and without such
     * a theme primaryColor keeps its previous value. Secondary is derived from primary when a
     * toolbar theme exists and equals primary otherwise.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // automatic: derive the color from the toolbar theme
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId),
                    primaryColor);
        }

        ImageView buttonView;
        TextView textView;

        buttonView = (ImageView) findViewById(R.id.play);

        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.pause);

        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        buttonView = (ImageView) findViewById(R.id.prev);

        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.next);

        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start with the secondary tint; updateShuffleIcon and
        // updateRepeatIcon switch an active mode to primary later.
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);

        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int textColor) {
        // A background of -1 keeps the current background; the text color is always passed on to
        // applyThemeColor.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsView != null) {
                controlsView.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first because the layout must exist before the stub and button
        // lookups below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio93850_activity_title);

        // The player bar is inflated into the music_controls stub, then each button is wired to
        // onClick.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id of the inflated layout's own root instead of giving it one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        // Later code calls recyclerView.getAdapter() without a null check, so the layout is
        // expected to contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = ResourceHelper.getThemeId(this);
        }

        boolean restoringTrackInfo;

        // Restores the dialog and refresh state; statusText is pushed back into the title view at
        // once.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);

            // An interrupted fetch also counts as restoring, so the playlist load below uses age 0
            // and the fetch can restart in onPrepareDialog.
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(REFRESH_ANIMATION_STATE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        // Autoplay is read only on a fresh launch, so rotating the screen does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from it and arrives later
        // through the receiver, while a fixed playlist is built synchronously from the resource
        // arrays. When the manager is already busy, this screen waits for its broadcast and only
        // restores the flags and the spinner.
        if (!Audio93850_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93850_track_types,
                    R.array.Audio93850_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 is sent while track info is shown or being restored, and
                // PLAYLIST_MAX_AGE_MILLISECS otherwise.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio93850/" + PLAYLIST_NAME;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio93850_track_files,
                        R.array.Audio93850_track_titles,
                        R.array.Audio93850_track_descriptions,
                        R.array.Audio93850_track_types);
                // Modes come from preferences so the built playlist matches the icons.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The flags are recomputed only on a fresh start; after recreation the saved
                // values restored above are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio93850_track_types, R.array.Audio93850_track_files);
            }

            if (Audio93850_PlaylistManager.isExpanding(this)) {
                // An expansion already running shows the spinner, or marks it pending until the
                // menu exists.
                toggleRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColor to take the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled and the item cleared, so a finished fetch does not try to
        // show a dialog on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, which is where restoreListPosition reads it
        // back.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist checks the manager's stored status: EXPANDED
        // requests a new expansion, SAVED reloads from the file with the usual age limit, and any
        // other status changes nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio93850_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is running; onCreate then treats a restored item
        // as an interrupted fetch.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_STATE, gettingTrackInfoItem);
        }

        outState.putString(LAST_BAD_HTML_STATE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
        outState.putBoolean(REFRESH_ANIMATION_STATE, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION_STATE, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE, playlistExpandable);
        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindingStarted)) {
            // Bind to Service
            bindingStarted = true;
            // The START action with player type 0 is bound with BIND_AUTO_CREATE, which creates
            // the service if it is not running.
            Intent bindIntent = new Intent("com.welronor.com.audio.action.START", null, this, AudioService.class);

            bindIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound too: cancelling a download and resetting a track's position
        // need it.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register for information broadcast from audio service
        if (audioServiceReceiver == null) {
            // The filter covers every playback action handled by AudioServiceReceiver; an action
            // missing here would never reach the receiver.
            IntentFilter audioIntentFilter = new IntentFilter("com.welronor.com.broadcast.STATE_CHANGED");

            audioIntentFilter.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.welronor.com.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.welronor.com.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter =
                    new IntentFilter("com.welronor.com.SetRingtoneService.RINGTONE_SET");

            ringtoneIntentFilter.addAction("com.welronor.com.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The filter lists each manager broadcast handled by PlaylistManagerReceiver,
            // including the saved notice, which needs no reaction.
            IntentFilter playlistManagerIntentFilter =
                    new IntentFilter("com.welronor.com.Audio93850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.welronor.com.Audio93850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.welronor.com.Audio93850.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.welronor.com.Audio93850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.welronor.com.Audio93850.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Refreshes the bar at once; until the service connects it shows the idle no_track state,
        // and onServiceConnected fills it in later.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio93850_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the Music Service
        if (serviceBound || bindingStarted) {
            // Unbinding happens once a bind was started. Views are nulled below so the next start
            // looks them up again.
            unbindService(audioConnection);
            // Both flags are cleared so the next onStart binds again from scratch.
            serviceBound = false;
            bindingStarted = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Receivers are unregistered and their fields cleared, so onStart registers fresh ones; a
        // stopped screen gets no broadcasts.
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

        trackTitleView = null;
        seekBar = null;
        // The refresh spinner is dropped, and the pending mark with it; a running expansion is
        // shown again by onCreate's isExpanding check or by the next expansion request.
        stopRefreshAnimation();
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio93850_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show is left entirely to the shared access policy.
        return sPlayerCheck.isAllowed(this, "none");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service and the playlist both exist and isSameAs matches; several UI
        // paths use this to ignore playback of other playlists.
        boolean games = ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));

        return (games);
    }

    /**
     * Aligns the freshly loaded playlist with what the service is playing, then makes it the
     * service's playlist. A service playlist that is a different playlist by isSameAs is left in
     * place and nothing is assigned.
     */
    private void syncQueueWithLoadedPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The same object needs no index sync; only the player state is copied below.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // set the playlist's current index to the item the service is playing
                    int index = servicePlaylist.getCurrentIndex();

                    // When the service's index is unknown or no longer points at its current item,
                    // the current item is searched in the loaded playlist, first as an item and
                    // then by uri. For example, if the playing track moved from position 3 to 5
                    // after a reload, indexOf finds 5.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))) {
                        // find the index of an equivalent item in the loaded playlist
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);

                            if (index == -1) {
                                // try matching by url
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that was not found leaves the loaded playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The service state is copied so saveListPosition and the list rows see whether
                // the track is playing or paused.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The load result arrives asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent playlistIntent =
                new Intent(PLAYLIST_MANAGER_INTENT_PREFIX + ".action.LOAD",
                        null, this, Audio93850_PlaylistManager.class);

        // set the playlist filename here
        String playlistFileName = DEFAULT_PLAYLIST_FILENAME;

        playlistIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", playlistFileName);
        playlistIntent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(playlistIntent);
    }

    /**
     * Starts an expansion in the manager. The base playlist, with path, expand mode, current modes
     * and this class name, goes through the static setter, and the resource array ids travel as
     * extras. SAVE_AFTER_EXPANDING makes the manager save the result, which is why the
     * PLAYLIST_EXPANDED handler does not save again.
     */
    private void expandPlaylist() {
        Intent playlistIntent =
                new Intent(PLAYLIST_MANAGER_INTENT_PREFIX + ".action.EXPAND",
                        null, getApplicationContext(), Audio93850_PlaylistManager.class);

        // set the playlist expand parameters here
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio93850/" + PLAYLIST_NAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio93850_PlaylistManager.setCurrentPlaylist(builder.build());

        String playlistFileName = DEFAULT_PLAYLIST_FILENAME;

        playlistIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93850_track_files);
        playlistIntent.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93850_track_titles);
        playlistIntent.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93850_track_descriptions);
        playlistIntent.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93850_track_types);
        playlistIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", playlistFileName);
        playlistIntent.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner starts with the request, or is marked pending when the menu does not exist
        // yet.
        toggleRefreshAnimation();
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity in all three listener roles; later
        // calls only swap its playlist, so the adapter instance outlives playlist reloads.
        if (recyclerView.getAdapter() == null) {
            // create an adapter to bind to the list control and use the playlist
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio93850));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                // set the new playlist in the adapter
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll is applied after each adapter change, so a reload or expansion returns
        // to the row the user last saw.
        restoreListPosition();

        // start playback of the requested track if the service is stopped,
        // or paused on a different playlist
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistsSame = playlist.isSameAs(audioService.getPlaylist());

                // An autoplay request starts only when the service is stopped, or paused on
                // another playlist; it never interrupts active playback or a pause on this
                // playlist. In every case the request is consumed here.
                if (audioService.isStopped() || (audioService.isPaused() && (!playlistsSame))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistsSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!playlistsSame))) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The current index is set before the adapter lookup, so the list selection moves even when
     * there is no service yet; without a service or an adapter item nothing is played.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((selectedItem != null) && (audioService != null)) {
            // set the audio service's playlist and start playing the selected
            // track
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            // Without a binding, the PLAY intent itself is used to bind, and onServiceConnected
            // then refreshes the UI; with a binding the UI refreshes at once.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        buildEventName();
        getString(R.string.Audio93850_activity_title);
    }

    private void restoreListPosition() {
        // restore the saved list position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            int savedListIndex = settings.getInt(LIST_INDEX_PREFERENCE, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        return settings;
    }

    /**
     * The default is the SEQUENTIAL name, so with the preferences present this never returns null;
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            String savedMode =
                    settings.getString(PLAYLIST_MODE_PREFERENCE,
                            Playlist.ShuffleMode.SEQUENTIAL.name());

            savedShuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        return savedShuffleMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // The fallback runs only without preferences: the playlist's mode, then the service's,
        // then SEQUENTIAL.
        if (shuffleMode == null) {
            // if no mode was saved, use the mode of the playlist
            shuffleMode = (playlist != null) ?
                    playlist.shuffleMode :
                    (audioService != null) ?
                            audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Like the shuffle lookup: the default is the OFF name, and valueOf throws for an unknown
     * stored string.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            String savedMode =
                    settings.getString(REPEAT_MODE_PREFERENCE,
                            Playlist.RepeatMode.OFF.name());

            savedRepeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }

        return savedRepeatMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // The fallback order matches the shuffle one: the playlist's mode, then the service's,
        // then OFF.
        if (repeatMode == null) {
            // if no mode was saved, use the mode of the playlist
            repeatMode = (playlist != null) ? playlist.repeatMode :
                                             (audioService != null) ?
                                             audioService.getRepeatMode() :
                                             Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, refreshes the icon, stores
     * the mode and shows the message when there is one; choosing SHUFFLE shuffles the order again
     * on each call.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's playlist is shuffled separately only when it is not the same object
            // as our playlist, which was already shuffled above.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.equals(playlist))) {
                // Runs only for a service playlist that is a different object from ours by equals.
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, shuffleMode.name());
                // commit writes synchronously, so the stored mode is already on disk when the
                // toast shows.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter, while the local playlist gets the field
     * directly; both are updated so either one can start the next track.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // get first visible full item in the list
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        // save the list position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings == null) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();

        if (editor != null) {
            editor.putInt(LIST_INDEX_PREFERENCE, listIndex);

            // save the player state
            if (playlist != null) {
                // The player state and current index are stored next to the scroll position in the
                // same commit.
                editor.putString(PLAYER_STATE_PREFERENCE, playlist.playerState.name());
                editor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
            }

            editor.commit();
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon with the secondary tint; SHUFFLE keeps the current
     * drawable with the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button == null) {
            return;
        }

        int color;

        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = primaryColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable; active
     * modes end with the primary tint and OFF with the secondary one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button == null) {
            return;
        }

        int color;

        switch (repeatMode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;

            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;

            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInActionBar false the share item is removed from the menu altogether.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now that the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                toggleRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass helper with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast and is reported as handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.refresh:
                // The scroll is saved first, so restoreListPosition brings the list back after the
                // expansion returns.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio93850_activity_title);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle entries leave handled false, so the superclass also receives them
                // after the mode change.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                // The repeat entries act only with a playlist; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareText = "";

                // A prepared service supplies the now-playing text, skipped when it equals
                // no_track, plus the uri of a remote current item. Otherwise the playlist's
                // current item is formatted, and an empty result falls back to listening_to with
                // the app name.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null) {
                        if ((nowPlaying.length() > 0) &&
                                (!nowPlaying.equals(getString(R.string.no_track)))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    final int index = playlist.getCurrentIndex();

                    if (index != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, sourceId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current shuffle mode each time the menu is about
        // to show, so it reflects toggles made with the player bar buttons.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();

            if (shuffleModeSubMenu != null) {
                int shuffleModeItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedMenuItem = shuffleModeSubMenu.findItem(shuffleModeItemId);

                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeSubMenu != null) {
                int repeatModeItemId;

                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedMenuItem = repeatModeSubMenu.findItem(repeatModeItemId);

                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // pending permission request codes
    private int pendingPermissionRequest = -1;
    /**
     * -1 in these fields means no ringtone action is waiting; they are set when a request starts
     * and cleared once it ends, whatever the outcome.
     */
    private int pendingTrackIndex = -1;
    /**
     * The request codes are the ringtone action ids, so each maps straight to its ringtone type;
     * an empty result array means the request was cancelled, and the pending fields are cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_ID_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case CONTEXT_MENU_ID_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case CONTEXT_MENU_ID_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, a granted setting resumes the parked action through the
        // storage permission check, and a refusal drops it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called with the row position; nothing is added for a missing playlist or an invalid index.
     * The track-info entry appears only when the item exists, and the ringtone entry only on
     * devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int v) {
        if ((playlist == null) || (!playlist.isValidIndex(v))) {
            return;
        }

        AudioItem audioItem = playlist.getItem(v);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_ID_TRACK_INFO, v,
                    Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // allow addition of a ringtone if the device is a phone
        if (ringtoneMenuEnabled && isPhoneDevice()) {
            menu.add(CONTEXT_MENU_ID_SET_RINGTONE,
                    v, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_ID_SET_NOTIFICATION,
                    v, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_ID_SET_ALARM,
                    v, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_ID_SHARE_TRACK,
                    v, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reconciles the cache service's records with the files on disk and the current playback in
     * the background, and returns a Boolean telling onPostExecute whether the list needs a redraw.
     * owner must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio93850 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if ((ownerPlaylist != null) && (owner.cacheService != null)) {
                // Cache settings are read once per run, so a change during the run applies only to
                // the next one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlayingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so
                    // isCurrentTrack matches nothing in this list.
                    AudioItem currentTrack = (isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int size = owner.playlist.size();

                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // early.
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                                // A cached flag is cleared when caching is off or its file is
                                // gone; a DOWNLOADED entry without the flag is flagged when its
                                // file exists, otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(url, false);
                                        changed |= true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed |= true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // With auto-download on, a QUEUED downloadable non-live item is
                                // queued again.
                                if (autoDownload && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (((itemState == CacheItem.CacheState.PLAYING) ||
                                        (itemState == CacheItem.CacheState.STREAMING)) &&
                                        (!(isPlayingThisPlaylist && isCurrentTrack))) {
                                    // PLAYING or STREAMING on any track other than the service's
                                    // current one on this playlist is stale and is marked STOPPED.
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed |= true;
                                }
                            }

                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and unchanged when
                            // stopped.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed |= true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed |= true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the files are reconciled; playback states
                    // are left as they are.
                    int size = owner.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(url, false);
                                        changed |= true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed |= true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // The background result; the adapter is redrawn only when something changed and the
            // task was not cancelled.
            Boolean changed = (Boolean) o;

            if (!isCancelled() && changed && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
