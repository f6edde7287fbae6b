/*
 * Presents a playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls that drive a bound AudioService, plus per-track context actions for caching, track info
 * and setting a track as a system sound. onCreate either builds the playlist straight from array
 * resources or asks Audio93856_PlaylistManager to load or expand it, and the manager's local
 * broadcasts hand the result to PlaylistManagerReceiver, which installs it and syncs it into the
 * player service. onStart binds the player and cache services and registers three local receivers,
 * and onStop saves, unbinds and unregisters them. Player broadcasts update the seek bar, time
 * text, title and buttons only while the service holds this activity's playlist. Shuffle and
 * repeat choices are stored in a shared preferences file and read back ahead of any playlist or
 * service value.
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

import com.welronor.com.Playlist.AdvanceReason;
import com.welronor.com.Playlist.ExpandMode;
import com.welronor.com.Playlist.RepeatMode;
import com.welronor.com.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio93856 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ClassNamesProvider, PlaylistAdapter.ItemClickListener {
    /**
     * Returned as the activity type and lowercased by getEventName, so the event name built from
     * it is "audio_event".
     */
    private static final String ACTIVITY_ID = "Audio";
    /**
     * Dialog ids for the managed-dialog API: onCreateDialog builds each dialog once per id, and
     * onPrepareDialog fills the info dialog from the trackInfo fields each time showDialog runs.
     */
    private static final int BAD7_INFO_DIALOG = 2;
    /**
     * The lookup dialog is an indeterminate progress dialog; preparing it is what starts the
     * metadata fetch for pendingInfoItem, so showDialog with this id both shows progress and kicks
     * off the work.
     */
    private static final int BAD7_LOOKUP_DIALOG = 3;

    /**
     * Static, so every instance of this activity asks the same policy object; shouldShowAds
     * queries it with the key "none".
     */
    private static AndromoActivity.AccessPolicy sAdHelper = new AndromoActivity.AccessPolicy();
    private static boolean firstRun = true;
    /**
     * Set true when the framework asks for a non-configuration instance and cleared again on each
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the last list colour passed to applyThemeColors other than -1; it is applied to the
     * music controls bar.
     */
    private int listBackgroundColor;
    private boolean titleVisible = false;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it becomes true when the
     * playlist is expandable and survives recreation through the saved state bundle.
     */
    private boolean refreshActionNeeded;
    /**
     * These three flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected, so turning one off hides the entry and ignores a stale selection.
     */
    private boolean alarmAllowed = true;
    private boolean notificationAllowed = true;
    private boolean ringtoneAllowed = true;
    /**
     * Stays -1 until onCreate fills it from ResourceHelper.getThemeId; it is passed to
     * ResourceHelper.getAppName when building fallback share text.
     */
    int themeColorIndex = -1;
    /**
     * Deferred spinner request: startRefreshSpinner sets it when the refresh menu item does not
     * exist yet, and onCreateOptionsMenu applies the spinner and clears it once the item is
     * inflated.
     */
    private boolean refreshSpinning;
    /**
     * While false, the context menu omits the share entry and the group 4 handler does nothing.
     */
    private boolean shareAllowed = false;
    /**
     * While false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareMenuAllowed = false;
    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * playlist manager; then the playlist is loaded from a saved file, saved again in onStop and
     * reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy; every use in this
     * class checks it for null first, because clicks and broadcasts can arrive before the
     * connection completes.
     */
    private AudioService playerService;
    /**
     * True only after onServiceConnected; onServiceDisconnected clears it without clearing
     * playerService.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so that a second onStart or playTrack does not issue
     * another bind while the first is still pending; onStop unbinds when either this or
     * serviceBound is set.
     */
    private boolean bindRequested = false;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Index to play once, taken from the "AutoPlayTrack" launch extra on a fresh start; -1 means
     * none, and refreshList or onServiceConnected consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 when no explicit track was given; onCreate resets it to false,
     * and both consumers clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * The playlist the list and controls show; it may be replaced by the instance held by the
     * player service or by one delivered from the playlist manager.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing; several
     * places compare it with the "no track" string before overwriting the title.
     */
    private String statusText;
    /**
     * One toast is created lazily and reused, so quick shuffle or repeat toggles replace its text
     * instead of queueing a new toast each time.
     */
    private Toast statusToast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starting value used until applyThemeColors computes the accent colour for the controls.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour for inactive shuffle and repeat indicators; applyThemeColors derives it from the
     * toolbar theme's secondary text colour.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Inflated by onCreateDialog for the info dialog and filled by onPrepareDialog;
     * onSaveInstanceState reads the scroll offset from it while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The running metadata task for pendingInfoItem; onDestroy and cancelling the progress dialog
     * cancel it with interruption.
     */
    TrackInfoTask infoTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * These trackInfo fields hold the text of the info dialog; they are written by showTrackInfo,
     * saved in onSaveInstanceState and restored in onCreate, so the dialog can be refilled after
     * the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled;
     * onPrepareDialog refuses to fill the dialog while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; it is parcelled into the saved state so a recreated
     * activity knows a lookup was pending.
     */
    AudioItem pendingInfoItem;
    /**
     * Compared with an item's uri by isNewStatusText to decide whether a live stream needs a fresh
     * metadata fetch; it is volatile because it can be read outside the main thread.
     */
    volatile String lastStatusHtml;
    /**
     * The pendingPermission fields carry a context menu request (type 1 to 3 and playlist index)
     * across the write-settings screen, the rationale dialog and the permission callback; -1 in
     * either means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound request.
     */
    private static final int CHECK_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * These match the values DialogInterface reports for the positive and negative buttons, so the
     * confirm-dialog listeners can switch on the button id.
     */
    private static final int YES_ID = -1;
    private static final int NO_ID = -2;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Created on the thread that constructs the activity, so Runnables posted to it, including
     * those from background task callbacks, run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private InfoLoader pendingPlaylistLoad;
    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;

    // toggles the current time text on and off while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility. Because titleVisible starts false, the first tick makes
            // the time text INVISIBLE and sets the flag true, the next makes it VISIBLE again, and
            // so on. resetTitleBlink stops the timer and forces the text visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private static String getEventName() {
        // With ACTIVITY_ID "Audio" this returns "audio_event".
        return ACTIVITY_ID.toLowerCase() + "_event";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the shared access policy allows them for this activity under the
        // key "none".
        return sAdHelper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return ACTIVITY_ID;
    }

    @Override
    protected final String getActivityTitle() {
        return (getString(R.string.Audio93856_activity_title));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Loads the extra content ad into the contentAdLayout container after the base class has
        // loaded its own ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the Activity becomes visible.
     * Start a service, register a receiver, update elements.
     */
    @Override public void onStart() {
        // Binds services and registers receivers only when they are not already set up, so calling
        // onStart again after onRestart does no duplicate binding or registration. It ends by
        // refreshing the playback controls so they show a reset state until the player service
        // connects.
        super.onStart();

        // set player preference
        playerMode = PodcastPreferences.getPlayerType(this);

        // create and bind the player service
        if (!serviceBound && !bindRequested) {
            // Flagged before bindService so onServiceConnected's later serviceBound and this flag
            // together stop a second bind; onStop clears both.
            bindRequested = true;
            Intent intent = new Intent("com.welronor.com.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent both here and with play intents from onClick and the "play
            // now" action.
            intent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound too: cancelling a download and resetting a track's position
        // need it.
        if (!cacheBound) {
            // Takes bindService's return value, so a failed bind leaves cacheBound false and the
            // next onStart tries again; until connected, cache actions fall back to starting
            // AudioCacheService with intents.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // create the audio service receiver
        if (audioReceiver == null) {
            // The player service reports state, position, now-playing text, track and error
            // through these actions; they go through LocalBroadcastManager, so only in-process
            // broadcasts reach the receiver.
            IntentFilter intentFilter = new IntentFilter("com.welronor.com.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welronor.com.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welronor.com.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // create ringtone-setting receiver
        if (ringtoneReceiver == null) {
            // The ringtone service reports success and failure on these two actions.
            IntentFilter intentFilter = new IntentFilter("com.welronor.com.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welronor.com.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // create playlist manager receiver
        if (playlistReceiver == null) {
            // The playlist manager reports load, failed load, save, expansion and errors on these
            // actions; PlaylistManagerReceiver dispatches on them.
            IntentFilter intentFilter = new IntentFilter("com.welronor.com.Audio93856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welronor.com.Audio93856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welronor.com.Audio93856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welronor.com.Audio93856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welronor.com.Audio93856.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // refresh playback controls states
        refreshPlaybackControls();
    }

    /**
     * Called when the Activity is finishing (user pressed Back or called finish())
     * or when it is temporarily being destroyed by the system
     */
    @Override public void onDestroy() {
        // cancel metadata fetch
        if (infoTask != null) {
            // cancel(true) may interrupt the background fetch; the reference is dropped so no
            // later callback state refers to it.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        // Drops the service reference so nothing reached from this activity after destruction
        // drives the service; unbinding itself happens in onStop.
        playerService = null;

        // Stops the blink timer so its pending ticks do not touch the time view after the activity
        // is gone.
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if permission is now granted, the
        // stored request continues to the storage permission step; otherwise it is discarded by
        // resetting both pending fields to -1.
        if (requestCode == CHECK_WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both fields must still be set; a declined dialog or a completed request clears
                // them, in which case there is nothing to resume.
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestStoragePermissionFor(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On API 23 and later the WRITE_SETTINGS grant is checked with Settings.System.canWrite;
     * earlier versions return true here, so the flow goes straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A listColor of -1 leaves the controls background unchanged; any other value is stored and
     * painted onto the music_controls layout before the accent colours are applied.
     */
    @Override protected final void applyThemeColors(int listColor, int themeIndex) {
        if (listColor != -1) {
            listBackgroundColor = listColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(listBackgroundColor);
            }
        }

        applyThemeColors(themeIndex);
    }

    /**
     * An index of -1 derives the accent from the text colour of a context themed with the toolbar
     * theme attribute; any other value is used directly as the accent colour. toolbarColor then
     * falls back to the accent and, when the toolbar theme resolves, becomes its secondary text
     * colour based on that accent.
     */
    private void applyThemeColors(int index) {
        if (index == -1) {
            int position = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (position != 0) {
                final Context toolbarWrapper = ThemeUtils.createThemedContext(this, position);
                accentColor = ThemeUtils.getTextColor(toolbarWrapper);
            }
        } else {
            accentColor = index;
        }
        toolbarColor = accentColor;

        int position = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (position != 0) {
            final Context toolbarWrapper = ThemeUtils.createThemedContext(this, position);
            toolbarColor = ThemeUtils.getSecondaryTextColor(toolbarWrapper, accentColor);
        }

        {
            // Play, pause, previous, next, the title and both time texts get the accent colour,
            // while the shuffle and repeat indicators get toolbarColor; updateShuffleIndicator and
            // updateRepeatIndicator later recolour the indicators for the active mode.
            ImageView play = findViewById(R.id.play);
            if (play != null) {
                play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            ImageView pause = findViewById(R.id.pause);
            if (pause != null) {
                pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            TextView trackTitle = findViewById(R.id.track_title);
            if (trackTitle != null) {
                trackTitle.setTextColor(accentColor);
            }

            TextView currentTime = findViewById(R.id.time_current);
            if (currentTime != null) {
                currentTime.setTextColor(accentColor);
            }

            play = findViewById(R.id.prev);
            if (play != null) {
                play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            play = findViewById(R.id.next);
            if (play != null) {
                play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            play = findViewById(R.id.indicator_shuffle);
            if (play != null) {
                play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
            }

            play = findViewById(R.id.indicator_repeat);
            if (play != null) {
                play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
            }

            TextView totalTime = findViewById(R.id.time_total);
            if (totalTime != null) {
                totalTime.setTextColor(accentColor);
            }
        }
    }

    /**
     * Dispatches on the clicked view id. Play, pause and stop need a connected service; previous
     * and next either forward to the service when it holds this playlist or just move this
     * playlist's cursor; the indicators cycle the shuffle and repeat modes.
     */
    @Override public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            if (playerService != null) {
                Intent toPlay;
                // Hands the activity's playlist to the service before starting, with startPosition
                // 0, and plays from the playlist's current index, or index 0 when there is no
                // playlist.
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;
                toPlay = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                toPlay.putExtra("com.welronor.com.extra.TRACK_INDEX", trackIndex);
                toPlay.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                startService(toPlay);
                getEventName();
                getString(R.string.Audio93856_activity_title);
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                Intent toPause = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(toPause);
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                Intent toStop = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(toStop);
            }
        } else {
            if (id == R.id.prev) {
                // When the service is playing this playlist the rewind action is sent to it;
                // otherwise only the local cursor moves back and the list is redrawn so the
                // highlighted row follows.
                if (isCurrentPlaylistPlaying()) {
                    Intent previous = new Intent(playerService.getRewindAction(), null, this, playerService.getClass());
                    startService(previous);
                    return;
                }

                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as for previous: skip via the service when it holds this playlist,
                // else advance the cursor locally with AdvanceReason.MANUAL.
                if (isCurrentPlaylistPlaying()) {
                    Intent next = new Intent(playerService.getSkipAction(), null, this, playerService.getClass());
                    startService(next);
                    return;
                }

                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE; SHUFFLE and any other value become
                // SEQUENTIAL, each with a toast message.
                ShuffleMode currentMode = getShuffleMode();
                switch (currentMode) {
                    case SEQUENTIAL:
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    case SHUFFLE:
                    default:
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step saves the mode,
                // updates the indicator and shows a toast.
                RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position is
        // played through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio93856_activity_title);
    }

    /**
     * Share is kept as an always-visible action only when shareMenuAllowed; refresh is kept only
     * when refreshActionNeeded, and a spinner requested before the menu existed is applied once
     * the item is found.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The inner null check repeats the outer one; the item ends up shown as an action
                // with the share icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    // shows the refresh progress now, or once the refresh action is available
    private void startRefreshSpinner() {
        // With the item available the progress layout replaces its icon at once and the deferred
        // flag is cleared; without it the flag records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Starts unhandled so unrecognised ids, and the two shuffle menu entries, fall through to
        // the base class.
        boolean handled;
        final int id = item.getItemId();

        handled = false;

        if (id == R.id.share) {
            String text = "";
            // Share text prefers the service's now-playing text when the player is prepared,
            // skipping the "no track" placeholder, and appends the current item's uri for remote
            // items. For now-playing text "Song" and a remote item with uri u, the text is
            // listening_to("Song") followed by a space and u. Without a prepared player, the
            // playlist's current item is used, and empty text falls back to the app name.
            if (playerService != null && playerService.isPrepared()) {
                String nowPlaying = playerService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem item2 = playerService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                final AudioItem item2 = playlist.getCurrentItem();
                text = buildListeningText(item2);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColorIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            this.startActivity(shareIntent);
            handled = true;

        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position first, then starts a fresh expansion, which also
            // shows the spinner until PLAYLIST_EXPANDED or an expansion error arrives.
            saveListState();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio93856_activity_title);
            handled = true;

        } else if (id == R.id.goto_current_track) {
            // This entry only shows the "no current track" toast; it does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle entries change the mode but leave handled false, so the selection also
            // reaches the base class; the repeat entries below count as handled only when a
            // playlist exists.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                Intent toStop = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(toStop);
            }
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry for the current shuffle mode and the one for the current repeat
     * mode each time the menu is shown, since either can change through the indicators without the
     * menu knowing.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // restore checked states
        MenuItem shuffleType = menu.findItem(R.id.shuffle_mode);
        if (shuffleType != null) {
            SubMenu subMenu = shuffleType.getSubMenu();
            if (subMenu != null) {
                // Anything other than SEQUENTIAL is shown as shuffle on.
                int modeIndex = R.id.shuffle_mode_off;
                ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        modeIndex = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                    default:
                        modeIndex = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(modeIndex);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        // The same local variable is reused for the repeat submenu; any unexpected mode is shown
        // as repeat off.
        shuffleType = menu.findItem(R.id.repeat_mode);
        if (shuffleType != null) {
            SubMenu subMenu = shuffleType.getSubMenu();
            if (subMenu != null) {
                int modeIndex = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                    default:
                        modeIndex = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeIndex = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeIndex = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(modeIndex);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The playlist index travels as the menu item id, and the group id names the action, which
     * onContextItemSelected switches on. An invalid index or a missing playlist produces an empty
     * menu.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int itemID) {
        if (playlist == null || !playlist.isValidIndex(itemID)) {
            return;
        }

        AudioItem item = playlist.getItem(itemID);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info; it is only offered when the item can be fetched, and then the
            // item's title becomes the header.
            menu.add(6, itemID, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, so devices reporting no phone type do not
        // see it.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, itemID, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, itemID, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, itemID, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, itemID, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 carries no playlist index, so it goes to the base class; every other case
     * either returns through the base class in default or reports handled.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // track is ringtone
            case 1: {
                // Groups 1 to 3 share one path: the write-settings grant is checked first, then
                // storage permission; the group number is stored as the pending type, and the type
                // reaches setAsSound as 1, 2 and 4.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            // track is notification sound
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            // track is alarm sound
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            // share this track
            case 4: {
                // Shares the selected item's listening text, falling back to the app name when the
                // item has neither title nor uri; missing playlist or item shows an error toast
                // and no share sheet.
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String message = buildListeningText(selected);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColorIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // play now
            case 11: {
                // Play now for a downloadable, non-live item: a PLAY intent for AudioService is
                // wrapped in a PendingIntent and handed to the cache service, which downloads the
                // track and fires it to start playback. The intent also carries a PendingIntent
                // that reloads the playlist file, so the player can rebuild the playlist if
                // needed.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so a new
                        // play-now request does not reuse an earlier PendingIntent with different
                        // extras.
                        int intentId = IdGenerator.next();
                        Playlist localPlaylist = playlist;

                        String title = item2.title;
                        intent = new Intent("com.welronor.com.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.welronor.com.extra.TRACK_INDEX", index);
                        intent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            intent.putExtra("com.welronor.com.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        intent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio93856_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.welronor.com.extra.TITLE", title);
                        }
                        Intent intent2 = Audio93856_PlaylistManager.createLoadIntent(this, "Audio93856_playlist.json");
                        intent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent2, 0));
                        PendingIntent service = PendingIntent.getService(this, intentId, intent, 0);
                        if (service != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request is sent as a DOWNLOAD intent with autoplay on and the
                            // play PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, service);
                            } else {
                                intent2 = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.welronor.com.extra.FROM_URI", item2.uri);
                                intent2.putExtra("com.welronor.com.extra.AUTOPLAY", true);
                                intent2.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT", service);
                                startService(intent2);
                            }
                            getEventName();
                            getString(R.string.Audio93856_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Queues a download without autoplay, through the bound cache service when
                // available or a DOWNLOAD intent with AUTOPLAY false otherwise; live streams and
                // non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item2.uri);
                        } else {
                            intent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welronor.com.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.welronor.com.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download has no intent fallback, so it only works once the cache
                // service is bound.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            // Group 14 has no statements and falls through to group 15, so both play the selected
            // track.
            case 14: {
            }
            case 15: {
                playTrack(index);
                getEventName();
                getString(R.string.Audio93856_activity_title);
                break;
            }
            case 16: {
                // Pause only applies when the service holds this playlist and the selected index
                // is its current track; startPosition is reset and autoStart turned off before the
                // pause action is sent.
                if ((playerService != null) && (playlist != null)) {
                    boolean isPlaying = playlist.isSameAs(playerService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        playerService.startPosition = 0;
                        playerService.setAutoStart(false);
                        intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // Stop follows the same check as pause: only the current track of this playlist
                // can be stopped from its context menu.
                if ((playerService != null) && (playlist != null)) {
                    boolean isPlaying = playlist.isSameAs(playerService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        playerService.startPosition = 0;
                        playerService.setAutoStart(false);
                        intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // Resets a track's position. For the current track the player seeks to 0 and, if
                // the cache is bound, the item's size record is zeroed; for any other track the
                // size is zeroed only when the cache is bound. The list is redrawn when either
                // happened.
                if ((playerService != null) && (playlist != null)) {
                    boolean changed = playlist.isSameAs(playerService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (changed) {
                        playerService.startPosition = 0;
                        playerService.setAutoStart(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(index), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the item from the cache, through the bound service or a DELETE intent
                // otherwise.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item2.uri);
                        } else {
                            intent = new Intent("com.welronor.com.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welronor.com.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // track info
            case 6: {
                // Remembers the item and shows the lookup dialog; onPrepareDialog for that id
                // starts the actual fetch.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        pendingInfoItem = selected;
                        showDialog(BAD7_LOOKUP_DIALOG);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);

        } // end switch()

        return true;
    }

    /**
     * Records the request, then takes one of three paths: explain and ask again if storage
     * permission was denied before, ask directly if not yet granted, or act at once if granted.
     * The type doubles as the permission request code so onRequestPermissionsResult can tell which
     * sound to set.
     */
    private void requestStoragePermissionFor(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;

        // if permission is not granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // if permission has been denied previously
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Yes asks the system for the permission using the stored type as request code;
                // No, any other button and cancelling clear the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case YES_ID: {
                                    ActivityCompat.requestPermissions(Audio93856.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                }
                                case NO_ID: {
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                }

                                default: {
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                }
                            } // end switch()
                        }
                    }, // end 'OnClickListener()'
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });

            // if permission has not been denied
            } else {
                // Asks without explanation; the result comes back through
                // onRequestPermissionsResult with the type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        // if permission is already granted
        } else {
            // Already granted: type 3, the alarm entry, maps to sound type 4, while 1 and 2 keep
            // their values; the pending request is then cleared because nothing further will
            // arrive.
            switch (type) {
                case 1: {
                    setAsSound(index, 1);
                    break;
                }
                case 2: {
                    setAsSound(index, 2);
                    break;
                }
                case 3: {
                    setAsSound(index, 4);
                    break;
                }
            } // end switch()
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Stores the request, then asks whether to open the system write-settings screen; the answer
     * arrives in onActivityResult with CHECK_WRITE_SETTINGS_PERMISSION_REQUEST_CODE, which
     * continues to the storage step.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case YES_ID: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Targets this package so the settings screen shows the toggle for
                                // this app.
                                intent.setData(Uri.parse("package:com.welronor.com"));
                                startActivityForResult(intent, CHECK_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            }
                            case NO_ID: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        } // end switch()
                    }
                }, // end 'OnClickListener()'
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Request codes 1 to 3 are the context menu types from requestStoragePermissionFor; on a grant
     * the stored playlist index is set as the matching sound (type 3 becomes sound type 4).
     * Whatever the outcome, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grant array means the request was interrupted, which is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything needed to restore the info dialog and menu state after recreation; the
     * scroll offset is read only while the dialog is showing and its view exists, otherwise the
     * last stored trackInfoScrollY is kept in the field but not written.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            // Written only when a lookup is pending; onCreate treats its presence as a reason to
            // load the playlist with no age limit.
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastStatusHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the list scroll position and playlist state whenever the activity leaves the
     * foreground.
     */
    @Override public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Only an expandable playlist is refreshed here: a manager status of EXPANDED triggers a new
     * expansion, and SAVED reloads the saved file with the given age limit; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio93856_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Left empty, and the base class's version is not called.
     */
    @Override protected void onUserLeaveHint() {
        // Do nothing.
    }

    /**
     * Called when the Activity is no longer visible.
     */
    @Override public void onStop() {
        // Undoes onStart: it saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache sync task, unbinds both services, unregisters the three
        // receivers and drops view references.
        super.onStop();

        // save playlist if necessary
        if (playlistExpandable && !Audio93856_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // stop cache sync task if running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind player service
        if (serviceBound || bindRequested) {
            // Unbinding when only bindRequested is set covers a bind whose connection callback has
            // not arrived yet.
            unbindService(playerConnection); serviceBound = false; bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection); cacheBound = false;
        }

        // unregister service receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver); audioReceiver = null;
        }

        // unregister ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null;
        }

        // unregister playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver); playlistReceiver = null;
        }

        // release player view references
        trackTitleView = null;
        // The seek bar and title view are released; refreshPlaybackControls and setTrackTitle look
        // them up again, and the progress updater stops touching the seek bar while it is null.
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * With the service holding this playlist, the seek bar is enabled and set from the service's
     * duration and position, and the progress updater starts if the track is playing. Otherwise
     * every control is reset to "0:00", the "no track" title and an idle play button, and the list
     * is redrawn.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (playerService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (playerService.isPrepared()) {
                seekBar.setMax(playerService.getDuration());
                // The title is overwritten only when no view is cached, no status is recorded or
                // the status is still "no track", so a now-playing or error text from a broadcast
                // is not replaced.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(playerService.getNowPlayingText());
                }
                int pos = playerService.getCurrentPosition();
                // A position of -1 from the service is shown as 0:00 with the bar at the start.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = playerService.getDuration();
                setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                if (playerService.isPlaying()) {
                    // Starts the one-second update chain; progressUpdater reposts itself only
                    // while the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every refresh, always reading the current playerService
            // field.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // when the user moves the seek bar, seek the player and update the time text
                    if (fromUser && playerService != null) {
                        // Programmatic setProgress calls report fromUser false, so only real drags
                        // seek the player; the time text follows the drag even when the service
                        // holds another playlist.
                        if (isCurrentPlaylistPlaying()) {
                            playerService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(playerService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the max age in milliseconds
     * limits how old a saved file may be, and onCreate passes 0 when track info was showing or
     * pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent service = new Intent("com.welronor.com.Audio93856.PlaylistManager.action.LOAD", null,
                this, Audio93856_PlaylistManager.class);
        service.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93856_playlist.json");
        service.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is started,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.welronor.com.Audio93856.PlaylistManager.action.SAVE", null,
                this, Audio93856_PlaylistManager.class);
        service.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93856_playlist.json");
        Audio93856_PlaylistManager.setLoadedPlaylist(playlist);
        startService(service);
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Removes the progress view so the refresh icon returns, and clears any deferred
            // request.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    private void resetTitleBlink() {
        // The blinker may have left the time text invisible, so after stopping it the text is
        // forced visible again.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the playlist's cursor first, so the selection sticks even when nothing can be played,
     * then looks the item up through the adapter and returns if it or the service is missing.
     * Otherwise the service receives this playlist and a play intent for the index; if not bound
     * yet, the same intent is used to bind, and the controls refresh later in onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selected == null || playerService == null) {
            return;
        }
        playerService.setPlaylist(playlist);
        playerService.startPosition = 0;
        playerService.setAutoStart(false);
        Intent toPlay = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
        toPlay.putExtra("com.welronor.com.extra.TRACK_INDEX", index);
        startService(toPlay);
        // Cleared so the next refreshPlaybackControls treats the title as unset and writes the new
        // now-playing text.
        trackTitleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(toPlay, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackControls();
        }
    }

    /**
     * The pause button shows only when the service reports playing and holds this playlist; for
     * example, isPlaying true while the service plays a different playlist still shows the play
     * button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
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

    /**
     * Compares playlists with isSameAs rather than by reference, and says nothing about whether
     * audio is actually playing: a paused or stopped service holding this playlist also returns
     * true.
     */
    private boolean isCurrentPlaylistPlaying() {
        return playerService != null && playlist != null
            && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Update the seekbar on the same thread as the UI by using a timer so that
     * progress will actually happen as the audio is played.
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs on the UI thread through the seek bar's message queue and reposts itself every 1000
        // ms while the service reports playing, so the chain ends by itself on pause or stop.
        public void run() {
            if (playerService != null && seekBar != null) {
                int current = playerService.getCurrentPosition();
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormatter.format(current));
                } else {
                    seekBar.setProgress(current);
                    setCurrentTime("0:00");
                }

                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * restores the saved scroll position. With a playlist and a connected service, a pending
     * auto-play starts only when the service is stopped, or paused on a different playlist, so an
     * existing session on this playlist is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio93856));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && playerService != null) {
            boolean playlistsAreSame = false;
            if (autoPlayTrack >= 0) {
                playlistsAreSame = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !playlistsAreSame)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it did not start, so a later refresh
                // does not play it unexpectedly.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playlistsAreSame = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !playlistsAreSame)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play the method returns here and leaves autoPlayPending as
                // it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to the top of the
     * list.
     */
    private void restoreScrollPosition() {
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state == null) {
            return;
        }
        int position = state.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state name and current index; commit writes synchronously so the values exist before
     * the activity may be killed.
     */
    private void saveListState() {
        int pos;
        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            final SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers may pass null when no toast is wanted.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null) {
            statusToast.setText(message);
            statusToast.show();
        }
    }

    /**
     * Builds "title (album, artist, year)" using only the non-empty parts, appending the uri for
     * remote items, and wraps the result in the listening_to string. For title "T", album "A", no
     * artist and year "Y", the text is "T (A, Y)". With no title the uri alone is used; with
     * neither, the result is an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String message = "";
        final String separator = ", ";
        if (item != null) {
            String listening = item.title;
            if (listening != null && listening.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    String info = listening + " (";
                    if (haveAlbum) {
                        info += album;
                        if (haveArtist) {
                            info += separator + artist;
                        }
                        if (haveYear) {
                            info += separator + year;
                        }
                    } else if (haveArtist) {
                        info += artist;
                        if (haveYear) {
                            info += separator + year;
                        }
                    } else if (haveYear) {
                        info += year;
                    }
                    listening = info + ")";
                }

                if (item.isRemote()) {
                    message = (listening.length() > 0 ? listening + " " : listening) + item.uri;
                } else {
                    message = listening;
                }
            } else {
                String sound = item.uri;
                if (sound != null && sound.length() > 0) {
                    message = item.uri;
                }
            }
        }

        String completeMessage = message.length() > 0 ? getString(R.string.listening_to, message) : "";
        return completeMessage;
    }

    /**
     * Places a freshly built playlist, carrying the current shuffle and repeat modes, into the
     * manager's static slot, then asks the manager to fill it from the track arrays and save the
     * result. The refresh spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
     * expansion error.
     */
    private void expandPlaylist() {
        Intent getPlaylist = new Intent("com.welronor.com.Audio93856.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio93856_PlaylistManager.class);

        // create new playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio93856/playlist_10";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio93856_PlaylistManager.setLoadedPlaylist(expander.build());

        // specify tracks using array resource ID's
        getPlaylist.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93856_track_files);
        getPlaylist.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93856_track_titles);
        getPlaylist.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93856_track_descriptions);
        getPlaylist.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93856_track_types);
        getPlaylist.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93856_playlist.json");
        getPlaylist.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(getPlaylist);
        startRefreshSpinner();
    }

    /**
     * Mode preferences live in a named file, separate from the per-activity preferences used for
     * list state, so other activities can read the same shuffle and repeat choice.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
            getSharedPreferences("com.welronor.com.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to this playlist, shuffling it when turning shuffle on, then to the
     * service's playlist. The service's list is shuffled separately only when it is a different
     * object, so a shared instance is not shuffled twice. The mode is saved under "PLAYLIST_MODE"
     * and the optional message is shown.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playing = playerService != null ? playerService.getPlaylist() : null;
        if (playing != null) {
            playing.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !playing.equals(playlist) : true)) {
                playing.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive toolbar colour and SHUFFLE keeps the
     * current icon tinted with the accent colour; any other mode resets both icon and tint and
     * returns early.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle == null) {
            return;
        }

        int modeColor;
        switch (mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                modeColor = toolbarColor;
                break;

            case SHUFFLE:
                modeColor = accentColor;
                break;

            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffle.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service, the playlist and the indicator are updated independently, so the mode still
     * takes effect on whichever of service and playlist exists; it is saved under "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK are tinted with the accent colour and differ only in icon; OFF and
     * unknown modes use the plain repeat icon in the inactive toolbar colour.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat == null) {
            return;
        }

        int modeColor;
        switch (mode) {
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                modeColor = accentColor;
                break;

            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                modeColor = accentColor;
                break;

            case OFF:
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                modeColor = toolbarColor;
                break;
        }
        repeat.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The stored preference takes priority whenever getPrefs returns a store; only without one are
     * the playlist, then the service, then OFF consulted.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        final RepeatMode at = readRepeatMode();
        if (at != null) {
            mode = at;
        } else if (playlist != null) {
            mode = playlist.repeatMode;
        } else if (playerService != null) {
            mode = playerService.getRepeatMode();
        } else {
            mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same priority as getRepeatMode: stored preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        final ShuffleMode at = readShuffleMode();
        if (at != null) {
            mode = at;
        } else if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (playerService != null) {
            mode = playerService.getShuffleMode();
        } else {
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private RepeatMode readRepeatMode() {
        RepeatMode mode = null;

        // load state from preferences
        SharedPreferences prefs = getPrefs();

        // A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
        // throw IllegalArgumentException.
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(s);
        }

        return mode;
    }

    private ShuffleMode readShuffleMode() {
        ShuffleMode mode = null;

        // load state from preferences
        SharedPreferences prefs = getPrefs();

        // A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw
        // IllegalArgumentException.
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(s);
        }

        return mode;
    }

    /**
     * Both buttons share one click listener that tells them apart by the button id, and dismissing
     * by back or touching outside runs the cancel listener instead.
     */
    private void showConfirmDialog(String query,
            DialogInterface.OnClickListener onButtonClick,
            DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).
            setMessage(query).
            setPositiveButton(android.R.string.ok, onButtonClick).
            setNegativeButton(android.R.string.cancel, onButtonClick).
            setOnCancelListener(onCancel).
            create().
            show();
    }

    private boolean isNewStatusText(String latestHtml) {
        // Null is never new; otherwise any text different from lastStatusHtml counts, so a
        // lastStatusHtml of null makes every non-null uri new.
        boolean isNew = latestHtml != null && !latestHtml.equals(lastStatusHtml);
        return isNew;
    }

    /**
     * May be called from a background task's completion, so only the task and pending item are
     * cleared directly and all UI work is posted to the main handler. There the lookup dialog is
     * removed, the info fields are filled and the info dialog is shown, which makes
     * onPrepareDialog populate it.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {
                        public void run() {
                            removeDialog(BAD7_LOOKUP_DIALOG);

                            String title;
                            String status = "";
                            // Null or the shared empty metadata instance, compared by reference,
                            // leaves only the item's title; real metadata adds the song title
                            // after a blank line and builds the status block.
                            if (metadata == null || metadata == TrackMetadata.empty()) {
                                title = item.title;
                            } else {
                                final String NL = System.getProperty("line.separator");
                                title = metadata.getSongTitle().length() > 0
                                        ? item.title + NL + NL + metadata.getSongTitle() : item.title;

                                // A non-zero status reads as online; the lines below add current
                                // and unique listeners, peak, maximum listeners and bitrate, each
                                // on its own line.
                                status = getString(metadata.status != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline);
                                status +=
                                    NL + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                    NL + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                    NL + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                    NL + getString(R.string.metadata_bitrate, metadata.bitrate);
                            }
                            trackInfoTitle = title;
                            trackInfoShoutcast = status;
                            // Artist, album and year are cleared here, so onPrepareDialog hides
                            // those sections for this dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum =  "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(BAD7_INFO_DIALOG);

                            isNewStatusText(item.uri);
                        }
                    });
        }
    }

    /**
     * Finds the view lazily on first use and silently does nothing if the layout has no
     * time_current view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons with "no
     * track" still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones only, that the device has telephony; each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selected = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (selected != null) {
                    if (!selected.type.isLiveStream()) {
                        // Only type 1 needs telephony; for example a notification sound (type 2)
                        // is set on a device without a phone radio.
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts, so read-only or absent storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String type;
        switch (ringtoneType) {
            case 1: {
                type = (this.getString(R.string.ringtone));
                break;
            }
            case 2: {
                type = (this.getString(R.string.notification_sound));
                break;
            }
            case 4: {
                type = (this.getString(R.string.alarm_sound));
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return type;
    }

    private boolean hasTelephony() {
        final boolean has;
        // A missing TelephonyManager is treated as having telephony; otherwise any phone type
        // other than PHONE_TYPE_NONE counts.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            has = true;
        } else {
            has = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return has;
    }

    /**
     * The managed-dialog API calls this once per id and reuses the dialog until removeDialog,
     * which is why the lookup dialog is removed after each fetch: the next showDialog builds a new
     * one and runs onPrepareDialog again to start a new fetch.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case BAD7_INFO_DIALOG:
                {
                    trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                    // Both dismissal paths clear showingTrackInfo so the dialog is not restored
                    // after recreation once the user has closed it.
                    dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }). // end 'OnClickListener()'
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                    break;
                }

            case BAD7_LOOKUP_DIALOG:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops the task, forgets the item and
                        // removes the dialog; cancelling with no task leaves the state alone.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(BAD7_LOOKUP_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @SuppressWarnings({ "deprecation" })
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == BAD7_INFO_DIALOG) {
            // Refills only while the info is meant to be shown and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = trackInfoTitle;
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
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
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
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
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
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
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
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
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a post so it runs after the new text has
                    // been laid out; scrolling earlier would be clamped against the old content
                    // height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == BAD7_LOOKUP_DIALOG) {
            // Live streams fetch fresh metadata only when their uri differs from lastStatusHtml,
            // otherwise the info is shown at once with empty metadata. Other items read their tags
            // from an asset descriptor or from the uri, each through its own task, with the
            // listener reporting back to this activity.
            if (pendingInfoItem != null) {
                final AudioItem item = pendingInfoItem;
                if (item.type.isLiveStream()) {
                    if (isNewStatusText(item.uri)) {
                        pendingInfoItem = item;
                        final Audio93856 activity = this;
                        Audio93856$16 listener = new Audio93856$16(activity, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    final Audio93856 activity = this;
                    Audio93856$17 listener =
                        new Audio93856$17(activity, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Asset paths are relative to the playlist folder: folder "music"
                                // and uri "a.mp3" open "music/a.mp3"; a null or empty folder uses
                                // the uri as is.
                                fileName = folder + "/" + item.uri;
                            }
                            AssetFileDescriptor fd = this.getAssets().openFd(fileName);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new InfoErrorRunnable(activity, item));
                            }
                        }
                    } else {
                        final FileInfoTask fileTask = new FileInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(item.uri);
                    }

                }
            } else {
                // No pending item means there is nothing to fetch, so the progress dialog is
                // removed on the next main-loop pass.
                if (mainHandler != null) {
                    mainHandler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores the saved state, then obtains the playlist either
     * directly from resources or through the playlist manager service, and finally applies theme
     * colours. broadcastManager is set first because onStart registers receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio93856_activity_title);

        // The music controls are inflated from a ViewStub with their own layout; the inflated view
        // is given no id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // no id is assigned to the inflated layout
            stub.setInflatedId(View.NO_ID);

            // inflate layout
            View inflated = stub.inflate();

            // hide the stub if nothing was inflated
            if (inflated == null) {
                // Hiding the stub only matters if inflation produced no view.
                stub.setVisibility(View.GONE);
            }
        }

        // The click listeners are attached only to buttons the layout actually has; all of them
        // route to onClick.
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

        ImageButton control = (ImageButton) findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }

        control = (ImageButton) findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }

        control = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }

        control = (ImageButton) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when adapter contents change, which
        // happens on every playback state broadcast.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is read once and kept for the life of this instance.
        if (themeColorIndex == -1) {
            themeColorIndex = ResourceHelper.getThemeId(this);
        }

        // set when track info is shown or being fetched, so the playlist loads without a max age
        boolean waitForTrackInfo;

        // restore from saved state, if any
        if (savedInstanceState != null) {
            // Showing or fetching track info at save time makes waitForTrackInfo true, which later
            // loads the playlist with no age limit.
            waitForTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = waitForTrackInfo;
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                waitForTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title text straight away so the controls do not flash "no track"
                // before the service connects.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            waitForTrackInfo = false;
        }

        final Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreating the activity, for instance on
        // rotation, does not restart the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // use a playlist manager service to load or populate playlist in background thread
        if (!Audio93856_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable playlist is loaded from its saved file;
            // anything else is built directly from the four track arrays with the current modes
            // and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93856_track_types,
                R.array.Audio93856_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // The age limit applies normally; with track info showing or pending, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !waitForTrackInfo ? 86400000L : 0L);
            } else {
                // create new playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The directly built playlist uses the same path and expansion settings as
                // expandPlaylist, so both ways of building it produce comparable playlists.
                expander.path = "Audio93856/playlist_10";
                Playlist.PlaylistExpander tracks = expander.fromResources(
                        this, R.array.Audio93856_track_files, R.array.Audio93856_track_titles,
                        R.array.Audio93856_track_descriptions, R.array.Audio93856_track_types);
                tracks.expandMode = ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                this.playlist = tracks.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so the playlist will arrive by broadcast; on a fresh
            // start the flags are computed again, and the spinner is shown if an expansion is
            // running.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio93856_track_types, R.array.Audio93856_track_files);
            }
            if (Audio93856_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is requested here as well as in loadAds.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the accent from the toolbar theme rather than using a given colour.
        applyThemeColors(-1);
    }

    /**
     * Posted after an asset could not be opened; it removes the lookup dialog on the main thread.
     * The item is kept with it but not used in run.
     */
    private class InfoErrorRunnable implements Runnable {
        private Audio93856 activity;
        private AudioItem item;

        InfoErrorRunnable(Audio93856 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @SuppressWarnings("deprecation")
        @Override public void run() {
            activity.removeDialog(BAD7_LOOKUP_DIALOG);
        }
    }

    /**
     * Posted when the lookup dialog is prepared with no pending item, to remove that dialog.
     */
    private class NoItemRunnable implements Runnable {
        private Audio93856 activity;

        NoItemRunnable(Audio93856 activity) {
            this.activity = activity;
        }

        @SuppressWarnings("deprecation")
        @Override public void run() {
            activity.removeDialog(BAD7_LOOKUP_DIALOG);
        }
    }

    /**
     * Handles player service broadcasts but drops every one while the service holds a different
     * playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Listen for play/pause changes and other broadcasts
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first check uses the action only after the playlist check below.
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.welronor.com.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.welronor.com.extra.STATE");
                intent.getIntExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; a missing or unknown name makes valueOf
                // throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (playerService != null) {
                            // Preparing shows the pause button already, resets the blink, seek bar
                            // and time, and takes the title from the service.
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Paused:
                    {
                        // Paused shows the play button and starts blinking the time text until
                        // playback resumes or stops.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar is looked up again because onStop clears the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        // don't overwrite the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        // Playing refreshes all controls, which also restarts the one-second
                        // progress updates.
                        refreshPlaybackControls();

                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }

                    default:
                    break;
                }

                // Every state change redraws the list so rows can reflect the new state of the
                // current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while the seek bar is released, for example between
                // onStop and the next refresh.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes "no track"; non-empty text is blanked while the service is
                // stopped and the title is not "no track", matching what the Stopped case sets.
                String message = intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (playerService != null &&
                            playerService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            }
            else if ("com.welronor.com.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.welronor.com.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Declares no handling: onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Distinguishes the success and error actions but takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Listen for set-ringtone broadcasts
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.welronor.com.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. Load and expansion both install the manager's
     * playlist, keep the current modes, sync it into the service and refresh the list and
     * indicators; a failed load starts an expansion instead, a save needs nothing, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A loaded playlist is also saved back and the controls are refreshed, and the time
            // text starts blinking if this playlist is paused in the service.
            if ("com.welronor.com.Audio93856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the old playlist; a service with no playlist counts as a match.
                boolean sameTrackIsPlaying = playerService != null
                    && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));

                // persist state of current loaded playlist
                RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the swap because their fallback can consult the playlist
                // field; the new playlist then inherits them.
                ShuffleMode shuffleMode = getShuffleMode();

                // set playlist in view
                Playlist loaded = Audio93856_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    // restore shuffle and repeat mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lets the service keep its current track when it already plays an equivalent
                    // playlist.
                    syncServicePlaylist(playlist);

                    refreshList();
                    refreshPlaybackControlsAndModes();
                    savePlaylist();

                    if (sameTrackIsPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }

                    refreshPlaybackControls();
                    if (playerService != null && isCurrentPlaylistPlaying()) {
                        if (playerService.getState() == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.welronor.com.Audio93856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // start new expand service
                expandPlaylist();
            } else if ("com.welronor.com.Audio93856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded playlist, without saving, because the expand
                // request already asks the manager to save; the spinner stops even when no
                // playlist was delivered.
                boolean sameTrackIsPlaying = playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));

                // persist state of current loaded playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // set playlist in view
                Playlist loaded = Audio93856_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    // restore shuffle and repeat mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    refreshPlaybackControlsAndModes();

                    if (sameTrackIsPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.welronor.com.Audio93856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.welronor.com.Audio93856.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; only ERROR_EXPANDING has an effect, stopping
                // the spinner, and an unknown name makes valueOf throw.
                String status = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus currentStatus = PlaylistStatus.valueOf(status);
                    switch (currentStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the given playlist to the player service, keeping the current track when the service plays the same list
    private void syncServicePlaylist(Playlist target) {
        // When the service holds a different playlist object that is not equivalent to target,
        // nothing is handed over. For an equivalent list, the service's index is kept if it still
        // points at the service's current item; otherwise that item is looked up in target by
        // item, then by uri, and set as target's current index when valid. Target also takes the
        // service's player state before being handed over with startPosition 0.
        if (playerService != null && target != null) {
            Playlist playing = playerService.getPlaylist();
            if (playing != null) {
                Playlist.prepare();
                // The comparison is with the playlist field rather than target; all callers here
                // pass the field itself.
                if (!playing.equals(playlist)) {
                    if (!playing.isSameAs(target)) {
                        return;
                    }
                    int playIndex = playing.getCurrentIndex();
                    if (playIndex == -1 || !AudioItem.areSame(playing.getItem(playIndex), playerService.getCurrentItem())) {
                        AudioItem track = playerService.getCurrentItem();
                        if (track != null) {
                            playIndex = target.indexOf(track);
                            if (playIndex == -1) {
                                playIndex = target.indexOfUri(track.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    if (target.isValidIndex(playIndex)) {
                        target.setCurrentIndex(playIndex);
                    }
                }
                target.playerState = playerService.getState();
            }
            playerService.setPlaylist(target);
            playerService.startPosition = 0;
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with what the player is doing; it returns whether anything changed, and
     * onPostExecute redraws the list only then. Both loops stop early once the task is cancelled,
     * which onStop does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio93856 activity;

        @Override protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // download save-cached tracks
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                // With the player service connected, queued items are re-queued when auto download
                // is on, stale playing or streaming states become STOPPED, and the current item
                // gets PLAYING, STREAMING or PAUSED from the player.
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                String uri;
                CacheItem item;
                if (activity.playerService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so no row here matches it.
                    AudioItem playing = isCurrentPlaylist ?
                            activity.playerService.getCurrentItem() :
                            AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0, n = size; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                        uri = audioItem.uri;
                        boolean isPlaying = audioItem.isSameAs(playing);
                        if (activity.cacheService.hasItem(uri)) {
                            item = activity.cacheService.getCacheItem(uri);
                            // A record flagged as cached whose file is missing, or cannot be
                            // checked because caching is off, loses the flag.
                            if (item.cached) {
                                boolean bad7CacheFileExists = false;
                                if (cacheEnabled && activity.cacheService != null) {
                                    if (item.fileName != null && item.fileName.length() > 0) {
                                        final String fullPath = activity.cacheService.getItemPath(item.fileName);
                                        if (new File(fullPath).exists()) {
                                            bad7CacheFileExists = true;
                                        }
                                    }
                                }
                                if (!bad7CacheFileExists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                // A download that finished without the cached flag gets the flag
                                // if its file exists and is reset to NONE otherwise; either way
                                // counts as a change.
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check the file cache first
                                    boolean bad7CacheFileExists = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            final String fullPath = activity.cacheService.getItemPath(item.fileName);
                                            if (new File(fullPath).exists()) {
                                                bad7CacheFileExists = true;
                                            }
                                        }
                                    }
                                    if (bad7CacheFileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState cacheState = item.state;
                            if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // A row still marked as playing or streaming is stopped unless it
                                // is the current item of the playlist the service holds.
                                if (!isCurrentPlaylist || !isPlaying) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Runs whether or not the cache has a record for the current item, so its
                        // row always shows the player's live state.
                        if (isCurrentPlaylist && isPlaying) {
                            if (activity.playerService.isPlaying()) {
                                activity.cacheService.setItemStatus(uri, activity.playerService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.playerService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                        }
                    }
                } else {
                    // Without a player service only the cached-file checks run; queued and playing
                    // states are left untouched.
                    final int size = activity.playlist.size();
                    for (int i = 0, n = size; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                        uri = audioItem.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            item = activity.cacheService.getCacheItem(uri);
                            if (item.cached) {
                                boolean bad7CacheFileExists = false;
                                if (cacheEnabled && activity.cacheService != null) {
                                    if (item.fileName != null && item.fileName.length() > 0) {
                                        final String fullPath = activity.cacheService.getItemPath(item.fileName);
                                        if (new File(fullPath).exists()) {
                                            bad7CacheFileExists = true;
                                        }
                                    }
                                }
                                if (!bad7CacheFileExists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check the file cache first
                                    boolean bad7CacheFileExists = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            final String fullPath = activity.cacheService.getItemPath(item.fileName);
                                            if (new File(fullPath).exists()) {
                                                bad7CacheFileExists = true;
                                            }
                                        }
                                    }
                                    if (bad7CacheFileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    final AudioCacheService cacheService = activity.cacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed =(Boolean)object;
            // The result is unboxed and applied only when the task was not cancelled and something
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected final void onCancelled() {
        }
    }

    /**
     * Receives the player service and reconciles playlists with it: an empty service gets this
     * playlist, an equivalent service playlist replaces this one so both share index and state,
     * and any pending auto-play then starts. Controls and mode indicators are refreshed at the
     * end.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get service
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // Set only after the service reference is stored, so anything checking serviceBound
            // also finds playerService set.
            serviceBound = true;

            // refresh the playback controls
            refreshPlaybackControls();

            // resume blinking the time while paused
            if (playerService != null && isCurrentPlaylistPlaying()) {
                // A playlist that was paused before this activity connected resumes the time-text
                // blink.
                if (playerService.getState() == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // reload from new player
            if (playlist != null && playerService != null) {
                Playlist target = playerService.getPlaylist();
                if (target == null || target.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoStart(false);
                }
                else if (playlist.isSameAs(target)) {
                    // Adopting the service's instance keeps the current index and state in this
                    // activity consistent with what the service plays.
                    playlist = target;
                    playerService.startPosition = 0;
                    playerService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(target);
                    }
                }
                // An explicit track takes priority over the generic auto-play; both flags are
                // cleared afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            refreshPlaybackControlsAndModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; playerService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private void refreshPlaybackControlsAndModes() {
        // Re-reads both modes through their getters, so the indicators reflect the stored
        // preference first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Receives the cache service and points it at its shared cache data file, merging this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get service
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // set cache files
            cacheService.setCurrentFile("audio_cache.dat");
            // The activity-specific cache file is merged into the shared one and deleted.
            cacheService.mergeAndDeleteCache("Audio93856_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the stored playlist load reference when the cache service goes away;
            // cacheBound and cacheService are left unchanged.
            pendingPlaylistLoad = null;
        }
    };
}
