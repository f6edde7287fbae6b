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
 * The activity is its own click listener for the control buttons, and it also serves as the
 * adapter's item-click listener and class-name provider; refreshList passes this instance to the
 * PlaylistAdapter constructor three times for those roles.
 */
public class Audio93995 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ClassNamesProvider
{
    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult matches on it to resume a pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS_ID = 50;
    /**
     * Stored with getPreferences (the activity-private file) by saveListPosition and read by
     * restoreListPosition, unlike the two mode keys below, which live in the file returned by
     * getPrefs.
     */
    private static final String PLAYLIST_LIST_INDEX = "listIndex";
    /**
     * Written by saveListPosition as the name of playlist.playerState, next to CURRENT_TRACK_KEY,
     * whenever a playlist exists at pause time.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Holds a Playlist.RepeatMode constant name; loadRepeatMode passes it to valueOf, so only
     * values written through mode.name() are expected here.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Holds a Playlist.ShuffleMode constant name, written by setShuffleMode and parsed back with
     * valueOf in loadShuffleMode.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Managed-dialog ids passed to showDialog and removeDialog; onCreateDialog builds the dialog
     * for each id and onPrepareDialog fills it or starts the work behind it.
     */
    final private int DIALOG_TRACK_INFO = 2;
    final private int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;

    /**
     * Consulted only by shouldShowAds, with the argument "none".
     */
    private static AndromoActivity.AccessPolicy gate = new AndromoActivity.AccessPolicy();

    /**
     * Set by applyThemeColors only when it receives a colour other than -1, and then painted on
     * the music_controls background.
     */
    private int toolbarColor;
    // text currently shown as track title
    private String savePlaylist;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop unbinds; almost every control path checks it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected, and
     * cleared after unbindService in onStop, so it means "a bind was requested" rather than
     * "connected".
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop; while it runs it compares cache records against the
     * playlist and redraws the list if anything changed.
     */
    private Audio93995.CacheSyncTask cacheTask;

