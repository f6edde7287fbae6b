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
import android.text.format.DateUtils;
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

import com.welronor.com.Playlist.RepeatMode;
import com.welronor.com.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener of the media buttons and indicators found in onCreate,
 * and as the adapter's class-name provider and item-click listener, so row taps arrive in
 * onItemClick and control taps in onClick.
 */
public class Audio93859 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ClassNamesProvider, PlaylistAdapter.ItemClickListener {

    /**
     * Handles the audio service's local broadcasts (state, position, now-playing text, error);
     * registered in onStart and unregistered in onStop. The TRACK_CHANGED action is in its filter
     * but matches no branch below, so it has no effect here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                // ignore broadcasts for items we aren't interested in
                return;
            }
            else if ("com.welronor.com.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.welronor.com.extra.STATE");
                intent.getIntExtra("com.welronor.com.extra.PLAYER_TYPE", 0); // player type is ignored in this context
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlayerState constant and NullPointerException when the STATE extra is absent, so
                // the sender has to include a valid state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                // Preparing: the new track's title is shown, pause replaces play when our list is
                // the active one, blinking stops, and the position display is reset to zero before
                // any POSITION_CHANGED arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showStatusText();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped: the seek bar and time go back to 0:00 and the play button returns.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    showStatusText();
                    // The title is blanked only when a status other than the no_track text is
                    // showing, so the no_track message stays visible after a stop.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing: updateMediaControls re-reads duration, position and title from the
                // service and schedules progressUpdater, then the pause button is shown and
                // blinking stops.
                case Playing:
                    updateMediaControls();
                    updatePlayPauseButtons(true);
                    showStatusText();
                    break;
                // Paused: the play button returns and the current time starts blinking;
                // showStatusText, called for the other states, is what stops it again.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;
                default:
                    break;
                }
                // a lot of state changes can affect visual appearance so refresh display to reflect them
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(action)) {
                // update the progress bar to reflect current playback position
                if (seekBar != null) {
                    // The position is applied directly as seek bar progress, so it is in the same
                    // unit as the duration that updateMediaControls sets as the bar's maximum.
                    int position = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");
                // A missing or empty title becomes the no_track string; the stopped check below
                // applies only to non-empty titles.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    // if we are stopped and there is already a message other than "no track", then ignore this update
                    if (audioService.getState() == AudioService.PlayerState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.welronor.com.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String message = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
                // show this message in the title area just like any other status message
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // respond to event notifications from our playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's broadcasts: a loaded or expanded list replaces ours, a missing
         * saved list starts an expansion, and an expansion error removes the refresh spinner.
         * PLAYLIST_SAVED is in the filter but matches none of these branches.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welronor.com.Audio93859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares against the old list:
                // true when the bound service has no playlist or holds one the same as ours,
                // meaning the service should be switched to the newly loaded list. When it is
                // true, audioService is non-null, which the setPlaylist call below relies on.
                boolean reloadService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Both modes are captured before the swap and copied onto the loaded list, so the
                // user's current shuffle and repeat choices win over whatever the saved list
                // carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result in a static slot; a null result leaves the
                // current playlist and views as they are.
                Playlist p = Audio93859_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track index over to the new list when the
                    // service is on the same playlist, then hands the list to the service.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // save the loaded playlist through the playlist manager
                    savePlaylist();
                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        // startPosition is reset to 0 here, as it is at every place in this class
                        // where the service receives a list.
                        audioService.startPosition = 0;
                    }
                    // Redraws seek bar, times, title and buttons now that the list may differ from
                    // the one they were drawn for.
                    updateMediaControls();
                    // updateMediaControls leaves the blinker alone on its active path, so a paused
                    // track on our list gets its blinking time display started again here.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.welronor.com.Audio93859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // a saved playlist is not available yet so initiate the expand process
                expandPlaylist();
            }
            else if ("com.welronor.com.Audio93859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // expanding the playlist has completed,
                // now replace ours with the latest version and update the player if playing
                boolean reloadService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio93859_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same replacement as for a loaded list, except that no save is requested here
                    // (the EXPAND intent asked the manager to save after expanding) and the media
                    // controls are not redrawn.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh spinner ends even when
                // the manager's slot is empty.
                stopRefreshProgress();
            }
            else if ("com.welronor.com.Audio93859.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra names no
                    // PlaylistStatus constant.
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                    // Only a failed expansion changes the screen, by removing the spinner that
                    // expandPlaylist started; every other status is ignored.
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welronor.com.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean sEnabled = true;

    /**
     * Static, so one policy object is shared by every instance; shouldShowAds asks it whether ads
     * may appear.
     */
    private static AndromoActivity.AccessPolicy accessPolicy = new AndromoActivity.AccessPolicy();

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when cacheConnection connects; callers check it for null and otherwise start
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService from onStart, so it is true from the moment binding is
     * requested rather than once connected; onStop unbinds when it is set.
     */
    private boolean cacheServiceBound;
    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy; uses in this class
     * are guarded by a null check, or by isPlaybackActive or reloadService, both of which include
     * one.
     */
    private AudioService audioService;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, onStop unregisters and clears it, so repeated starts never
     * register a second copy.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private InfoLoader cacheObserver;

