/*
 * Screen that lists a playlist of audio tracks above a bar of player controls. It binds to
 * AudioService for playback and to AudioCacheService for cached downloads, and it gets playlists
 * from Audio596255_PlaylistManager through service intents and local broadcasts. onCreate builds
 * the playlist or asks the manager for it, and onStart binds both services and registers the
 * receivers. The receivers and the service connection then keep the `playlist` field, the
 * service's playlist and the controls in step, and onStop undoes the bindings and registrations.
 * Set-as-ringtone actions pass through a chain of permission callbacks that share
 * pendingRequestKind and pendingRequestItemId, and track info uses progress dialog 3 followed by
 * result dialog 2.
 */
package com.welronor.com;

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
 * Serves as the click listener for every control button, and as both the class-name provider and
 * the row-click listener for PlaylistAdapter, so rows and buttons all route back into this
 * activity.
 */
public class Audio596255 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ClassNamesProvider,
        PlaylistAdapter.ItemClickListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances; shouldShowAds asks it whether ads are allowed for the key "none".
     */
    private static AndromoActivity.AccessPolicy helper = new AndromoActivity.AccessPolicy();
    /**
     * -1 means not yet resolved; onCreate fills it from ResourceHelper.getThemeId, and it is later
     * passed to ResourceHelper.getAppName for the fallback share text.
     */
    int themeId = -1;
    /**
     * Changed only when applyThemeColors receives a background other than -1; in that case it is
     * also applied to the music_controls layout.
     */
    private int musicControlsColor;
    /**
     * Ringtone kind awaiting permission: 1 ringtone, 2 notification sound, 3 alarm, -1 none. The
     * same number is used as the permission request code, so onRequestPermissionsResult can tell
     * which kind was meant.
     */
    private int pendingRequestKind = -1;
    /**
     * Playlist index of the row whose sound is waiting for permission, or -1. It survives the
     * dialog, the settings screen and the permission callbacks, and each of those paths resets it
     * to -1 when it finishes or is refused.
     */
    private int pendingRequestItemId = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Playlist this screen shows. It can be replaced by the manager's broadcasts, by onCreate's
     * direct build, or by the service's own instance in onServiceConnected. After that swap the
     * activity and the service share one object.
     */
    private Playlist playlist;
    /**
     * A single Toast is created lazily and reused by showToast, which changes its text each time
     * instead of making a new toast.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared against the
     * no_track string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Initial tint, replaced by applyThemeColors. It is the main color for the buttons, the time
     * labels and any indicator that is switched on.
     */
    private int shuffleColor = -536870913;
    /**
     * Tint for indicators that are switched off. applyThemeColors sets it to the toolbar theme's
     * secondary text color, or to shuffleColor when there is no toolbar theme.
     */
    private int repeatColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService returns, so onStart and playTrack do not issue a second bind while
     * the first one is still connecting. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy.
     * onServiceDisconnected leaves it untouched, so code that needs it checks for null rather than
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Inflated in onCreateDialog(2) and filled in by onPrepareDialog; it is null until the info
     * dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description. It is captured in onSaveInstanceState and
     * reapplied after the text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the text of the info dialog. They are saved and restored through
     * the instance state, so the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the fetch
     * finishes, fails or is cancelled. It is parcelled as "GettingTrackInfo", and a restored value
     * makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task currently running for the info dialog. Cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * differsFromLastHtml compares a stream URI with this value. A live stream whose URI equals it
     * skips the network fetch and shows the info dialog with empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the manager. It decides whether onStop saves
     * the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 once both the playlist and the
     * service are present, and then clears it.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop, so a null field means that receiver is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and released in onStop.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Holds what bindService returned, so onStop unbinds only a binding that was actually
     * requested.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Decide which entries onCreateItemContextMenu adds; onContextItemSelected checks the same
     * flags again before acting.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true,
            shareMenuEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is shown in the
     * action bar.
     */
    private boolean shareActionEnabled = false;
    /**
     * The visibility the next blink tick applies to the current-time label, inverted after each
     * tick.
     */
    private boolean trackViewToggle = false;
    /**
     * Created on the thread that builds the activity, so the Runnables posted from the dialog and
     * info code run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start once the playlist and the service are both ready, or -1. It is read from the
     * launch intent only on a fresh start, and refreshList or onServiceConnected resets it after
     * use.
     */
    private int autoPlayTrack = -1;
    /**
     * Refresh action item, or null when the menu is not built yet or the item was removed because
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    private InfoLoader lastMetadataTask;
    /**
     * refreshSpinning records a spinner requested before the menu item existed;
     * onCreateOptionsMenu starts it later. needRefreshAction decides whether the refresh item
     * stays in the menu at all. Both are saved in instance state.
     */
    private boolean refreshSpinning, needRefreshAction;
    /**
     * True while the info dialog (id 2) is showing. Its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio596255_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the shared access policy allows the key "none".
        return helper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int colorAccent) {
        // A background of -1 leaves the controls' background unchanged; only the accent handling
        // below runs.
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }

        // Passes the accent to the private overload, which resolves a -1 accent from the toolbar
        // theme and tints every control.
        this.applyThemeColors(colorAccent);
    }

    /**
     * If the menu item exists, its view is replaced with the refresh_progress layout now.
     * Otherwise refreshSpinning is set to true, and onCreateOptionsMenu starts the spinner once
     * the item has been inflated.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Also clears refreshSpinning, so a menu rebuilt later does not bring back a spinner that was
     * stopped before the item existed.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.refreshSpinning = false;
    }

    /**
     * Looks up the seek bar again on each call, because onStop sets the field to null. When no
     * service is bound or the service plays another list, the controls are reset to their idle
     * state. Otherwise they are filled from the service's duration, position, title and play
     * state.
     */
    private void refreshPlayerControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Another playlist playing counts as idle here, so this screen never shows that list's
            // progress or title.
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.showCurrentTime();
                // Rows are redrawn so that none of them keeps showing a state from the previous
                // playback.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                // Duration and position are read only after the service reports that it is
                // prepared; until then the bar stays at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status exists,
                    // or the status is the no_track placeholder. playTrack sets trackTitleView to
                    // null, which forces the new track's title through here.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int nSeekPosition = this.audioService.getCurrentPosition();
                    // -1 means the service has no position; it is shown as 0 and "0:00". For
                    // example, 65000 ms is formatted by TimeFormatter for the label and used as
                    // the bar progress.
                    if (nSeekPosition != -1) {
                        this.seekBar.setProgress(nSeekPosition);
                        this.setCurrentTime(TimeFormatter.format(nSeekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int nDuration = this.audioService.getDuration();
                    this.setTotalTime(nDuration != -1 ? TimeFormatter.format(nDuration) : "0:00");

                    // Starts the one-second progress loop only while the track is playing;
                    // progressRunnable then reposts itself for as long as playback continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. A drag seeks the service only when
                // this playlist is playing, but the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio596255.this.audioService != null) {
                            if (Audio596255.this.isPlayingThisPlaylist()) {
                                Audio596255.this.audioService.seekTo(progress);
                            }

                            Audio596255.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    @SuppressWarnings("unused")
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welronor.com.Audio596255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced, because it compares the service's list
                // with the old playlist. The service is updated only if it has no playlist or is
                // already playing this one.
                boolean updateService = Audio596255.this.audioService != null
                        && (Audio596255.this.audioService.getPlaylist() == null
                        || Audio596255.this.audioService.getPlaylist().isSameAs(Audio596255.this.playlist));
                // Modes are resolved before the assignment and then written onto the new playlist,
                // so saved preferences override any modes stored with the loaded list. With
                // nothing saved, they come out as OFF and SEQUENTIAL.
                Playlist.RepeatMode newRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode newShuffleMode = resolveShuffleMode();
                // The manager holds the result in static state; when it is null the broadcast is
                // ignored.
                Playlist newPlaylist = Audio596255_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio596255.this.playlist = newPlaylist;
                    Audio596255.this.playlist.repeatMode = newRepeatMode;
                    Audio596255.this.playlist.shuffleMode = newShuffleMode;
                    Audio596255.this.mergePlaylist(Audio596255.this.playlist);
                    Audio596255.this.refreshList();
                    Audio596255.this.updateShuffleIcon(resolveShuffleMode());
                    Audio596255.this.updateRepeatIcon(resolveRepeatMode());
                    // Writes the playlist back through the manager, which now carries the
                    // reapplied modes and the index adopted from the service.
                    Audio596255.this.savePlaylist();
                    if (updateService) {
                        Audio596255.this.audioService.setPlaylist(Audio596255.this.playlist);
                        Audio596255.this.audioService.startPosition = 0;
                    }

                    Audio596255.this.refreshPlayerControls();
                    // refreshPlayerControls does not blink, so a list that arrives while this
                    // playlist is paused restarts the blinking here.
                    if (Audio596255.this.audioService != null && Audio596255.this.isPlayingThisPlaylist() && Audio596255.this.audioService
                            .getState() == AudioService.PlayerState.Paused &&
                            Audio596255.this.blinkHelper != null) {
                        Audio596255.this.blinkHelper.start();
                    }
                }
            } else if ("com.welronor.com.Audio596255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so one is built from the resource arrays.
                expandPlaylist();
            } else if ("com.welronor.com.Audio596255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio596255.this.audioService != null
                        && (Audio596255.this.audioService.getPlaylist() == null
                        || Audio596255.this.audioService.getPlaylist().isSameAs(Audio596255.this.playlist));
                Playlist.RepeatMode newRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode newShuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio596255_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio596255.this.playlist = newPlaylist;
                    Audio596255.this.playlist.repeatMode = newRepeatMode;
                    Audio596255.this.playlist.shuffleMode = newShuffleMode;
                    Audio596255.this.mergePlaylist(Audio596255.this.playlist);
                    Audio596255.this.refreshList();
                    Audio596255.this.updateShuffleIcon(resolveShuffleMode());
                    Audio596255.this.updateRepeatIcon(resolveRepeatMode());
                    if (updateService) {
                        Audio596255.this.audioService.setPlaylist(Audio596255.this.playlist);
                        Audio596255.this.audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.welronor.com.Audio596255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welronor.com.Audio596255.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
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

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to load the playlist from the JSON file. The argument travels as the
     * max-age extra: onCreate and onRestart pass 24 × 60 × 60 × 1000 = 86,400,000 ms, and onCreate
     * passes 0 when track info is showing or pending.
     */
    private void loadPlaylist(long onlyNewerThanMilliseconds) {
        Intent service = new Intent("com.welronor.com.Audio596255.PlaylistManager.action.LOAD", null, this,
                Audio596255_PlaylistManager.class);
        service.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio596255_playlist.json");
        service.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS",
                onlyNewerThanMilliseconds);
        this.startService(service);
    }

    /**
     * Moves the playlist cursor, then looks up the item through the adapter, not the playlist. If
     * the adapter has no item at that index, nothing else happens. Otherwise the playlist is
     * handed to the service and a play intent carrying the index is started. The service is bound
     * if needed, or the controls are refreshed if it is already bound.
     */
    private void playTrack(int nTrackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(nTrackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(nTrackIndex);
        }

        if (trackItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoStart(false);
                Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                service.putExtra("com.welronor.com.extra.TRACK_INDEX", nTrackIndex);
                this.startService(service);
                // Setting the cached view to null lets refreshPlayerControls take the new track's
                // title from the service instead of keeping the old one.
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    // The same play intent is reused for binding; onServiceConnected then
                    // completes the refresh.
                    this.serviceBinding = true;
                    this.bindService(service, this.playerConnection, BIND_AUTO_CREATE);
                } else {
                    this.refreshPlayerControls();
                }
            }

        }
    }

    @SuppressWarnings("unused")
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.welronor.com.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    @SuppressWarnings("unused")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Every action is ignored unless this
     * activity's playlist is the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio596255.this.isPlayingThisPlaylist()) {
                if ("com.welronor.com.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.welronor.com.extra.STATE");
                    intent.getIntExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlayerState constant for valueOf
                    // to succeed.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    switch(playerState) {
                        // A full refresh also restarts the one-second progress loop;
                        // showCurrentTime stops any blinking left over from a pause.
                        case Playing:
                            Audio596255.this.refreshPlayerControls();
                            Audio596255.this.updatePlayPauseButtons(true);
                            Audio596255.this.showCurrentTime();
                            break;
                        // The pause button is shown right away while the track prepares, and the
                        // position is reset to the start.
                        case Preparing:
                            if (Audio596255.this.audioService != null) {
                                Audio596255.this.setTrackTitle(Audio596255.this.audioService.getNowPlayingText());
                            }

                            Audio596255.this.updatePlayPauseButtons(true);
                            Audio596255.this.showCurrentTime();
                            if (Audio596255.this.seekBar != null) {
                                Audio596255.this.seekBar.setProgress(0);
                            }

                            Audio596255.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // onStop sets the field to null, so the view is looked up again before
                            // it is reset.
                            if (Audio596255.this.seekBar == null) {
                                Audio596255.this.seekBar = (SeekBar) Audio596255.this.findViewById(R.id.seekbar);
                            }

                            if (Audio596255.this.seekBar != null) {
                                Audio596255.this.seekBar.setProgress(0);
                            }

                            Audio596255.this.setCurrentTime("0:00");
                            Audio596255.this.updatePlayPauseButtons(false);
                            Audio596255.this.showCurrentTime();
                            // The track title is cleared unless it is the no_track placeholder,
                            // which is kept.
                            if (Audio596255.this.statusText != null && !Audio596255.this.statusText.equals(Audio596255
                                    .this.getString(R.string.no_track))) {
                                Audio596255.this.setTrackTitle("");
                            }
                            break;
                        // Pausing starts the blinking of the current time; the next Playing or
                        // Stopped broadcast calls showCurrentTime to stop it.
                        case Paused:
                            Audio596255.this.updatePlayPauseButtons(false);
                            if (Audio596255.this.blinkHelper != null) {
                                Audio596255.this.blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change, so the list reflects the new
                    // player state.
                    RecyclerView.Adapter adapter = Audio596255.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio596255.this.seekBar != null) {
                        // A missing extra reads as 0, which moves the bar back to the start.
                        int seekBarPosition = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);
                        Audio596255.this.seekBar.setProgress(seekBarPosition);
                        Audio596255.this.setCurrentTime(TimeFormatter.format(seekBarPosition));
                    }
                } else if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. A non-empty text is blanked
                    // while the service is stopped, unless the status already shows the
                    // placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio596255.this.getString(R.string.no_track);
                    } else if (Audio596255.this.audioService != null && Audio596255.this.audioService.getState() ==
                            AudioService.PlayerState.Stopped && Audio596255.this.statusText != null && !Audio596255
                            .this.statusText.equals(Audio596255.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    Audio596255.this.setTrackTitle(nowPlayingText);
                } else if (!"com.welronor.com.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.welronor.com.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio596255.this.setTrackTitle(errorMessage);
                        }
                    }
                }

            }
        }
    }

    /**
     * Runs in the background to bring the cache records in line with the playlist. It clears
     * cached flags whose files are gone, promotes downloaded items whose files exist, queues
     * auto-downloads, and marks the current item's playback state. It returns whether any record
     * changed, and onPostExecute then redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute(), because doInBackground dereferences it at once.
         */
        Audio596255 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheToFiles = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the player bound, playback states are tracked as well; without it, only the
                // file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another list is playing, this placeholder stands in for the current
                        // item. Every PLAYING or STREAMING record is then stopped, because
                        // playingThisPlaylist is false.
                        currentItem = AudioItem.empty();
                    }

                    int nTrackCount = activity.playlist.size();

                    // The loop also checks for cancellation, so onStop's cancel ends the scan
                    // between items.
                    for (int index = 0; index < nTrackCount && !this.isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached record must still have its file. With file caching off,
                                // hasFile is false and the flag is cleared; the same happens for
                                // an empty file name or a missing file.
                                if (cacheItem.cached) {
                                    boolean hasFile = cacheToFiles && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheToFiles && activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Automatic download applies only to QUEUED items that are
                                // downloadable and are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState
                                        .STREAMING) {
                                    // A record left as PLAYING or STREAMING for anything other
                                    // than the current item of this playlist is reset to STOPPED.
                                    if (!playingThisPlaylist || !itemIsCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED to match the
                            // service. If the service is neither playing nor paused, continue
                            // skips the update, leaving that record unchanged.
                            if (playingThisPlaylist && itemIsCurrent) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int nTrackCount = activity.playlist.size();

                    for (int index = 0; index < nTrackCount && !this.isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean hasFile = cacheToFiles && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheToFiles && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean. A cancelled task, or a pass that changed nothing,
            // leaves the list as it is.
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; for example, TYPE_ALARM gives
     * the alarm_sound string. Any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelResId;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return this.getString(labelResId);
    }

    /**
     * Lower-cases the activity type, so the result is "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a playlist expansion. The manager's static current playlist is replaced with one
     * built from the expander settings, and the four track arrays are sent as resource IDs with a
     * request to save the result. The spinner starts here, and the EXPANDED broadcast or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.welronor.com.Audio596255.PlaylistManager.action.EXPAND", null, this
                .getApplicationContext(), Audio596255_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio596255/playlist_18";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.resolveShuffleMode();
        expander.repeatMode = this.resolveRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // Unlike the non-expandable path in onCreate, fromResources is not called here; the arrays
        // reach the manager through the extras below instead.
        Audio596255_PlaylistManager.setCurrentPlaylist(expander.build());
        service.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", R.array
                .Audio596255_track_files);
        service.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Audio596255_track_titles);
        service.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Audio596255_track_descriptions);
        service.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Audio596255_track_types);
        service.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio596255_playlist.json");
        service.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(service);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls back
     * to the saved row. Once both the playlist and the service exist, it handles a pending
     * auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout
                    .audio_list_row_audio596255));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            boolean playlistIsPlaying;
            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on a different playlist. For example, with autoPlayTrack 3 and the service
            // paused on this list, nothing plays, but autoPlayTrack is still reset to -1.
            if (this.autoPlayTrack >= 0) {
                playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsPlaying) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if (this.shouldAutoPlay) {
                playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsPlaying) {
                    this.playTrack(0);
                }
            } else {
                // With nothing pending it returns early, so shouldAutoPlay is left untouched.
                return;
            }

            this.shouldAutoPlay = false;
        }

    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        getAnalyticsEvent();
        this.getString(R.string.Audio596255_activity_title);
    }

    /**
     * Modes are stored in a named preferences file under REPEAT_MODE and PLAYLIST_MODE. The list
     * position uses getPreferences, which is a separate, activity-specific file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.welronor.com.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode returns null only when getPrefs is null, because a missing key defaults
     * to OFF. In practice the saved value wins, and the playlist and service fallbacks apply only
     * when no preferences object exists.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rule as resolveRepeatMode: a missing key reads as SEQUENTIAL, so the playlist or
     * service mode is used only when getPrefs returns null.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // The stored string must name a RepeatMode constant; valueOf throws
            // IllegalArgumentException for anything else.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Stored under PLAYLIST_MODE; the name must match a ShuffleMode constant or valueOf
            // throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 if none was saved. Without a
     * layout manager, nothing happens.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int nIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(nIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's player state and current index. commit() writes the values before the method
     * returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick applies trackViewToggle and then inverts it, so starting from false the label
        // goes invisible, then visible, and so on. showCurrentTime stops the timer and leaves the
        // label visible.
        @Override
        public final void run() {
            if (Audio596255.this.currentTimeView != null) {
                Audio596255.this.currentTimeView.setVisibility(Audio596255.this.trackViewToggle ? View.VISIBLE :
                        View.INVISIBLE);
                Audio596255.this.trackViewToggle = !Audio596255.this.trackViewToggle;
            }

        }
    });

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when requestSettingsPermission opens the write-settings
        // screen. If settings are now writable and a request is pending, the flow moves on to the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestKind != -1 && this.pendingRequestItemId != -1) {
                    this.requestStoragePermissionThenSet(this.pendingRequestKind, this.pendingRequestItemId);
                }
            } else {
                this.pendingRequestKind = -1;
                this.pendingRequestItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Play, pause and stop send actions to the service,
        // while previous and next either drive the service or only move the local cursor. The
        // shuffle and repeat indicators change modes.
        if (view != null) {
            int idResId = view.getId();
            if (idResId == R.id.play) {
                // Hands this playlist to the service and starts playing at its current index, or
                // at index 0 when there is no playlist. Nothing happens before the service is
                // bound.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    service.putExtra("com.welronor.com.extra.TRACK_INDEX", this.playlist != null ? this.playlist
                            .getCurrentIndex() : 0);
                    service.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                    this.startService(service);
                    getAnalyticsEvent();
                    this.getString(R.string.Audio596255_activity_title);
                }
            } else if (idResId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (idResId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                RecyclerView.Adapter adapter;
                if (idResId == R.id.prev) {
                    // While this list is playing, the service rewinds. Otherwise only the playlist
                    // cursor moves back and the rows are redrawn; without a playlist, a toast
                    // appears instead.
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (idResId == R.id.next) {
                    // The next button mirrors previous: the service skips while this list is
                    // playing, and otherwise the cursor advances with reason MANUAL.
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String shuffleMode;
                    if (idResId == R.id.indicator_shuffle) {
                        // Toggles between SEQUENTIAL and SHUFFLE, starting from the resolved mode,
                        // which is normally the saved one. The toast names the new state.
                        if (this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            shuffleMode = this.getString(R.string.audio_shuffle_is_on);
                            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleMode);
                        } else {
                            shuffleMode = this.getString(R.string.audio_shuffle_is_off);
                            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleMode);
                        }
                    } else if (idResId == R.id.indicator_repeat) {
                        // Cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, with a
                        // toast describing each new mode.
                        Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
                        switch(repeatMode) {
                            case OFF:
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Applies the mode to this playlist and reshuffles it when switching on. The service's
     * playlist gets the same mode; it is shuffled separately only when it does not equal this
     * playlist, so one shared list is not shuffled twice. Then the icon is updated, the mode is
     * saved and any message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.equals(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The single Toast is created on first use and then
        // only has its text changed.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // Adds entries only for a valid index. The group id encodes the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), and the item id carries the playlist index
        // that onContextItemSelected reads back.
        if (this.playlist != null && this.playlist.isValidIndex(itemId)) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled) {
                // The ringtone entry is added only on devices with telephony; isPhoneDevice also
                // returns true when no TelephonyManager is available.
                if (this.isPhoneDevice()) {
                    menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist index set by onCreateItemContextMenu, and the group id picks
        // the action. An id of -1, or a group not handled here, goes to the superclass. Groups 11
        // to 19 are handled here too, although onCreateItemContextMenu does not add them.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            AudioItem item;
            switch(groupId) {
                case 1:
                    // set as ringtone
                    if (this.ringtoneMenuEnabled) {
                        // When settings are writable, the flow goes straight to the storage check.
                        // Otherwise it first sends the user to the write-settings screen,
                        // remembering kind 1 and the index.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(1, itemId);
                        } else {
                            this.requestSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    // set as notification sound
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(2, itemId);
                        } else {
                            this.requestSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    // set as alarm
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(3, itemId);
                        } else {
                            this.requestSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    // share track
                    if (!this.shareMenuEnabled) {
                        break;
                    } else {
                        // Shares the text from buildListeningText, or listening_to with the app
                        // name when that text is empty. An unreadable item or a missing playlist
                        // shows a toast and nothing is shared.
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String part1 = this.buildListeningText(item);
                                String message = part1.length() == 0
                                        ? this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeId)) : part1;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                        break;
                    }
                case 6:
                    // track info
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to choose and start the metadata fetch.
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // download to cache and play when done
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                // Separate IdGenerator values are used as request codes, so the
                                // play and load PendingIntents do not match each other or earlier
                                // ones. PendingIntent matching ignores extras.
                                int notifyId = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.welronor.com.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.welronor.com.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio596255_PlaylistManager.getPrefsName());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.welronor.com.extra.TITLE", title);
                                }
                                // The load intent travels inside the play intent as a
                                // PendingIntent, so whoever fires the play action can also reload
                                // this playlist file.
                                Intent loadIntent = Audio596255_PlaylistManager.createLoadIntent(this,
                                        "Audio596255_playlist.json");
                                playIntent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, notifyId, playIntent, 0);
                                // If no PendingIntent could be made, a toast reports it and no
                                // download is started.
                                if (playPendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
                                            .LENGTH_LONG).show();
                                    return true;
                                }

                                // A bound cache service downloads directly. Otherwise the service
                                // is started with a DOWNLOAD intent carrying the same autoplay
                                // PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri, false,
                                            true, playPendingIntent);
                                } else {
                                    Intent service = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.welronor.com.extra.FROM_URI", item.uri);
                                    service.putExtra("com.welronor.com.extra.AUTOPLAY", true);
                                    service.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(service);
                                }

                                getAnalyticsEvent();
                                this.getString(R.string.Audio596255_activity_title);
                            }
                        }
                        // Returns true even when the item is missing, not downloadable, or a live
                        // stream; in those cases nothing is done.
                        return true;
                    }
                    break;


                case 12:
                    // download to device
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                // A bound cache queues the download; otherwise a DOWNLOAD intent
                                // with autoplay off starts the cache service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(item.uri);
                                    break;
                                }

                                Intent downloadIntent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welronor.com.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                break;
                            }
                        }
                        return true;
                    }
                    break;

                case 13:
                    // cancel download
                    if (this.playlist != null && this.audioCacheService != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                            break;
                        }
                    }
                    break;

                case 14:
                case 15:
                    // play
                    this.playTrack(itemId);
                    getAnalyticsEvent();
                    this.getString(R.string.Audio596255_activity_title);
                    break;


                case 16:
                    // pause if playing
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService
                            .getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        break;
                    }
                    return true;

                case 17:
                    // stop if playing
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService
                            .getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        break;
                    }
                    return true;

                case 18:
                    // reset position to 0
                    if (this.audioService != null && this.playlist != null) {
                        boolean needRefresh = false;
                        // For the current playing track, the service seeks to 0 and the cache
                        // records size 0. For other rows only the cache record is updated, which
                        // needs the bound cache service. The rows are redrawn whenever anything
                        // changed.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                            }

                            needRefresh = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // delete cache
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // A bound cache deletes the item directly; otherwise a DELETE intent
                            // starts the cache service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item.uri);
                                break;
                            }

                            Intent deleteIntent = new Intent("com.welronor.com.AudioCache.action.DELETE", null, this
                                    .getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.welronor.com.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Applies the mode to the service and to this playlist, updates the indicator, saves the mode
     * under REPEAT_MODE, and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(state);
    }

    /**
     * Checks each precondition in turn and shows a toast for the first that fails: storage
     * mounted, playlist present, valid index, not a live stream, and a phone device when the type
     * is a ringtone. If all pass, SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int id, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(id)) {
                    item = this.playlist.getItem(id);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share appears directly in the action
        // bar with its own icon.
        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded. A spinner requested
        // before the item existed is started now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set handled are not passed on; the shuffle items leave it false, so the
        // superclass is called for them too.
        boolean handled = false;
        int i = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch(i) {
            case R.id.goto_current_track:
                // Only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so refreshList can return to the
                // same row once the new playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getString(R.string.Audio596255_activity_title);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat options take effect only when a playlist exists; otherwise the superclass
                // receives the item.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Builds the text from the service's now-playing title when the service is
                // prepared, adding the URI of a remote track. For example, "Song A" from a remote
                // URI gives the listening_to text followed by a space and that URI. Without a
                // prepared service, the playlist's current item is used, and an empty result falls
                // back to the app name.
                String infoText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string
                            .no_track))) {
                        infoText = this.getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem playingTrack = this.audioService.getCurrentItem();
                    if (playingTrack != null && playingTrack.isRemote()) {
                        if (infoText.length() > 0) {
                            infoText = infoText + " ";
                        }

                        infoText = infoText + playingTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    infoText = this.buildListeningText(this.playlist.getCurrentItem());
                }

                if (infoText.length() == 0) {
                    infoText = this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeId));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", infoText);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * SHUFFLE only tints the existing icon with the accent color. Any other mode restores the
     * shuffle icon and tints it with the dimmer repeatColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = this.shuffleColor;
                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * OFF shows the plain repeat icon in the dim color. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain one, both in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch(repeatMode) {
                case OFF:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeat.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeat.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        int defaultId;
        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                defaultId = this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id
                        .shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(defaultId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeat = this.resolveRepeatMode();
                defaultId = R.id.repeat_mode_off;
                switch(repeat) {
                    case OFF:
                        defaultId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        defaultId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        defaultId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(defaultId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The manager saves its static current playlist, so this playlist is placed there before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.welronor.com.Audio596255.PlaylistManager.action.SAVE", null, this,
                Audio596255_PlaylistManager.class);
        service.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio596255_playlist.json");
        Audio596255_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(service);
    }

    // Hands a freshly loaded playlist to the service, keeping its current track where possible.
    private void mergePlaylist(Playlist newPlaylist) {
        // When the service plays another copy of the same playlist, the new list takes over its
        // current track. The service's index is used if it still points at the service's current
        // item; otherwise the new list is searched by item, then by URI. For example, a track at
        // index 4 in the old copy and index 6 in the new one makes index 6 current. If the service
        // plays an unrelated list, nothing is changed.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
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

                // Copies the player state onto the new list so its rows can show it.
                newPlaylist.playerState = this.audioService.getState();
            }

            // A service with no playlist at all gets the new list directly, and its start
            // position is reset to zero.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * After binding, the activity takes the service from the binder, refreshes the controls, and
     * starts blinking if this list is paused. It then makes the two playlists agree and runs any
     * pending auto-play. The indicators are updated last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio596255.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio596255.this.serviceBound = true;
            Audio596255.this.refreshPlayerControls();

            Playlist servicePlaylist;
            if (Audio596255.this.audioService != null && Audio596255.this.isPlayingThisPlaylist() && Audio596255.this
                    .audioService.getState() == AudioService.PlayerState.Paused &&
                    Audio596255.this.blinkHelper != null) {
                Audio596255.this.blinkHelper.start();
            }

            if (Audio596255.this.playlist != null && Audio596255.this.audioService != null) {
                servicePlaylist = Audio596255.this.audioService.getPlaylist();
                // If the service already holds a non-empty copy of this playlist, the activity and
                // the adapter adopt the service's object, so later changes are shared. Otherwise
                // the service gets this playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio596255.this.playlist.isSameAs(servicePlaylist)) {
                        Audio596255.this.playlist = servicePlaylist;
                        Audio596255.this.audioService.startPosition = 0;
                        Audio596255.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio596255.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio596255.this.audioService.setPlaylist(Audio596255.this.playlist);
                    Audio596255.this.audioService.startPosition = 0;
                    Audio596255.this.audioService.setAutoStart(false);
                }

                // A track requested by the launch intent takes priority over auto-play from the
                // start; both flags are cleared once used.
                if (Audio596255.this.autoPlayTrack >= 0) {
                    Audio596255.this.playTrack(Audio596255.this.autoPlayTrack);
                    Audio596255.this.autoPlayTrack = -1;
                    Audio596255.this.shouldAutoPlay = false;
                } else if (Audio596255.this.shouldAutoPlay) {
                    Audio596255.this.playTrack(0);
                    Audio596255.this.shouldAutoPlay = false;
                }
            }

            Audio596255.this.updateShuffleIcon(Audio596255.this.resolveShuffleMode());
            Audio596255.this.updateRepeatIcon(Audio596255.this.resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio596255.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The current cache file is set before mergeAndDeleteCache runs on the
            // activity-specific cache file.
            Audio596255.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio596255.this.cacheBound = true;
            Audio596255.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio596255.this.audioCacheService.mergeAndDeleteCache("Audio596255_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio596255.this.lastMetadataTask = null;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestKind = -1;
        this.pendingRequestItemId = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio596255_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which makes the inflated root keep the id from the music_controls
            // layout.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) this.findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = ResourceHelper.getThemeId(this);
        }

        boolean hasGettingTrackInfo = false;
        // Restores the dialog, title and spinner state; "LastBad7Html" and the other keys match
        // those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasGettingTrackInfo = this.pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity does not start the
        // same track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.shouldAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded: stored lists up to
        // 86,400,000 ms (24 h) old, or with 0 while track info is showing or pending. A
        // non-expandable list is built straight from the arrays. While the manager is busy, its
        // broadcast delivers the playlist later, and the spinner starts if it is expanding.
        if (!Audio596255_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio596255_track_types, R.array
                    .Audio596255_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !hasGettingTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio596255/playlist_18";
                expander = expander.fromResources(this, R.array.Audio596255_track_files, R.array.Audio596255_track_titles, R.array.Audio596255_track_descriptions,
                        R.array.Audio596255_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.resolveShuffleMode();
                expander.repeatMode = this.resolveRepeatMode();
                expander.activityClassName = this.getClass().getName();
                Playlist playlist = expander.build();
                this.playlist = playlist;
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio596255_track_types, R.array
                        .Audio596255_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio596255_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager mgr = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells the private overload to take the accent from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent service;
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            service = new Intent("com.welronor.com.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
            this.bindService(service, this.playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound too: cancelling a download and resetting a track's position
        // need it.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welronor.com.broadcast.STATE_CHANGED");
            filter.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
            filter.addAction("com.welronor.com.broadcast.TRACK_CHANGED");
            filter.addAction("com.welronor.com.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.welronor.com.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.welronor.com.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.welronor.com.Audio596255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.welronor.com.Audio596255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.welronor.com.Audio596255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.welronor.com.Audio596255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.welronor.com.Audio596255.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.refreshPlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio596255_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }

        // A bind still in progress counts as well, because serviceBinding is set before
        // onServiceConnected runs.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // These views are looked up again on next use, because refreshPlayerControls and the
        // receiver check for null.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio596255_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        this.blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Each second the service position is copied to the bar and the label, and the Runnable
     * reposts itself while the service plays. The loop ends once playback stops or the service or
     * bar becomes null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio596255.this.audioService != null) {
                if (Audio596255.this.seekBar != null) {
                    int nSeekPosition = Audio596255.this.audioService.getCurrentPosition();
                    if (nSeekPosition != -1) {
                        Audio596255.this.seekBar.setProgress(nSeekPosition);
                        Audio596255.this.setCurrentTime(TimeFormatter.format(nSeekPosition));
                    } else {
                        Audio596255.this.seekBar.setProgress(nSeekPosition);
                        Audio596255.this.setCurrentTime("0:00");
                    }

                    if (Audio596255.this.audioService.isPlaying()) {
                        Audio596255.this.seekBar.postDelayed(this, 1000L);
                    }

                }
            }
        }
    };

    /**
     * Before API 23 (Build.VERSION_CODES.M) no permission is needed to write system settings, so
     * the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device without telephony reports PHONE_TYPE_NONE and gets false. A missing
     * TelephonyManager counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request. Without storage permission, it either shows a rationale dialog
     * or requests the permission with the kind as request code, and the result arrives in
     * onRequestPermissionsResult. With the permission granted, the sound is set at once and the
     * pending request is cleared.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int selectionId) {
        this.pendingRequestKind = requestCode;
        this.pendingRequestItemId = selectionId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio596255.this.pendingRequestKind = -1;
                                Audio596255.this.pendingRequestItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestKind is the request code here, so
                                // onRequestPermissionsResult can map it back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio596255.this, new String[]{"android.permission"
                                        + ".WRITE_EXTERNAL_STORAGE"}, Audio596255.this.pendingRequestKind);
                                break;
                            default:
                                Audio596255.this.pendingRequestKind = -1;
                                Audio596255.this.pendingRequestItemId = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio596255.this.pendingRequestKind = -1;
                        Audio596255.this.pendingRequestItemId = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch(requestCode) {
            case 1:
                this.setAsRingtone(selectionId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(selectionId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(selectionId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingRequestKind = -1;
        this.pendingRequestItemId = -1;
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles; cancel or any
     * other button drops the request.
     */
    private void requestSettingsPermission(int kind, int id) {
        this.pendingRequestKind = kind;
        this.pendingRequestItemId = id;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio596255.this.pendingRequestKind = -1;
                        Audio596255.this.pendingRequestItemId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        myIntent.setData(Uri.parse("package:com.welronor.com"));
                        Audio596255.this.startActivityForResult(myIntent, 50);
                        break;
                    default:
                        Audio596255.this.pendingRequestKind = -1;
                        Audio596255.this.pendingRequestItemId = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio596255.this.pendingRequestKind = -1;
                Audio596255.this.pendingRequestItemId = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean differsFromLastHtml(String html) {
        // A null URI gives false, which sends live-stream info down the empty-metadata path.
        return html != null && !html.equals(this.lastBadHtml);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is not found, so saved state and later
        // comparisons still see the latest text.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setCurrentTime(String time) {
        // The time views are looked up lazily and cached; a missing view makes the call do
        // nothing.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Does nothing until the current-time view has been looked up and cached, because it checks
     * the field rather than searching for the view.
     */
    private void showCurrentTime() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing is true and this playlist is the one playing; exactly
        // one of the two buttons ends up visible.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the title, adds artist, album and year in parentheses when present, and appends the
     * URI for remote items. For example, title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)". Without a title, the URI is used alone.
     */
    private String buildListeningText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String data1 = item.artist;
                String data2 = item.album;
                String data3 = item.year;
                boolean hasData1 = data1 != null && data1.length() > 0;
                boolean hasData2 = data2 != null && data2.length() > 0;
                boolean hasData3 = data3 != null && data3.length() > 0;
                if (hasData1 || hasData2 || hasData3) {
                    String metaString = title + " (";
                    if (hasData1) {
                        metaString = metaString + data1;
                        if (hasData2) {
                            metaString = metaString + ", " + data2;
                        }

                        if (hasData3) {
                            metaString = metaString + ", " + data3;
                        }
                    } else if (hasData2) {
                        metaString = metaString + data2;
                        if (hasData3) {
                            metaString = metaString + ", " + data3;
                        }
                    } else if (hasData3) {
                        metaString = metaString + data3;
                    }

                    metaString = metaString + ")";
                    title = metaString;
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
                nowPlayingText = title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The text is wrapped in listening_to; a null item, or one with neither title nor URI,
        // gives an empty text.
        return nowPlayingText.length() == 0 ? "" : this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * A -1 accent is replaced with the toolbar theme's text color; if there is no toolbar theme,
     * shuffleColor keeps its current value. repeatColor becomes the theme's secondary text color
     * derived from shuffleColor, or equals shuffleColor when there is no theme. The buttons,
     * labels and indicators are then tinted.
     */
    private void applyThemeColors(int colorAccent) {
        if (colorAccent == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorAccent = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.shuffleColor = colorAccent;
            }
        } else {
            this.shuffleColor = colorAccent;
        }

        this.repeatColor = this.shuffleColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.repeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.shuffleColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.shuffleColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.shuffleColor);
        }

        ImageView trackBack = (ImageView) this.findViewById(R.id.prev);
        if (trackBack != null) {
            trackBack.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView trackForward = (ImageView) this.findViewById(R.id.next);
        if (trackForward != null) {
            trackForward.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.shuffleColor);
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // An empty artist hides its heading, divider and text together, so the dialog has
                // no blank section.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // The description comes last. The saved scroll offset is posted rather than
                // applied at once, so it is set after the new text has been handled.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio596255.this.trackInfoScrollY);
                                }
                            });
                        }
                    }

                    // Returns early so that the hiding code below runs only when there is no
                    // description.
                    return;
                }

                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A stream whose URI matches lastBadHtml skips the network fetch and shows its
                    // info with empty metadata.
                    if (this.differsFromLastHtml(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        // Audio596255$16 receives the fetched stream metadata for this item.
                        Audio596255$16 streamUpdater = new Audio596255$16(this, pendingItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(streamUpdater);
                        this.metadataTask = fetchTask;
                        fetchTask.execute(new String[]{pendingItem.uri});
                        return;
                    }

                    this.showTrackInfo(pendingItem, TrackMetadata.empty());
                    return;
                }

                this.pendingTrackItem = pendingItem;
                Audio596255$17 updater = new Audio596255$17(this, pendingItem);
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(updater);
                    this.metadataTask = assetTask;

                    try {
                        String uri = pendingItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder when there is one; for example,
                        // folder "tracks" with URI "a.mp3" opens "tracks/a.mp3". An empty or null
                        // folder opens the URI as given.
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackItem = null;
                        // The dialog is removed through a post, so the change runs after
                        // onPrepareDialog has returned; a toast names the asset that failed to
                        // load.
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio596255.this.removeDialog(3);
                                    Toast.makeText(Audio596255.this, Audio596255.this.getString(R.string.unable_to_load_asset, pendingItem.uri), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                FileInfoTask fileTask = new FileInfoTask(updater);
                this.metadataTask = fileTask;
                fileTask.execute(new String[]{pendingItem.uri});
                return;
            }

            // With no pending item, the progress dialog is removed and an error toast appears.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio596255.this.removeDialog(3);
                        Toast.makeText(Audio596255.this, Audio596255.this.getString(R.string.error_no_selected_track), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Audio596255.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio596255.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio596255.this.metadataTask != null) {
                            Audio596255.this.metadataTask.cancel(true);
                            Audio596255.this.metadataTask = null;
                            Audio596255.this.pendingTrackItem = null;
                            Audio596255.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Clears the fetch state, then, on the handler's thread, swaps the progress dialog for the
     * info dialog. Stream metadata adds the song title under the item title and a block of
     * listener and bitrate lines. Artist, album and year are set to empty, and the scroll offset
     * is reset.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio596255.this.removeDialog(3);
                    String shoutcastMetadata;
                    // TrackMetadata.empty() is compared by reference, so only that exact instance
                    // counts as having no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio596255.this.trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            Audio596255.this.trackInfoTitle = item.title;
                        }

                        // A status of 0 shows offline and any other value shows online, followed
                        // by current and unique listeners, then peak, maximum and bitrate on
                        // separate lines.
                        shoutcastMetadata = Audio596255.this.getString(metadata.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + Audio596255.this.getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newLine + Audio596255.this.getString(
                                R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + Audio596255.this.getString
                                (R.string.metadata_max_listeners, metadata.maxListeners)
                                + newLine + Audio596255.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Audio596255.this.trackInfoTitle = item.title;
                        shoutcastMetadata = "";
                    }

                    Audio596255.this.trackInfoShoutcast = shoutcastMetadata;
                    Audio596255.this.trackInfoArtist = "";
                    Audio596255.this.trackInfoAlbum = "";
                    Audio596255.this.trackInfoYear = "";
                    Audio596255.this.trackInfoDescription = item.description;
                    Audio596255.this.trackInfoScrollY = 0;
                    Audio596255.this.showingTrackInfo = true;
                    Audio596255.this.showDialog(2);
                    Audio596255.this.differsFromLastHtml(item.uri);
                }
            });
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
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
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * True only when the service is bound, this activity has a playlist, and the service's
     * playlist counts as the same one according to isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

}