    /**
     * Inflated fresh each time onCreateDialog builds DIALOG_TRACK_INFO; onPrepareDialog fills its
     * sections and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text; captured in onSaveInstanceState while the dialog
     * shows, restored in onCreate and applied by a posted scrollTo in onPrepareDialog, and reset
     * to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo and saved and restored across recreation,
     * so the info dialog can be rebuilt after a rotation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set by context-menu group 6 just before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read in onPrepareDialog to start the fetch, and saved
     * as a parcelable so a recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Set from the metadata fetch's error callback for the two status-page codes only;
     * isNewErrorHtml compares a stream uri against it to decide whether a new fetch starts. It is
     * saved and restored with the instance state.
     */
    volatile String lastErrorHtml;
    /**
     * Whether the playlist comes from Audio93995_PlaylistManager rather than straight from the
     * resource arrays; it gates saving in onStop and reloading in onRestart, and survives
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available; onCreate sets
     * it false, and refreshList and onServiceConnected consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause, which resets
     * it.
     */
    private boolean retainedForConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu whose action view is swapped for a progress layout while
     * the playlist expands; null before the menu exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it; also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be showing; cleared by its OK button or by
     * cancelling it, and used in onCreate to ask for a fresh playlist load (max age 0) while the
     * dialog is up.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; onServiceConnected may swap in the service's instance when both
     * describe the same list, and playlist-manager broadcasts replace it with a loaded or expanded
     * one.
     */
    private Playlist playlist;
    private InfoLoader playlistSource;
    /**
     * These views are looked up lazily by the setters below; onStop clears seekBar and
     * trackTitleView so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills it from ResourceHelper.getThemeId; later passed to
     * ResourceHelper.getAppName to build fallback share text.
     */
    int stationIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, the same numbers as the context-menu groups
     * and permission request codes) and track index of a request waiting on a permission; -1 in
     * both means nothing is pending, and every outcome path resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColor, called at the end of onCreate, replaces primaryColor
     * whenever the toolbar theme resolves, and always recomputes secondaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Binding flags for AudioService: onStart binds only when neither is set, playTrack may bind
     * when not connected, and onStop unbinds when either is set.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    /**
     * These flags are not reassigned in this class; the ringtone, notification and alarm entries
     * of the context menu depend on the first three, and with shareAllowed and showShareAction
     * false the share entry is not added and the share action is removed from the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    /**
     * Toggled by each blinker tick so that successive ticks alternate the current-time label
     * between visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * Created during construction, so it posts to the main thread's looper; used to run dialog
     * changes requested from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Captured from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start once the playlist and service are ready, read from the launching intent's
     * "AutoPlayTrack" extra on a fresh start; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it reconciles the activity's playlist with the
     * service's and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The service is read through the binder's serviceRef, and audioService is
            // null-checked again before each use below.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceConnected = true;
            // Runs right after connecting so the seek bar, times, title and buttons match whatever
            // the service was already doing.
            updatePlayerState();

            // A paused service that holds this playlist makes the current-time label blink, as the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // If the service holds a non-empty list, the activity adopts the service's instance
            // only when both describe the same list; if the service's list is empty or null, the
            // activity's list is handed over. A different non-empty list stays in the service
            // untouched, so isPlayingThisPlaylist stays false.
            if (playlist != null && audioService != null)
            {
                Playlist mp = audioService.getPlaylist();
                if (mp != null && mp.size() != 0)
                {
                    // the service already plays this playlist: use its copy
                    if (playlist.isSameAs(mp))
                    {
                        playlist = mp;
                        // Resets the start position and turns off auto-start, so handing over or
                        // adopting a list does not itself start playback; playTrack below sends
                        // the play intent.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(mp);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // auto-play the track
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    // clear pending play
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    // clear pending play
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after connecting because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceConnected = false;
        }
    };

    /**
     * Connection to AudioCacheService, needed for direct calls such as cancelling a download,
     * resetting a track and the cache checks in CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared cache file first, then merges the
            // activity-specific file into the cache and deletes it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio93995_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            playlistSource = null;
        }
    };

    // toggles the current time view while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Visibility is set from timeVisible before it flips, so with timeVisible false the
            // first tick hides the label and the next shows it; stopBlinking forces it visible
            // afterwards.
            if (currentTimeView != null)
            {
                if (timeVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // SEEK BAR
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reschedules itself every 1000 ms through seekBar.postDelayed only while the service
            // reports playing, so the loop ends on its own once playback stops or pauses;
            // updatePlayerState starts it again.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of a formatted value.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows the progress action view if the menu item exists; otherwise it leaves
     * startProgressWhenReady set so onCreateOptionsMenu starts the animation once the menu is
     * built.
     */
    private void beginRefreshAnimation()
    {
        boolean startProgressAfterLayout = false;
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        else
        {
            // view not yet created
            startProgressAfterLayout = true;
        }
        startProgressWhenReady = startProgressAfterLayout;
    }

    /**
     * Restores the plain refresh item and clears the deferred request, so a menu built later does
     * not start an animation for a finished expansion.
     */
    private void endRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the whole control bar in line with the service: idle state when the service is absent
     * or holds another list, otherwise enabled seek bar, duration, position, title and buttons.
     * Called after connecting, on start, after playTrack and on each Playing broadcast.
     */
    private void updatePlayerState()
    {
        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                // If the service is not playing this playlist, we're done
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so no row keeps showing a playing or paused state for a list
                // the service no longer holds.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service reports prepared; before
                // that the bar stays enabled at progress 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // title is stored, or the stored title is the no-track text; playTrack clears
                    // trackTitleView to force this refresh.
                    if (trackTitleView == null || savePlaylist == null || savePlaylist.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    // A duration of -1 shows 0:00 for the total time.
                    int totalTimeSeconds = audioService.getDuration();
                    setTotalTime(totalTimeSeconds != -1 ? TimeFormatter.format(totalTimeSeconds) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call; it seeks only for user drags while the
                // service holds this playlist, but always updates the time label to the dragged
                // position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch)
                    {
                        if (fromTouch && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist itself goes through the static setCurrentPlaylist slot; the intent carries only
     * the SAVE action and the file name. Called from onStop for expandable lists and after each
     * loaded broadcast.
     */
    private void requestPlaylistSave()
    {
        Intent i = new Intent("com.welronor.com.Audio93995.PlaylistManager.action.SAVE", null, this,
                Audio93995_PlaylistManager.class);
        i.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93995_playlist.json");
        Audio93995_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Does nothing when the label has not been looked up yet, since blinking can only have been
     * started on an existing label.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            // Make sure the time is ON otherwise it might remain hidden
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses,
     * comma-separated. Example: title "Song", album "Live", year "1999" gives "Song (Live, 1999)".
     * The path follows after a space when the item is remote. With no title the path is used
     * alone. A non-empty result passes through listening_to.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningText = "";
        if (item != null)
        {
            String itemText = item.title;
            if (itemText != null && itemText.length() > 0)
            {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    // With album missing the parentheses start at the artist, for example title
                    // "Song" and artist "Band" give "Song (Band)"; with only a year, "Song
                    // (1999)".
                    String bundledText = itemText + " (";
                    if (hasAlbum)
                    {
                        bundledText += itemAlbum;
                        if (hasArtist) bundledText += ", " + itemArtist;
                        if (hasYear) bundledText += ", " + itemYear;
                    }
                    else if (hasArtist)
                    {
                        bundledText += itemArtist;
                        if (hasYear) bundledText += ", " + itemYear;
                    }
                    else
                    {
                        if (hasYear) bundledText += itemYear;
                    }
                    itemText = bundledText + ")";
                }
                if (item.isRemote())
                {
                    // itemText is never empty on this branch because a non-empty title was
                    // required above, so a remote item always gets a space before its uri.
                    listeningText = (itemText.length() > 0 ? itemText + " " : itemText) + item.uri;
                }
                else
                {
                    listeningText = itemText;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    listeningText = item.uri;
                }
            }
        }
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : listeningText;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing staleDurationMs as the
     * maximum age; onCreate and onRestart pass 86400000 (24 × 3600000 ms), and onCreate passes 0
     * while track info is showing or being fetched. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long staleDurationMs)
    {
        Intent i = new Intent("com.welronor.com.Audio93995.PlaylistManager.action.LOAD", null, this,
                Audio93995_PlaylistManager.class);
        i.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93995_playlist.json");
        i.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", staleDurationMs);
        startService(i);
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata info)
    {
        String shoutcastText;
        // The second test compares by reference, so only the instance returned by
        // TrackMetadata.empty() is treated as "no metadata".
        if (info != null && info != TrackMetadata.empty())
        {
            String EOL = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                // For example item title "Radio" and song title "Tune" give "Radio", a blank line,
                // then "Tune".
                trackInfoTitle = item.title + EOL + EOL + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Builds the stats block from five lines: online or offline (status non-zero means
            // online), current and unique listeners, peak, maximum, and bitrate.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + EOL
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + EOL
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + EOL
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + EOL
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied here, so onPrepareDialog hides those three sections
        // for every item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap through the handler so
     * it runs on the main thread whichever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(DIALOG_GETTING_TRACK_INFO) builds and prepares it anew and starts
                    // a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary colour and SHUFFLE keeps the current
     * drawable in the primary colour, so the colour alone tells the two modes apart.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, updates the icon,
     * stores the mode name in preferences and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            // Turning shuffle on reshuffles the activity's playlist each time, so selecting
            // "shuffle on" again gives a new order.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist mp = null;
        if (audioService != null)
        {
            mp = audioService.getPlaylist();
        }
        if (mp != null)
        {
            // only shuffle if the current shuffle order doesn't match the current tracklist
            mp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // When onServiceConnected has adopted the service's instance, mp and playlist
                    // are the same object, equals is true and the list is not shuffled a second
                    // time.
                    if (!mp.equals(playlist))
                    {
                        mp.shuffle();
                    }
                }
                else
                {
                    mp.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so getShuffleMode reads the new mode right after
                // this call.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat drawable and differ only in colour (secondary versus
     * primary), while ONE_TRACK switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            switch (mode)
            {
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

    /**
     * Unlike setShuffleMode, the service gets the mode through setRepeatMode rather than through
     * its playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service holds
     * this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean update = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (update)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (update)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * that the cache service's path for that name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null argument; otherwise true whenever the argument differs from lastErrorHtml,
     * including when lastErrorHtml is null.
     */
    private boolean isNewErrorHtml(String html)
    {
        boolean isNew = false;
        if (html != null)
        {
            isNew = !html.equals(lastErrorHtml);
        }
        return isNew;
    }

    /**
     * Second step of setting a sound: records the request, then either asks for storage permission
     * (the result comes back through onRequestPermissionsResult with soundType as request code)
     * or, when it is already granted, sets the sound at once and clears the request.
     */
    private void checkStoragePermission(int soundType, int trackIndex)
    {
        // Recorded before anything else because the permission result and the rationale dialog
        // only read these fields to know which track and type to use.
        pendingPermissionType = soundType;
        pendingPermissionItem = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation first, then request the permission again
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio93995.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled the dialog
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
                return;
            }
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }

        // Maps the menu's sound types 1, 2 and 3 to RingtoneManager's ringtone, notification and
        // alarm types; any other value sets nothing.
        switch (soundType)
        {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    // hands the loaded playlist to the service, keeping the service's current track if it is in the new list
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist mp = audioService.getPlaylist();
            if (mp != null)
            {
                Playlist.prepare();
                if (!mp.equals((Object) playlist))
                {
                    // If the service holds a different list, it is left alone and the new list is
                    // not handed over at all.
                    if (!mp.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is searched in the new list first by item
                    // and then by uri. For example a service copy at index -1 whose current item
                    // sits at index 5 of the new list yields 5.
                    int currentIndex = mp.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(mp.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // only set current track if the track is found
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // update player state
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, in which case the new list goes over
            // unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses a single Toast instance and only replaces its text, so repeated mode changes update
     * one toast instead of creating new ones; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First step when the app may not write system settings: after confirmation it opens the
     * system's manage-write-settings screen for this package, and onActivityResult continues with
     * checkStoragePermission if access was granted.
     */
    private void requestSettingsPermission(int soundType, int trackIndex)
    {
        pendingPermissionType = soundType;
        pendingPermissionItem = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:com.welronor.com"));
                                startActivityForResult(permIntent, REQUEST_WRITE_SETTINGS_ID);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled the dialog
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the primary and secondary colours and applies them to the control bar; -1 means "take
     * the text colour of the toolbar theme", and when no toolbar theme resolves primaryColor keeps
     * its previous value.
     */
    private void applyThemeColor(int lightColor)
    {
        if (lightColor == -1)
        {
            // get the text color from the toolbar theme
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = lightColor;
        }

        // The secondary colour equals the primary one unless a toolbar theme exists, in which case
        // it is the theme's secondary text colour derived from the primary.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in the secondary colour here; updateShuffleIcon and
        // updateRepeatIcon recolour them according to the current modes.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Third step of setting a sound: checks in order that external storage is mounted, a playlist
     * exists, the index is valid, the item is not a live stream and, for ringtones only, that the
     * device has a phone radio; then SetRingtoneService receives the item, the playlist folder and
     * the type. Each failed check shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasPhoneRadio also returns true when no TelephonyManager is available, so
                    // this message only appears when the phone type is reported as none.
                    if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(i);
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

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts a track by index: moves the activity playlist's cursor, hands the playlist to the
     * service and sends its play action with TRACK_INDEX. Nothing is sent when the adapter has no
     * item at that index or the service is not connected yet.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            // The item is read through the adapter, so a list without an adapter starts nothing
            // even when the playlist holds the index.
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null)
        {
            // Update the service with the new playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.welronor.com.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // Clearing the cached title view makes the following updatePlayerState take the title
            // from the service.
            trackTitleView = null;
            // When the connection is gone the same play intent is used to bind again;
            // onServiceConnected then refreshes the bar, so updatePlayerState is skipped here.
            if (!serviceConnected)
            {
                serviceBinding = true;
                bindService(i, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            // Kick off a player screen update
            updatePlayerState();
        }
    }

    /**
     * The text is stored in savePlaylist even when the view is missing, so the checks against the
     * no-track text and the saved instance state see it.
     */
    private void setTrackTitle(String title)
    {
        savePlaylist = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private static String getEventKey()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it after
     * expanding; the skeleton list from the expander, with the current shuffle and repeat modes,
     * goes through the static setCurrentPlaylist slot. The result arrives as PLAYLIST_EXPANDED,
     * which ends the refresh animation started here, as does an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.welronor.com.Audio93995.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio93995_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio93995/playlist_14";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio93995_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93995_track_files);
        i.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93995_track_titles);
        i.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93995_track_descriptions);
        i.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93995_track_types);
        i.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93995_playlist.json");
        i.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        // start refresh animation
        beginRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, restores the
     * saved scroll position, then runs any pending auto-play once both the playlist and the
     * service exist; without them the pending request is kept for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // create a new adapter
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93995));
        }
        else
        {
            // reuse an existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // auto-play the pending track
            if (autoPlayTrack >= 0)
            {
                // A pending track starts only if the service is stopped or paused on a different
                // list, so a service already playing, or paused on this list, is not interrupted;
                // autoPlayTrack is cleared either way.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                // clear pending play
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            // clear pending play
            autoPlayPending = false;
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Named preference file holding the repeat and shuffle modes, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.welronor.com.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns a value whenever the preference file exists (OFF if nothing was
     * stored), so the playlist, service and OFF fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then the playlist's mode, the service's
     * mode, and SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
        // constant name.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(PLAYLIST_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, which RecyclerView reports
     * as NO_POSITION) plus the playlist's player state and current index. It runs on every pause
     * and before a refresh so the rebuilt list can scroll back.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // use the index of the first completely visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PLAYLIST_LIST_INDEX, index);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Compares with isSameAs rather than by reference, so a separately loaded copy of the same
     * list still counts as the service's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 apps do not need the runtime write-settings grant, so the check is skipped
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected final void applyThemeColors(int toolbarColor, int color2)
    {
        // A toolbar colour of -1 leaves the control bar background unchanged; color2 goes to
        // applyThemeColor, where -1 means "derive from the theme".
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(color2);
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index; onContextItemSelected decodes both. Invalid indexes get
     * no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuInfoIndex)
    {
        if (playlist != null && playlist.isValidIndex(menuInfoIndex))
        {
            AudioItem item = playlist.getItem(menuInfoIndex);
            // Set the menu header as title
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuInfoIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the flag; setAsRingtone refuses
            // ringtones without one too.
            if (ringtoneAllowed && hasPhoneRadio())
            {
                menu.add(1, menuInfoIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, menuInfoIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, menuInfoIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, menuInfoIndex, 0, R.string.audio_context_menu_share);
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

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored, so the adapter can report -1 without starting anything.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventKey();
        getString(R.string.Audio93995_activity_title);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio93995_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Ads are shown when the static policy allows the "none" key.
        return gate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        // onCreate looks up the control-bar stub, the buttons and the recycler in this layout
        // right after super.onCreate returns.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen: if writing is now allowed and a request was
        // recorded, it moves on to the storage permission step; otherwise the request is dropped.
        // Other request codes go straight to super.
        if (requestCode == REQUEST_WRITE_SETTINGS_ID)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                {
                    checkStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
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
            int viewId = view.getId();
            // Play hands the activity's playlist to the service and starts its current index, or
            // index 0 without a playlist.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.welronor.com.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventKey();
                    getString(R.string.Audio93995_activity_title);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // they just move the activity playlist's cursor and redraw the rows, without
                // starting playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on here, so one tap always alternates
                // between the two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    // turn shuffle on & show tooltip
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    // turn shuffle off & show tooltip
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set when the menu was built; -1 skips all groups and goes
        // to the superclass.
        int index = item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Set as ringtone
                    if (ringtoneAllowed)
                    {
                        // Writing system settings is checked before storage, so a missing settings
                        // grant sends the user to the system screen first and the storage check
                        // follows in onActivityResult.
                        if (canWriteSettings())
                        {
                            checkStoragePermission(1, index);
                        }
                        else
                        {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    // Set as notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(2, index);
                        }
                        else
                        {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    // Set as alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(3, index);
                        }
                        else
                        {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    // Share the track
                    if (shareAllowed)
                    {
                        Intent i = null;
                        if (playlist != null)
                        {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null)
                            {
                                // Same text rules as buildListeningText; an item with neither
                                // title nor uri gives empty text, and the app name is used
                                // instead.
                                String titleText = buildListeningText(ai);
                                if (titleText.length() == 0)
                                {
                                    titleText = getString(R.string.listening_to, ResourceHelper.getAppName(this, stationIndex));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, titleText);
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
                        if (i != null)
                        {
                            startActivity(i);
                        }
                    }
                    break;

                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            // Only the progress dialog is shown here; onPrepareDialog reads
                            // pendingItem and starts the fetch that matches the item's kind.
                            pendingItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    // Download the track, then play it
                    if (playlist != null)
                    {
                        AudioItem item3 = playlist.getItem(index);
                        // Only downloadable items that are not live streams are downloaded.
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator, since
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item3.title;
                            Intent playIntent = new Intent("com.welronor.com.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.welronor.com.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The play intent also carries the playlist id, the manager's action
                            // prefix, the title when present, and a PendingIntent that reloads the
                            // saved playlist file.
                            playIntent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio93995_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.welronor.com.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio93995_PlaylistManager.createLoadIntent(this, "Audio93995_playlist.json");
                            playIntent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null)
                            {
                                // With a bound cache service the download is started directly with
                                // the play PendingIntent; otherwise the DOWNLOAD action goes to
                                // the cache service as an intent with AUTOPLAY true and the same
                                // PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.download(item3.uri, false, true, service);
                                }
                                else
                                {
                                    Intent i = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.welronor.com.extra.FROM_URI", item3.uri);
                                    i.putExtra("com.welronor.com.extra.AUTOPLAY", true);
                                    i.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT", service);
                                    startService(i);
                                }
                                getEventKey();
                                getString(R.string.Audio93995_activity_title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the track
                    if (playlist != null)
                    {
                        AudioItem item3 = playlist.getItem(index);
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream())
                        {
                            // Without a bound cache service the DOWNLOAD action is sent with
                            // AUTOPLAY false; with one, the uri is queued directly.
                            if (cacheService == null)
                            {
                                Intent i = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.welronor.com.extra.FROM_URI", item3.uri);
                                i.putExtra("com.welronor.com.extra.AUTOPLAY", false);
                                startService(i);
                            }
                            else
                            {
                                cacheService.queueDownload(item3.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the download
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item3 = playlist.getItem(index);
                        if (item3 != null)
                        {
                            cacheService.cancelDownload(item3.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play this track
                    playTrack(index);
                    getEventKey();
                    getString(R.string.Audio93995_activity_title);
                    break;

                case 16:
                    // Pause this track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop this track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewind this track to the start
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        // For the current track the service seeks to 0 and the cached size is
                        // reset; for any other track only the cached size is reset, which needs a
                        // bound cache service. Rows are redrawn only if something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getItemUri(index), 0);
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

                case 19:
                    // Delete the downloaded file
                    if (playlist != null)
                    {
                        AudioItem item3 = playlist.getItem(index);
                        if (item3 != null)
                        {
                            // Like downloading, deletion falls back to an intent with the DELETE
                            // action when the cache service is not bound.
                            if (cacheService == null)
                            {
                                Intent i = new Intent("com.welronor.com.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.welronor.com.extra.FROM_URI", item3.uri);
                                startService(i);
                            }
                            else
                            {
                                cacheService.deleteItem(item3.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group consumes the selection, even when its own checks left nothing to
            // do.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the control bar and list, restores state, then chooses how the playlist is obtained:
     * loaded or expanded through the playlist manager, or built at once from resource arrays.
     * Colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio93995_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout rather than taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip relayouts
        // when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
        {
            stationIndex = ResourceHelper.getThemeId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch cut off by recreation counts as "getting info", which makes the playlist
            // load below ask for max age 0.
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the last title text, saved under "StatusText"; setTrackTitle also puts it
            // into the view.
            savePlaylist = savedInstanceState.getString("StatusText");
            if (savePlaylist != null)
            {
                setTrackTitle(savePlaylist);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play extras are read only on a fresh launch, so a recreated activity does not
        // restart the track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading, the result comes as a broadcast, so this only
        // recomputes the flags on a fresh launch and shows the animation if an expansion is
        // running.
        if (!Audio93995_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93995_track_types, R.array.Audio93995_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // reload a saved playlist that is not older than a day
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio93995/playlist_14";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio93995_track_files,
                        R.array.Audio93995_track_titles, R.array.Audio93995_track_descriptions,
                        R.array.Audio93995_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                // A non-expandable list is built synchronously and shown at once; refreshList
                // handles any auto-play if the service is already connected.
                playlist = tracksExpander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio93995_track_types,
                        R.array.Audio93995_track_files);
            }
            if (Audio93995_PlaylistManager.isExpanding(this))
            {
                beginRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColor derive the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // A new view is inflated for each dialog instance, and trackInfoView points at the
                // latest one for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and removes the managed dialog, so the next request
                // builds a new one and prepareDialog starts a new fetch.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is shown as an icon when showShareAction is set and removed otherwise.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a deferred animation request
        // starts here because the item now exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                beginRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi)
    {
        boolean handled = false;
        // Returns true for handled items; the shuffle cases leave handled false, so the selection
        // is also passed to the superclass.
        switch (mi.getItemId())
        {
            case R.id.goto_current_track:
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition(); // prepare to restore scroll position
                // The position is saved first so that refreshList, after the PLAYLIST_EXPANDED
                // broadcast, scrolls back to it.
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio93995_activity_title);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The three repeat entries do nothing without a playlist, unlike the repeat
                // indicator button, which works without one.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                {
                    String text = "";
                    // The service's now-playing text is preferred unless it equals the no-track
                    // text; a remote current item adds its uri. Without a prepared service the
                    // playlist's current item is used, and with no text at all the app name.
                    if (audioService != null && audioService.isPrepared())
                    {
                        String listeningTo = audioService.getNowPlayingText();
                        if (listeningTo != null && listeningTo.length() > 0 && !listeningTo.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, listeningTo);
                        }
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null && item.isRemote())
                        {
                            if (text.length() > 0)
                            {
                                text += " ";
                            }
                            text += item.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                    if (text.length() == 0)
                    {
                        text = getString(R.string.listening_to, ResourceHelper.getAppName(this, stationIndex));
                    }
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(i);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); // turn shuffle off
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); // turn shuffle on
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(mi);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position and player state are saved on every pause.
        saveListPosition();
        retainedForConfig = false;
    }

    /**
     * For the info dialog it fills each section from the trackInfo fields; for the progress dialog
     * it starts the fetch for pendingItem, or removes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View ruleView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stats, description) shows its heading, rule
                // and text only when its string is non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                ruleView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                ruleView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                ruleView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the scroll position of the info text
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // scrolling before layout would have no height to scroll within.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem ai = pendingItem;
            if (ai != null)
            {
                // Live streams get server metadata; files and assets get only their title and
                // description.
                if (ai.type.isLiveStream())
                {
                    // A uri equal to lastErrorHtml, or a null uri, skips the fetch and shows the
                    // basic info at once.
                    if (isNewErrorHtml(ai.uri))
                    {
                        MetadataFetchTask traceTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult(TrackMetadata info)
                            {
                                showTrackInfo(ai, info);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                // Only codes -3 and -1 (no usable status page) are kept; a network
                                // error is tried again next time.
                                if (code == MetadataFetchTask.BAD_STATUS_PAGE || code == MetadataFetchTask.NO_STATUS_PAGE)
                                {
                                    lastErrorHtml = html;
                                }
                            }
                        });
                        infoTask = traceTask;
                        traceTask.execute(new String[]{ai.uri});
                        return;
                    }
                    showTrackInfo(ai, TrackMetadata.empty());
                    return;
                }

                // get the metadata; a file shows its title and description only (fillTrackInfo
                // clears artist, album and year)
                TrackInfoCallback trackMetadataCallback = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        showTrackInfo(ai, TrackMetadata.empty());
                    }
                };
                if (ai.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackMetadataCallback);
                    infoTask = assetInfoTask;
                    try
                    {
                        String path = ai.uri;
                        String assetsDir = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when it is set, for
                        // example folder "music" and uri "a.mp3" give "music/a.mp3".
                        String assetPath = assetsDir != null && !"".equals(assetsDir) ? assetsDir + "/" + path : path;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(ai, TrackMetadata.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                FileInfoTask fileInfoTask = new FileInfoTask(trackMetadataCallback);
                infoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{ai.uri});
                return;
            }
            // Without a pending item, for example after a fetch was cancelled, the progress dialog
            // is removed again.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subItem;
        MenuItem item;
        SubMenu subMenu;

        subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null)
        {
            subMenu = subItem.getSubMenu();
            if (subMenu != null)
            {
                // Ticks the submenu entry for the current shuffle mode; any mode other than
                // SEQUENTIAL ticks "on".
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null)
        {
            subMenu = subItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Defaults to the off entry, so any mode other than ONE_TRACK and ALL_TRACKS ticks
                // "off".
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types from checkStoragePermission; a grant sets the
        // pending track, a denial just drops it.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes handled by the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the saved file if it is under a day old.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio93995_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is saved so that onCreate can treat the recreated activity as still
        // fetching info.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", savePlaylist);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before binding so that a second onStart before the connection
        // arrives does not bind twice.
        if (!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.welronor.com.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound too: cancelling a download and resetting a track's position
        // need it.
        if (!cacheBound)
        {
            // bindService returns whether the bind was accepted, so cacheBound reflects the
            // request even before the connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent; onStop unregisters it and
        // clears the field so the next onStart registers again.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welronor.com.broadcast.STATE_CHANGED");
            filter.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
            filter.addAction("com.welronor.com.broadcast.TRACK_CHANGED");
            filter.addAction("com.welronor.com.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welronor.com.Audio93995.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welronor.com.Audio93995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welronor.com.Audio93995.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welronor.com.Audio93995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welronor.com.Audio93995.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connection may have arrived, so it shows the state of whatever service
        // reference is still held, or the idle state.
        updatePlayerState();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable lists are saved when the activity stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio93995_PlaylistManager.isSaving(this))
        {
            requestPlaylistSave();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when connected or when a bind is still in progress, and resets both flags;
        // audioService itself is kept until onDestroy.
        if (serviceConnected || serviceBinding)
        {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are cleared so they are looked up again after restart, and any refresh animation
        // ends because the expansion broadcast will not reach this activity while stopped.
        trackTitleView = null;
        seekBar = null;
        endRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both actions currently
     * end without further work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                return;
            }

            if ("com.welronor.com.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the activity's list and
     * is passed on to the service, an absent saved list starts an expansion, and an expansion
     * error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.welronor.com.Audio93995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // if the service has no playlist or plays this one, it gets the loaded playlist
                boolean serviceUpdateNeeded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // keep the current repeat & shuffle modes for the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio93995_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The newly loaded list is saved straight back through the manager.
                    requestPlaylistSave();
                    if (serviceUpdateNeeded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.welronor.com.Audio93995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }

            // Same handling as a loaded list, but without a save request, since the expand intent
            // asked the manager to save after expanding; the refresh animation ends here.
            if ("com.welronor.com.Audio93995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceUpdateNeeded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio93995_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (serviceUpdateNeeded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // stop refresh animation
                endRefreshAnimation();
                return;
            }

            // The first test is implied by the second, so only the ERROR action gets here, and a
            // PLAYLIST_SAVED broadcast does nothing.
            if (!"com.welronor.com.Audio93995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welronor.com.Audio93995.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            endRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Declared with an empty onReceive.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the control bar from the service's broadcasts, but only while the service holds this
     * playlist; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.welronor.com.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.welronor.com.extra.STATE");
                intent.getIntExtra("com.welronor.com.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateStr))
                {
                    // Preparing shows the pause button, takes the title from the service, stops
                    // blinking and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title unless it already shows the no-track
                        // text.
                        if (savePlaylist != null && !savePlaylist.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing runs the full refresh, which also restarts the one-second
                        // progress updates.
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the SeekBar
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                return;
            }

            if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newTitle = intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; otherwise, when the player is stopped and
                // the title is not already the no-track text, the new text is replaced by an empty
                // string.
                if (newTitle == null || newTitle.length() == 0)
                {
                    newTitle = getString(R.string.no_track);
                }
                else
                {
                    // Don't display now-playing text when stopped in the player
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && savePlaylist != null && !savePlaylist.equals(getString(R.string.no_track)))
                    {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
                return;
            }

            if ("com.welronor.com.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // Error messages from the service are shown in the title line.
            if ("com.welronor.com.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background task that brings each playlist item's cache record in line with the files on disk
     * and with what the service is playing, returning whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * All playlist, service and cache state is read through this reference.
         */
        Audio93995 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // synchronize the cache states with the playlist
            Playlist currentPlaylist = activity.playlist;
            boolean itemsChanged = false;
            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean persistent = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isPlayingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() stands in as the
                    // current item for the comparisons below.
                    AudioItem currentItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(path))
                            {
                                CacheItem ci = activity.cacheService.getCacheItem(path);
                                // A cached flag is kept only while caching is enabled and the file
                                // exists; a DOWNLOADED item without the flag gets the flag under
                                // the same conditions, or is reset to NONE.
                                if (ci.cached)
                                {
                                    if (!(persistent && activity.isCachedFilePresent(ci.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(path, false);
                                        itemsChanged = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (persistent && activity.isCachedFilePresent(ci.fileName))
                                    {
                                        activity.cacheService.setItemFlag(path, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                CacheItem.CacheState status = ci.state;
                                // With automatic downloads on, a QUEUED item is queued again if it
                                // can be downloaded; a PLAYING or STREAMING record for any item
                                // other than the service's current track of this list becomes
                                // STOPPED.
                                if (autoCache && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThis || !isCurrentItem))
                                {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the record is
                            // left as it is.
                            if (isPlayingThis && isCurrentItem)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(path, newState);
                                itemsChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the flag and file checks run; playback states are not
                    // touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            if (activity.cacheService.hasItem(path))
                            {
                                CacheItem ci = activity.cacheService.getCacheItem(path);
                                if (ci.cached)
                                {
                                    if (persistent && activity.isCachedFilePresent(ci.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(path, false);
                                }
                                else
                                {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (persistent && activity.isCachedFilePresent(ci.fileName))
                                    {
                                        activity.cacheService.setItemFlag(path, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return itemsChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs after doInBackground on the main thread and redraws the rows only when the task
            // was not cancelled and at least one record changed.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null)
            {
                // update the list if any status has changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