    private boolean playlistExpandable; // true if the playlist is on fixed content and can be expanded
    /**
     * When set, the first track is played once a service connection and a playlist are both
     * available; onServiceConnected or refreshPlaylistView clears it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    private boolean needRefreshAction; // true if the refresh menu option is needed for the playlist
    private boolean progressWhenReady; // true if refresh progress should start once the menu item is available
    private MenuItem refreshMenuItem; // refresh menu item for playlist expansion
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a pending bind is cancelled too, and onStart
     * skips binding while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the per-track context menu entries; shareEnabled decides whether the share
     * item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = false;
    private boolean shareEnabled = false;
    private boolean titleVisible = false;
    /**
     * Tint colors for the controls; applyThemeColors replaces them with the toolbar theme's text
     * colors when that theme can be resolved.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no request. It is
     * reset to -1 once it has been considered, so it fires at most once.
     */
    private int autoPlayIndex = -1;
    /**
     * Filled once in onCreate with ResourceHelper.getThemeId and passed to
     * ResourceHelper.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;
    /**
     * A sound request waiting on permission dialogs: code 1 ringtone, 2 notification, 3 alarm,
     * paired with the playlist index of the chosen track. Both are -1 when nothing is pending and
     * are reset whenever a request finishes, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Background of the music_controls layout, stored only when applyThemeColors receives
     * something other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Volatile because the metadata task's error callback writes it; holds the URL of the last
     * stream whose status page could not be read, so hasChangedHtml skips fetching that stream
     * again. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Created when the activity is constructed, so it posts to the main thread; metadata callbacks
     * use it to touch dialogs and fields there.
     */
    private final Handler handler = new Handler();
    /**
     * The list shown in the RecyclerView; replaced by manager broadcasts and, when the service
     * already holds a list the same as this one, by the service's own instance.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Copy of the last text given to setTrackTitle, saved across recreation and compared against
     * the no_track string to decide whether a title may be replaced.
     */
    private String statusText;
    private View trackInfoView; // track info view inflated from xml
    String trackInfoTitle; // track info dialog title
    String trackInfoAlbum; // track info dialog album
    String trackInfoArtist; // track info dialog artist
    String trackInfoYear; // track info dialog year
    String trackInfoShoutcast; // track info dialog shoutcast text
    String trackInfoDescription; // track info dialog description
    int trackInfoScrollY; // track info dialog vertical scroll position
    boolean showingTrackInfo; // true if user is viewing track info
    AudioItem pendingItem; // pending audio item whose metadata is being fetched
    /**
     * The metadata task now running for the track info dialog; cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask pendingMetadata;
    /**
     * Looked up lazily, refreshed by updateMediaControls and cleared in onStop; progressUpdater
     * stops rescheduling once it is null.
     */
    private SeekBar seekBar;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles each playlist track's cache entry with the files on disk and with the audio
     * service's state, off the main thread, and returns Boolean.TRUE when any entry changed so the
     * list can be redrawn. The activity field has to be set before execute, and doInBackground
     * reads the activity's playlist and services directly from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio93859 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The cast and the unboxing in the condition rely on doInBackground returning a
            // Boolean on every path, which it does.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // get the list audio items and for each one check the cache status and update as necessary
                if (activity.audioService != null) {
                    // current is the service's item only when the service is playing our list;
                    // isCurrent is used only together with isPlaying, so its value for the
                    // placeholder item does not matter.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so cancel(true) from onStop ends
                    // the pass early; changes made before that are kept.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            // Only tracks that already have a cache entry are reconciled. Example:
                            // caching on, entry DOWNLOADED and its file present gives
                            // setItemFlag(uri, true); the same entry with its file gone is set to
                            // NONE; both set changed.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    // if it is marked as removable, then check to see if the media still exists and remove flag if not
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if it is marked as downloaded then check to see if it is actually in the cache
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        // item media is not in the cache, mark as not cached
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The second step looks at the entry's state: QUEUED entries go to
                                // the download queue when auto-download is on, and a PLAYING or
                                // STREAMING entry for a track the service is not currently playing
                                // from our list is marked STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Live streams and non-downloadable tracks are left queued.
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // if we are playing this item then make sure its status is updated
                            if (isPlaying && isCurrent) {
                                // The current track's entry mirrors the service: playing a stream
                                // gives STREAMING, playing otherwise PLAYING, paused gives PAUSED;
                                // when the service is neither playing nor paused the entry is left
                                // as it is and changed is not set.
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the cache flags are reconciled; no play states
                    // are touched.
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                        // An entry still backed by its file needs no change, so
                                        // changed is not set for it.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    // Entries that are neither flagged as cached nor DOWNLOADED
                                    // are skipped.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // False when there is no playlist or no cache service.
            return changed;
        }
    }

    /**
     * Receives the AudioService once bindService succeeds and syncs the playlist, controls and any
     * pending autoplay with it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in its serviceRef field; a null result skips the
            // playlist work below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateMediaControls();
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // A non-empty service list that is the same as ours replaces ours so both share one
            // instance, and the adapter is pointed at it; an empty or absent service list is given
            // ours. A service list that is a different playlist is left alone and ours stays
            // shown.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Pending autoplay runs here when the connection arrives after the playlist; an
                // explicit index wins over autoPlayPending, and both are cleared so the request
                // runs once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn here because getShuffleMode and getRepeatMode may fall back
            // to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the bound cache service so context actions can call it directly instead of
            // sending intents to AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio93859_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Disconnection clears only cacheObserver; cacheService and cacheServiceBound keep
            // their values until onStop.
            cacheObserver = null;
        }
    };

    // toggles the visibility of the current time text while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips titleVisible, so the current-time view alternates between visible
            // and invisible; the timer is started for paused playback and stopped by
            // showStatusText and onDestroy. Nothing happens before setCurrentTimeText has looked
            // the view up.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // hands the playlist to the audio service, keeping the service's current track selected where possible
    private void updateServicePlaylist(Playlist list) {
        // No-op while the service is unbound or the list is null.
        if (audioService != null && list != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The index carry-over runs only when the service's list is not equal to our
                // playlist field: a different playlist makes the method return without touching
                // the service, while the same playlist in another instance has its current track
                // located in list.
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(list)) {
                        return;
                    }
                    // The service list's own index is trusted only if it still points at the item
                    // the service is playing; otherwise the item is searched for in list, first as
                    // an item, then by uri. Example: the service plays the track at index 3 of its
                    // old copy, found at 5 in list, so list's index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves list's own current index unchanged.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so a later saveListPosition stores the actual
                // player state.
                list.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist yet, so a fresh service receives the
            // list here.
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    private void expandPlaylist() {
        // instead of directly expanding the list from files, pass an intent to our playlist manager service
        // so it knows we want the files expanded but it is the one that does the work
        Intent intent = new Intent("com.welronor.com.Audio93859.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93859_PlaylistManager.class);
        // A placeholder list built with the resource path and the current modes is put in the
        // manager's static slot before the service is started; startService returns before the
        // intent is handled.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio93859/playlist_15";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio93859_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource array ids are sent; the manager reads the arrays itself.
        // SAVE_AFTER_EXPANDING asks it to save the expanded list, which is why the EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93859_track_files);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93859_track_titles);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93859_track_descriptions);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93859_track_types);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93859_playlist.json");
        intent.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast, or until onStop.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later ones, restores the
     * saved scroll position, then tries a pending autoplay. With no playlist or service yet, the
     * pending request is kept for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, class-names provider and item-click
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93859));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter is set so the saved row index refers to rows that exist.
        restoreListPosition();
        // start any pending autoplay now that a playlist is available
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or is paused on another
                // list. Either way the request is consumed, so it never fires later.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (autoPlayPending) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Same condition as the index branch: a playing service, or one paused on our own
                // list, is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so autoPlayPending is left as it is.
                return;
            }
            // Reached after either branch, so autoPlayPending is cleared even when the index
            // branch ran.
            autoPlayPending = false;
        }
    }

    /**
     * If the options menu has not been built yet, progressWhenReady is set and onCreateOptionsMenu
     * starts the spinner later; otherwise the refresh item's action view becomes the progress
     * layout. The flag is saved with the instance state, so a pending spinner survives recreation.
     */
    private void startRefreshProgress() {
        boolean waiting;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            waiting = false;
        }
        else {
            waiting = true;
        }
        progressWhenReady = waiting;
    }

    /**
     * Clears progressWhenReady too, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the menu just
                // gets a generic header.
                menu.add(6/*GROUPID_TRACK_INFO*/, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony radio; notification and alarm entries do
            // not.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1/*GROUPID_RINGTONE*/, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2/*GROUPID_NOTIFICATION*/, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3/*GROUPID_ALARM*/, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4/*GROUPID_SHARE*/, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void loadAds() {
        // Base ads load first, then a content ad goes into contentAdLayout.
        super.loadAds();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getString(R.string.Audio93859_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        // The decision rests on the shared accessPolicy, asked with the key "none".
        return accessPolicy.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio93859_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // onCreate looks for the music_controls stub inside this layout.
        setContentView(R.layout.audio_main);
    }

    // sets the color scheme for the views
    @Override
    protected final void applyThemeColors(int controlsBackgroundColor, int primaryColor) {
        // A value of -1 leaves the controls background as it is; the primary color then goes to
        // the private overload, where -1 means read it from the toolbar theme.
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen: if permission is now granted and a sound
        // request is pending, the storage permission step follows; otherwise the request is
        // dropped. Example: "set as alarm" on track 4 stores 3 and 4, the user grants, and
        // requestStoragePermission(3, 4) continues.
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the whole playlist to the service and sends its play action with our
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welronor.com.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getString(R.string.Audio93859_activity_title);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing our list, prev and next become service actions;
            // otherwise only the playlist's cursor moves and the list is redrawn to show the new
            // current row, without starting playback.
            if (isPlaybackActive()) {
                // isPlaybackActive has already checked audioService for null.
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio93859.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio93859.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index written by onCreateItemContextMenu; -1 means the item
        // carries no track position and goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog; onPrepareDialog then starts
        // the fetch for pendingItem.
        if (groupId == 6) { // track info
            if (playlist != null) {
                AudioItem artifact = playlist.getItem(index);
                if (artifact != null) {
                    pendingItem = artifact;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }
        boolean sendEvent = false;
        switch (groupId) {
            // Ringtone, notification and alarm share one sequence: write-settings permission
            // (checked from API 23), then storage permission, then SetRingtoneService. The group
            // id doubles as the request code passed along.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareItemEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem artifact = playlist.getItem(index);
                        if (artifact != null) {
                            // An empty text falls back to the listening_to string with the app
                            // name, as the options-menu share does.
                            String text = buildNowPlayingText(artifact);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: // cache this item and play it once downloaded
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Two fresh request codes keep these PendingIntents distinct:
                        // PendingIntent matching ignores extras, so with flags 0 a second
                        // download's play intent, differing only in its track index, would
                        // otherwise reuse the first one.
                        int id = IdGenerator.next();
                        Playlist list = playlist;
                        String trackTitle = track.title;
                        // The play intent carries what the service needs to start this track
                        // without the activity: the index, playlist id, manager prefix, title and
                        // a pending intent that reloads the saved playlist file.
                        Intent resultIntent = new Intent("com.welronor.com.audio.action.PLAY", null, this, AudioService.class);
                        resultIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", index);
                        resultIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            resultIntent.putExtra("com.welronor.com.extra.PLAYLIST_ID", list.id);
                        }
                        resultIntent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX", Audio93859_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            resultIntent.putExtra("com.welronor.com.extra.TITLE", trackTitle);
                        }
                        // also pass along an intent that it can use to load the playlist from the manager if needed
                        Intent playlistLoadIntent = Audio93859_PlaylistManager.createLoadIntent(this, "Audio93859_playlist.json");
                        resultIntent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent resultPendingIntent = PendingIntent.getService(this, id, resultIntent, 0);
                        if (resultPendingIntent != null) {
                            // A bound cache service gets the download with its autoplay intent
                            // directly; otherwise AudioCacheService is started with the same data
                            // as extras.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, resultPendingIntent);
                            } else {
                                Intent startService = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startService.putExtra("com.welronor.com.extra.FROM_URI", track.uri);
                                startService.putExtra("com.welronor.com.extra.AUTOPLAY", true);
                                startService.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                startService(startService);
                            }
                            sendEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // cache this item
                // Queues a download without autoplay, through the bound service when available and
                // through a DOWNLOAD intent otherwise.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent startService = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startService.putExtra("com.welronor.com.extra.FROM_URI", track.uri);
                            startService.putExtra("com.welronor.com.extra.AUTOPLAY", false);
                            startService(startService);
                        }
                        else {
                            cacheService.queueDownload(track.uri);
                        }
                    }
                }
                break;
            case 13: // stop caching this item
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14: // play
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack(index);
                sendEvent = true;
                break;
            case 16: // pause if this item is playing, otherwise ignored
                // Acts only when this row is the current track of the list the service holds, so
                // pausing another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent startService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startService);
                }
                break;
            case 17: // stop if this item is playing, otherwise ignored
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startService);
                }
                break;
            case 18: // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // A row being played is sought back to 0 and its cache size reset; any other
                    // row only gets its cache size reset, which needs the cache service. The list
                    // is redrawn only when one of these happened.
                    boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(index), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // remove from cache
                // Deletes the cached copy through the bound service, or starts AudioCacheService
                // with a DELETE intent.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent startService = new Intent("com.welronor.com.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startService.putExtra("com.welronor.com.extra.FROM_URI", track.uri);
                            startService(startService);
                        }
                        else {
                            cacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class and return its result.
                return super.onContextItemSelected(item);
        }
        if (sendEvent) {
            getEventPrefix();
            getString(R.string.Audio93859_activity_title);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio93859_activity_title);
        ViewStub mediaControls = (ViewStub)findViewById(R.id.music_controls);
        if (mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file.
            mediaControls.setInflatedId(-1);
            // If inflation yields nothing, the stub is hidden.
            if (mediaControls.inflate() == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // Later code uses recyclerView without null checks, so the layout has to contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = ResourceHelper.getThemeId(this);
        }
        boolean restoring = false;
        // On recreation the dialog state, status text and refresh flags come back; restoring is
        // true when the track info dialog was showing or a fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(kShowingTrackInfo);
            restoring = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(kLastBad7HtmlSnapshot);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(kGettingTrackInfo);
            if (pendingItem != null) {
                restoring = true;
            }
            trackInfoTitle = savedInstanceState.getString(kTrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(kTrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(kTrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(kTrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(kTrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(kTrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(kTrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(kStatusText);
            // The restored status is put back on screen right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(kProgressWhenReady);
            needRefreshAction = savedInstanceState.getBoolean(kNeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(kPlaylistIsExpandable);
        }
        Intent intent = this.getIntent();
        // Autoplay is read only on a fresh launch, so recreating the activity after rotation does
        // not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra(kAutoPlayTrack, -1);
            intent.getBooleanExtra(kFromNotification, false);
        }
        autoPlayPending = false;
        // Unless the playlist manager is already loading, an expandable list is requested from it.
        // A non-expandable one is built in memory from the resource arrays.
        if (!Audio93859_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93859_track_types, R.array.Audio93859_track_files);
            if (playlistExpandable) {
                // no saved playlist yet, so have the playlist manager load it
                needRefreshAction = true;
                // The max age is a day (86,400,000 ms) on a normal start and 0 while the track
                // info dialog or a pending fetch is being restored.
                loadPlaylist(!showingTrackInfo && !restoring ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio93859/playlist_15";
                Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Audio93859_track_files, R.array.Audio93859_track_titles, R.array.Audio93859_track_descriptions, R.array.Audio93859_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.activityClassName = getClass().getName();
                playlist = resources.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already loading: the flags are recomputed only on a fresh start,
            // since restored state supplies them otherwise, and the spinner is restarted if an
            // expansion is running. The result arrives through playlistReceiver once onStart has
            // registered it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93859_track_types, R.array.Audio93859_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio93859_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the private overload read the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Resolves primary and secondary colors and tints the controls. -1 means read the toolbar
     * theme's text color; if the theme attribute resolves to 0, the previous primaryColor is kept.
     * secondaryColor starts as the primary and is replaced by the theme's secondary text color
     * when available; only the shuffle and repeat indicators use it.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), this.primaryColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_GET_TRACK_INFO:
            ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
            dialog = getTrackInfoDialog;
            getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
            getTrackInfoDialog.setIndeterminate(true);
            // Cancelling the progress dialog aborts the running metadata task; if none is running
            // the dialog just closes.
            getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (pendingMetadata != null) {
                        pendingMetadata.cancel(true);
                        pendingMetadata = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (pendingMetadata != null) {
            pendingMetadata.cancel(true);
            pendingMetadata = null;
        }
        pendingItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled false passes the item on to the base class as well.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(Audio93859.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            // The scroll position is saved first so refreshPlaylistView, called when the expanded
            // list arrives, returns to the same row.
            saveListPosition();
            expandPlaylist();
            getEventPrefix();
            getString(R.string.Audio93859_activity_title);
            break;
        case R.id.repeat_mode_all:
            // Repeat items need a playlist; without one the base class handles them.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.share:
            String text = "";
            // With a prepared service the text is the now-playing title (unless it is the no_track
            // text) plus the current item's uri when remote. Otherwise it is built from the
            // playlist's current item. Example: title "Song" on a remote item gives the
            // listening_to text for "Song", a space, then the uri.
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += current.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
        case R.id.shuffle_mode_off:
            // Shuffle items apply the mode but report unhandled, so the base class sees them too.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startService);
            }
            break;
        default:
            handled = false;
            break;
        }
        boolean result = (handled ? true : super.onOptionsItemSelected(item));
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Cleared so it reflects only a retain that happened since the last pause.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The title falls back to track_has_no_title. Each of the artist, album, year, stream
            // and description sections is shown only when its text is non-empty; otherwise its
            // heading, divider and text are hidden together.
            if (showingTrackInfo && trackInfoView != null) {
                // title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }
                // artist
                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // album
                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // year
                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // shoutcast
                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // description
                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has laid out its text; scrolling earlier has no content
                        // height to scroll within.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams fetch stream status metadata unless their URL equals lastBadHtml, in
            // which case the dialog opens at once with only the item's own fields.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata info) {
                                showShoutcastInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -3 and -1 keep the URL in lastBadHtml.
                                if (code == MetadataFetchTask.BAD_STATUS_PAGE || code == MetadataFetchTask.NO_STATUS_PAGE) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        pendingMetadata = shoutcastTask;
                        // The task receives the stream uri; its result and error arrive through
                        // the listener above.
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showShoutcastInfo(item, TrackMetadata.empty());
                    return;
                }
                // Other tracks read tag metadata: assets through an AssetFileDescriptor,
                // everything else by uri.
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // The callback posts to handler so the dialog changes and field writes
                        // happen on the main thread.
                        pendingMetadata = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    // A null result falls back to the fields the item itself
                                    // carries. The title and the description always come from
                                    // the item.
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = (info != null ? info.album : item.album);
                                    trackInfoArtist = (info != null ? info.artist : item.artist);
                                    trackInfoYear = (info != null ? info.year : item.year);
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingMetadata = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset uri is resolved inside the playlist folder: folder "music" and
                        // uri "a.mp3" open "music/a.mp3"; an empty or null folder uses the uri
                        // alone.
                        String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingMetadata = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // fall back to the information the item itself carries
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    fillTrackInfo(item, TrackMetadata.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask remoteTask = new FileInfoTask(listener);
                pendingMetadata = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, for instance after a restore where none was saved: the progress
            // dialog is removed and an error toast shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        Toast.makeText(Audio93859.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Views are looked up on first use and cached in fields; if the layout lacks the view, the
     * text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the saved state keeps the
        // latest status.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio93859_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(kGettingTrackInfo, pendingItem);
        }
        savedInstanceState.putString(kLastBad7HtmlSnapshot, lastBadHtml);
        savedInstanceState.putBoolean(kShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    savedInstanceState.putInt(kTrackInfoScrollY, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(kTrackInfoTitle, trackInfoTitle);
        savedInstanceState.putString(kTrackInfoAlbum, trackInfoAlbum);
        savedInstanceState.putString(kTrackInfoArtist, trackInfoArtist);
        savedInstanceState.putString(kTrackInfoYear, trackInfoYear);
        savedInstanceState.putString(kTrackInfoShoutcast, trackInfoShoutcast);
        savedInstanceState.putString(kTrackInfoDescription, trackInfoDescription);
        savedInstanceState.putBoolean(kProgressWhenReady, progressWhenReady);
        savedInstanceState.putBoolean(kNeedRefreshAction, needRefreshAction);
        savedInstanceState.putBoolean(kPlaylistIsExpandable, playlistExpandable);
        savedInstanceState.putString(kStatusText, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.welronor.com.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too: cancelling a download and resetting a track's position
        // need it.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            String[] actions = {
                    "com.welronor.com.broadcast.STATE_CHANGED",
                    "com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.welronor.com.broadcast.POSITION_CHANGED",
                    "com.welronor.com.broadcast.TRACK_CHANGED",
                    "com.welronor.com.broadcast.ERROR"};
            // These receivers go through LocalBroadcastManager, so only broadcasts sent within
            // this process reach them.
            IntentFilter filter = new IntentFilter(actions[0]);
            int count = actions.length;
            for (int i = 1; i < count; ++i) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            String[] actions = {
                    "com.welronor.com.SetRingtoneService.RINGTONE_SET",
                    "com.welronor.com.SetRingtoneService.ERROR"};
            IntentFilter filter = new IntentFilter(actions[0]);
            int count = actions.length;
            for (int i = 1; i < count; ++i) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            String[] actions = {
                    "com.welronor.com.Audio93859.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.welronor.com.Audio93859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.welronor.com.Audio93859.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.welronor.com.Audio93859.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.welronor.com.Audio93859.PlaylistManager.broadcast.ERROR"};
            IntentFilter filter = new IntentFilter(actions[0]);
            int count = actions.length;
            for (int i = 1; i < count; ++i) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls from what is known now; with no service reference yet they show the
        // stopped state, and the connection redraws them later.
        updateMediaControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved before the activity goes to the background, unless the
        // manager is saving already.
        if (playlistExpandable && !Audio93859_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are cleared so the next lookup finds them again; clearing seekBar also stops
        // progressUpdater from rescheduling.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The stored preference is tried first; only when it yields null do the playlist, the service
     * and finally SEQUENTIAL supply the mode.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getStoredShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to our list and to the service's list, shuffling each when turning shuffle
     * on, then updates the icon, stores the mode name and shows the message. Example: turning
     * shuffle on while the service holds a list equal to ours shuffles only once.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // shuffle the service's playlist too unless it already has our order
                boolean shuffleService = (playlist != null ? !audioPlaylist.equals(playlist) : true);
                if (shuffleService) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor es = prefs.edit();
            if (es != null) {
                es.putString(kShuffleMode, mode.name());
                // commit writes synchronously, so getStoredShuffleMode sees the new value right
                // after.
                es.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getShuffleMode, ending at OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Pushes the mode to the service and our list, then the icon, the preference and the toast; a
     * null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor es = prefs.edit();
            if (es != null) {
                es.putString(kRepeatMode, mode.name());
                es.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". An untitled item
     * uses its uri. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem artifact) {
        // Album only gives "Song (B, 1999)", year only "Song (1999)" and no fields just "Song"; a
        // remote item adds a space and its uri. An item with neither title nor uri yields an empty
        // result, which callers replace with the app name.
        String text = "";
        if (artifact != null) {
            String trackTitle = artifact.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = artifact.artist;
                String trackAlbum = artifact.album;
                String trackYear = artifact.year;
                boolean artistFound = (trackArtist != null && trackArtist.length() > 0);
                boolean albumFound = (trackAlbum != null && trackAlbum.length() > 0);
                boolean yearFound = (trackYear != null && trackYear.length() > 0);
                if (artistFound || albumFound || yearFound) {
                    text = trackTitle + " (";
                    if (artistFound) {
                        text += trackArtist;
                        if (albumFound) {
                            text += ", " + trackAlbum;
                        }
                        if (yearFound) {
                            text += ", " + trackYear;
                        }
                    }
                    else if (albumFound) {
                        text += trackAlbum;
                        if (yearFound) {
                            text += ", " + trackYear;
                        }
                    }
                    else if (yearFound) {
                        text += trackYear;
                    }
                    text += ")";
                }
                else {
                    text = trackTitle;
                }
                if (artifact.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += artifact.uri;
                }
            }
            else {
                String uri = artifact.uri;
                if (uri != null && uri.length() > 0) {
                    text = artifact.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    // fills the track info fields from an item and its stream information
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        // Stream status metadata, compared by identity with TrackMetadata.empty(), extends the
        // title with the current song after two line separators and builds a five-line status
        // block; artist, album and year are cleared in both cases.
        String shoutcast;
        if (info != null && info != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title);
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch and posts to the main thread, where the progress dialog is swapped
     * for the filled-in info dialog.
     */
    private void showShoutcastInfo(final AudioItem item, final TrackMetadata info) {
        pendingMetadata = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stops the blinker and forces the time visible, so the time does not stay hidden after a
     * pause ends. Does nothing until timeCurrentView has been looked up.
     */
    private void showStatusText() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if needed and resets it and the time text to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the secondary tint; SHUFFLE keeps the icon and
     * switches to the primary tint. A null mode throws NullPointerException in the switch.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; shuffle and repeat modes are kept here under kShuffleMode
     * and kRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.welronor.com.AudioActivity", 0);
    }

    /**
     * A missing key reads as SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ?
                ShuffleMode.valueOf(prefs.getString(kShuffleMode, ShuffleMode.SEQUENTIAL.name())) :
                null
        );
    }

    /**
     * OFF uses the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the repeat icon, both of these in the primary tint applied at the end.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ?
                RepeatMode.valueOf(prefs.getString(kRepeatMode, RepeatMode.OFF.name())) :
                null
        );
    }

    private boolean hasTelephony() {
        // devices without a telephony manager are treated as phones
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no voice radio.
        boolean hasPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so it counts as granted.
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }

    private boolean isPlaybackActive() {
        // True only when a service is bound and holds a playlist the same as ours; the receivers
        // and the prev and next buttons act on the service only then.
        boolean isPlaying = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return isPlaying;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False without a cache service or file name; otherwise the service maps the name to a
        // path that is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Remembers the request, then sets the sound at once if storage permission is already granted.
     * Otherwise it asks, showing a rationale first when the system suggests one, and
     * onRequestPermissionsResult finishes the job. Example: code 2 with permission granted calls
     * setAsRingtoneOrSound(index, TYPE_NOTIFICATION) and clears the pending fields.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean shouldWait = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            shouldWait = true;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // user agrees to give permission, now allow the system to show its permission dialog
                                        // after granting permission, the callback onRequestPermissionsResult will be invoked
                                        ActivityCompat.requestPermissions(Audio93859.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // user has cancelled the request dialog so clear out the request
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        if (!shouldWait) {
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; the answer
     * comes back through onActivityResult with ACTION_MANAGE_WRITE_SETTINGS, which continues with
     * the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welronor.com"));
                                startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    // user has cancelled the request dialog so clear out the request
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click handler serves both buttons and tells them apart by its which argument;
     * cancelling the dialog goes to the cancel handler instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickEventHandler, DialogInterface.OnCancelListener cancelEventHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickEventHandler)
                .setNegativeButton(android.R.string.cancel, clickEventHandler)
                .setOnCancelListener(cancelEventHandler)
                .create()
                .show();
    }

    /**
     * Checks external storage, the playlist, the index, that the track is not a live stream and,
     * for ringtones only, telephony, showing a toast for the first check that fails; otherwise
     * SetRingtoneService gets the track, folder and type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (!track.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio93859.this, SetRingtoneService.class);
                            intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio93859.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio93859.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio93859.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio93859.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio93859.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException; the
     * callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; callers pass a
     * day in milliseconds, or 0 while restoring the track info dialog.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.welronor.com.Audio93859.PlaylistManager.action.LOAD", null, this, Audio93859_PlaylistManager.class);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93859_playlist.json");
        intent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Sets the current index first, then reads the item through the adapter, so nothing plays
     * before the adapter exists or when it returns no item. The title view is forgotten so it is
     * looked up again, and an unbound service is bound with the play intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welronor.com.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateMediaControls();
            }
        }
    }

    /**
     * The list goes into the manager's static slot before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welronor.com.Audio93859.PlaylistManager.action.SAVE", null, this, Audio93859_PlaylistManager.class);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93859_playlist.json");
        Audio93859_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when playing is true and our list is the active one; play shows otherwise.
     * Example: playing true while the service holds a different playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = (playing && isPlaybackActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Draws the seek bar, times, title and buttons from the service when it is playing our list,
     * and otherwise shows a disabled bar, zero times and the no_track title. The seek bar is
     * looked up again on every call.
     */
    private void updateMediaControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when no title view or status
                    // exists yet, or the status is the no_track text, so an error message stays
                    // visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater takes over position updates once a second while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while our list is active; programmatic
                // setProgress calls leave the service alone.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showStatusText();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reschedules itself every second while the service plays; it stops when playback stops or
     * onStop clears seekBar. A position of -1 is written to the bar as is, with 0:00 as the text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reuses one Toast so a new message replaces the text of the one already showing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class; the default row is 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(kListIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 from findFirstCompletelyVisibleItemPosition, returned when no row is fully
            // visible, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(kListIndex, position);
                    if (playlist != null) {
                        editor.putString(kPlayerState, playlist.playerState.name());
                        editor.putInt(kCurrentTrack, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasChangedHtml(String html) {
        // False for a null URL or the one in lastBadHtml, so a stream whose status page failed is
        // not fetched again.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Bundle and preference keys; changing any of them loses values already saved under the old
     * name.
     */
    private static final String kLastBad7HtmlSnapshot = "LastBad7Html";
    private static final String kShowingTrackInfo = "ShowingTrackInfo";
    private static final String kGettingTrackInfo = "GettingTrackInfo";
    private static final String kTrackInfoTitle = "TrackInfoTitle";
    private static final String kTrackInfoAlbum = "TrackInfoAlbum";
    private static final String kTrackInfoArtist = "TrackInfoArtist";
    private static final String kTrackInfoYear = "TrackInfoYear";
    private static final String kTrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String kTrackInfoDescription = "TrackInfoDescription";
    private static final String kTrackInfoScrollY = "TrackInfoScrollY";
    private static final String kStatusText = "StatusText";
    private static final String kNeedRefreshAction = "NeedRefreshAction";
    private static final String kProgressWhenReady = "StartProgressWhenActionReady";
    private static final String kPlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String kAutoPlayTrack = "AutoPlayTrack";
    private static final String kFromNotification = "fromNotification";
    private static final String kShuffleMode = "PLAYLIST_MODE";
    private static final String kRepeatMode = "REPEAT_MODE";
    private static final String kPlayerState = "playerState";
    private static final String kListIndex = "listIndex";
    private static final String kCurrentTrack = "currentTrack";
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; other ids go to the base
     * class. ACTION_MANAGE_WRITE_SETTINGS is the request code matched in onActivityResult.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;
}
