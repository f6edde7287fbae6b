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
 * Acts as the click listener for its own control buttons and as the list adapter's item-click
 * listener, so onClick and onItemClick receive the user's actions.
 */
public class Audio93754 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ClassNamesProvider {
    private static boolean firstRun = true;
    /**
     * Shared by all instances; shouldShowAds asks it whether ads may be shown.
     */
    private static AndromoActivity.AccessPolicy accessPolicy
     = new AndromoActivity.AccessPolicy();

    /**
     * Background color of the controls bar, set only when applyThemeColors gets a background other
     * than -1.
     */
    private int layoutColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing, so it can be
     * compared with the no_track string and saved as StatusText.
     */
    private String trackTitle;
    /**
     * Set in onServiceConnected and cleared in onDestroy; most controls do nothing while it is
     * null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService for the cache connection; onStop unbinds only when it is
     * true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content of dialog 2, inflated in onCreateDialog; updateTrackInfoLayout fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved across recreation and reset to 0
     * before new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; a null or empty value hides its section.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so that onPrepareDialog
     * knows what to load, and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so that cancelling the progress dialog can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed with a bad or missing status page.
     * Being volatile, a write on one thread is seen by reads on another.
     */
    volatile String mLastTrackUrl;
    /**
     * True when the track resources need expanding through the playlist manager; it gates loading
     * in onCreate, the checks in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by refreshPlaylistView and onServiceConnected, which play track 0 and then clear
     * it.
     */
    private boolean playFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until the menu is built, or when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Marks a spinner requested before the menu item existed; onCreateOptionsMenu starts it once
     * the item appears.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; it is saved so that a recreated activity reopens the dialog
     * filled.
     */
    boolean mShowingTrackInfo;
    /**
     * The list this screen shows. It can be a different object from the service's list even when
     * isSameAs reports that they match.
     */
    private Playlist currentPlaylist;
    private InfoLoader infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from ResourceHelper.getThemeId, and share text
     * uses it to get the app name.
     */
    int defaultNameRes = -1;
    /**
     * Menu request code (1 ringtone, 2 notification, 3 alarm) and the track index, carried across
     * permission dialogs and the settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused by showToast.
     */
    private Toast toast = null;
    /**
     * Starting colors until applyThemeColors replaces them: activeColor marks controls that are
     * on, inactiveColor the shuffle and repeat indicators when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set on connect. bindingInProgress marks a bind call whose connection has not
     * arrived, so onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Which sound and share items the context menu offers and acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Shows the share item as an always-visible action; when false the item is removed from the
     * menu.
     */
    private boolean showShareAction = false;
    /**
     * Visibility that the next blink tick applies to the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity; used to post dialog work.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent, or -1 when there is none.
     * It is played once the playlist and service are ready, then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives results of the SetRingtoneService started by setAsSound; registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.welronor.com.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's static
     * loaded playlist, reapply the stored repeat and shuffle modes and push the list to the
     * player. Only LOADED saves it again and restores the seek bar and pause blink; only EXPANDED
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restoreState;
            Playlist.RepeatMode newRepeatMode;
            Playlist.ShuffleMode newShuffleMode;
            Playlist cachedPlaylist;
            if ("com.welronor.com.Audio93754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it tests the old list: true when
                // the player has no list or holds this screen's old one. Only then is the new list
                // forced on the player below.
                restoreState = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));
                newRepeatMode = getRepeatMode();
                newShuffleMode = getShuffleMode();
                // The manager hands the result over through a static slot rather than the intent;
                // a null slot leaves the screen as it is.
                cachedPlaylist = Audio93754_PlaylistManager.getLoadedPlaylist();
                if (cachedPlaylist != null) {
                    currentPlaylist = cachedPlaylist;
                    // The modes stored in preferences win over whatever the loaded list carried.
                    currentPlaylist.repeatMode = newRepeatMode;
                    currentPlaylist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back with the modes just applied.
                    savePlaylist();
                    if (restoreState) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshSeekBar();
                    // A paused player restarts the blinking time after a reload, as the Paused
                    // broadcast would.
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.welronor.com.Audio93754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the track resources are expanded afresh.
                expandPlaylist();
            } else if ("com.welronor.com.Audio93754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for LOADED, except that the expanded list is not saved here;
                // expandPlaylist already asked the manager to save after expanding.
                restoreState = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));
                newRepeatMode = getRepeatMode();
                newShuffleMode = getShuffleMode();
                cachedPlaylist = Audio93754_PlaylistManager.getLoadedPlaylist();
                if (cachedPlaylist != null) {
                    currentPlaylist = cachedPlaylist;
                    currentPlaylist.repeatMode = newRepeatMode;
                    currentPlaylist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restoreState) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the slot is empty, so an EXPANDED broadcast always ends the
                // spinner started by expandPlaylist.
                stopRefreshSpinner();
            } else if ("com.welronor.com.Audio93754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welronor.com.Audio93754.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs the extra to be the exact name of a PlaylistStatus constant. Only
                // ERROR_EXPANDING stops the spinner; other statuses leave it as it is.
                String statusStr = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    switch (PlaylistStatus.valueOf(statusStr)) {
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

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without a bound player or a playlist.
        if (this.audioService != null && playlist != null) {
            Playlist basePlaylist = this.audioService.getPlaylist();
            if (basePlaylist != null) {
                Playlist.prepare();
                // When the player still holds this screen's own list object, no index search is
                // needed. Otherwise the new list must describe the same playlist, or the player
                // keeps what it has.
                if (!basePlaylist.equals(this.currentPlaylist)) {
                    if (!basePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The player's list index is trusted only if its item is the one being played;
                    // otherwise the playing item is looked up in the new list, first as an item,
                    // then by URI. Example: the player plays an item that sits at index 5 of the
                    // new list while its own index says 2, so the new list's current index becomes
                    // 5.
                    int indexOfTrack = basePlaylist.getCurrentIndex();
                    if (indexOfTrack == -1 || !AudioItem.areSame(basePlaylist.getItem(indexOfTrack), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            indexOfTrack = playlist.indexOf(currentItem);
                            if (indexOfTrack == -1) {
                                indexOfTrack = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            indexOfTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (playlist.isValidIndex(indexOfTrack)) {
                        playlist.setCurrentIndex(indexOfTrack);
                    }
                }
                // Runs whenever the player had a list, also when it was the same object.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    private void refreshSeekBar() {
        // Looked up again on each call, because onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // No player, or a different list playing: the controls show an idle player and the
            // list is redrawn.
            if (this.audioService == null || !isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                // The bar's maximum and progress use the same units as getDuration and
                // getCurrentPosition, so a position maps straight onto the bar.
                this.seekBar.setMax(this.audioService.getDuration());
                // The player's now-playing text replaces the title only when none is shown yet or
                // the no_track text is shown, so a title set by a broadcast is kept.
                if (this.trackTitleView == null || this.trackTitle == null || this.trackTitle.equals(getString(R.string.no_track))) {
                    String title = this.audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = this.audioService.getCurrentPosition();
                // A position of -1 shows a zeroed bar and time.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the one-second update loop in progressRunnable, which keeps rescheduling
                // itself only while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on each call. Only user drags seek, and only when this
            // screen's list is the one playing; the time label follows the drag in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The list goes to the manager through its static slot before the SAVE intent starts the
        // manager service; the intent carries only the file name.
        Intent intent = new Intent("com.welronor.com.Audio93754.PlaylistManager.action.SAVE", null,
                this, Audio93754_PlaylistManager.class);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93754_playlist.json");
        Audio93754_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    private void startLoadPlaylist(long maxAgeMillis) {
        // maxAgeMillis goes to the manager with the LOAD request; its answers arrive in
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.welronor.com.Audio93754.PlaylistManager.action.LOAD", null,
                this, Audio93754_PlaylistManager.class);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93754_playlist.json");
        intent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void startRefreshSpinner() {
        // The flag stays true only when the menu item does not exist yet, so onCreateOptionsMenu
        // can start the spinner later; when the item is present, its action view is swapped for
        // the progress layout at once.
        this.refreshSpinning = true;
        if (this.refreshMenuItem != null) {
            this.refreshSpinning = false;
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        }
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            // Clearing the action view brings back the plain refresh icon.
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshSpinning = false;
    }

    private void resetTitleBlink() {
        // The blink may have left the time INVISIBLE, so it is forced back to VISIBLE after the
        // timer stops.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text: the title, then the non-empty artist, album and year joined by commas in
     * parentheses, then for remote items a space and the URI. Without a title the URI alone is
     * used. Example: title Song, artist A, no album, year 1999 gives Song (A, 1999), which is then
     * wrapped in the listening_to string. An empty result is returned unwrapped, so callers can
     * fall back to the app name.
     */
    private String buildTrackTitle(AudioItem audioItem) {
        String upNext = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String upNext2 = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    upNext2 = upNext2 + " (";
                    if (hasArtist) {
                        upNext2 = upNext2 + artist;
                        if (hasAlbum) {
                            upNext2 = upNext2 + ", " + album;
                            if (hasYear) {
                                upNext2 = upNext2 + ", " + year;
                            }
                        } else if (hasYear) {
                            upNext2 = upNext2 + ", " + year;
                        }
                    } else if (hasAlbum) {
                        upNext2 = upNext2 + album;
                        if (hasYear) {
                            upNext2 = upNext2 + ", " + year;
                        }
                    } else if (hasYear) {
                        upNext2 = upNext2 + year;
                    }
                    upNext2 = upNext2 + ")";
                }
                if (audioItem.isRemote()) {
                    if (upNext2.length() > 0) {
                        upNext = upNext2 + " ";
                    } else {
                        upNext = upNext2;
                    }
                    upNext = upNext + audioItem.uri;
                } else {
                    upNext = upNext2;
                }
            } else {
                String file = audioItem.uri;
                if (file != null && file.length() > 0) {
                    upNext = audioItem.uri;
                }
            }
        }
        return upNext.length() > 0 ? getString(R.string.listening_to, new Object[]{upNext}) : upNext;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state;
            String text;
            String error;
            String action = intent.getAction();
            // Broadcasts arriving while another list is playing are ignored, so this screen's
            // controls stay idle.
            if (!isCurrentPlaylistActive()) {
            } else if ("com.welronor.com.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.welronor.com.extra.STATE");
                intent.getIntExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be the exact name of a PlayerState constant.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing already shows the pause button and a zeroed bar before any audio
                    // plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshSeekBar reads the duration and position and restarts the
                        // one-second update loop.
                        refreshSeekBar();
                        updatePlayButtons(true);
                        resetTitleBlink();

                        break;
                    case Paused:
                        // A pause makes the current time blink until playback resumes or stops.
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    case Stopped:
                        // The seek bar is looked up again in case onStop cleared the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTitleBlink();
                        // A stopped player blanks the title unless the no_track text is showing.
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so that rows follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");
                // Empty text means nothing is playing and shows no_track. Non-empty text is
                // blanked when the player is stopped and a title is shown, matching the Stopped
                // case.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.welronor.com.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welronor.com.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title as it is.
                error = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private boolean isCurrentPlaylistActive() {
        // Uses isSameAs rather than identity, so a reloaded copy of the same playlist still counts
        // as active.
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String path) {
        // A null or empty name, or an unbound cache service, counts as not available.
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Stores the request first so that dialog and permission callbacks can finish it later. With
     * storage permission granted the sound is set at once. Without it, a rationale dialog is shown
     * when the system asks for one, or the permission is requested directly; the answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -1 and -2 are DialogInterface.BUTTON_POSITIVE and
                                    // BUTTON_NEGATIVE; showConfirmDialog gives both buttons this
                                    // listener.
                                    case -1:
                                        ActivityCompat.requestPermissions(Audio93754.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        return;
                                    case -2:
                                    default:
                                        // Declining drops the pending request so a later result
                                        // cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request codes map to ringtone types as 1 to 1, 2 to 2 and 3 to 4. Example: the alarm
        // menu item has group 3 and ends in setAsSound(index, 4), which getSoundTypeName names as
        // the alarm sound.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Used when canWriteSettings is false. OK opens the system screen for this package with
     * request code 50, and onActivityResult resumes the stored request once permission is granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welronor.com"));
                                startActivityForResult(intent, 50);
                                return;
                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void setTotalTime(String text) {
        // The view is found on first use and cached; while it is missing the text is dropped.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Shows one of the two buttons: pause only when checkPlaying is true and this screen's list is
     * in the player. Example: checkPlaying true while another list plays still shows play.
     */
    private void updatePlayButtons(boolean checkPlaying) {
        boolean isPlaying = checkPlaying && isCurrentPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and for
     * ringtones a phone radio. Each failure shows a long toast instead. Other sound types skip the
     * phone check. The service receives the item, the playlist's folder and the type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if (this.currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if (this.currentPlaylist.isValidIndex(index)) {
                audioItem = this.currentPlaylist.getItem(index);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
            } else if (isPhoneCapable() || ringtoneType != 1) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                intent.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * An accentColor of -1 keeps the toolbar theme's text color when the theme has one. The
     * inactive color is derived from the theme's secondary text color and the active one. Play,
     * pause, prev, next and both times take the active color; shuffle and repeat start inactive
     * until their update methods recolor them.
     */
    private void applyThemeColors(int accentColor) {
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (accentColor != -1) {
            this.activeColor = accentColor;
        } else if (themeId != 0) {
            this.activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
        }
        this.inactiveColor = this.activeColor;
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Only types 1, 2 and 4 have names; the callers here pass only these, and any other value
        // throws.
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    private void setCurrentTime(String text) {
        // Found on first use and cached like the total time view; while it is missing the text is
        // dropped.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The playlist index is set first, even when the adapter lacks the item. With a player, this
     * screen's list is forced on it and a play intent carrying TRACK_INDEX is started; when the
     * player is not bound yet, the same intent binds it and onServiceConnected refreshes the
     * controls.
     */
    private void playTrack(int trackIndex) {
        RecyclerView.Adapter adapter;
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(trackIndex);
        }
        AudioItem selectedItem = null;
        adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }
        if (selectedItem == null) {
            return;
        }
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.welronor.com.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                // 1 is Context.BIND_AUTO_CREATE.
                bindService(intent, playerConnection, 1);
                return;
            }

            refreshSeekBar();
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept even when no view exists, for onSaveInstanceState and the no_track
        // comparisons.
        this.trackTitle = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Connects the player: the service is taken from the binder, the controls are refreshed and
     * the two playlists are merged.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            Audio93754.this.serviceBound = true;
            refreshSeekBar();
            // A paused player starts the blinking time again.
            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A non-empty player list that matches is adopted by the screen, so both use one
                // object. A null or empty player list is replaced by this screen's list. A
                // non-empty list that does not match is left playing.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(audioServicePlaylist)) {
                        currentPlaylist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // A track from the launching intent wins over playing the first track; each
                // request is used at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // Brings the cache state of every playlist item in line with the cached files and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owner whose playlist and services the background work reads.
         */
        Audio93754 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean alwaysDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared instead of the
                    // player's item.
                    AudioItem item = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    // The loop ends early once the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioFile = activity.currentPlaylist.getItem(index);
                        if (audioFile != null) {
                            String audioUri = audioFile.uri;
                            boolean currentItem = audioFile.isSameAs(item);
                            if (activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                // A cached flag is kept only while caching is enabled and its file
                                // exists. A DOWNLOADED item without the flag is flagged when its
                                // file exists, and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(enabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState newStatus = cacheItem.state;
                                // With auto download on, a QUEUED downloadable file that is not a
                                // live stream is queued again. A PLAYING or STREAMING status on
                                // anything but the item the player plays from this list becomes
                                // STOPPED.
                                if (alwaysDownload && newStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioFile.isDownloadable() && !audioFile.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioFile.uri);
                                    }
                                } else if ((newStatus == CacheItem.CacheState.PLAYING || newStatus == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentItem)) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Any other state changes nothing
                            // for it.
                            if (samePlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flag and DOWNLOADED states are reconciled;
                    // statuses such as PLAYING stay as they are.
                    int count = activity.currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioFile = activity.currentPlaylist.getItem(index);
                        if (audioFile != null) {
                            String audioUri = audioFile.uri;
                            if (activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.cached) {
                                    if (enabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(audioUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // Cancelled or unchanged runs leave the list alone.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Moves the bar and time once a second while the player is playing. It stops rescheduling when
     * playback stops, the player is gone or onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                        return;
                    }
                }
            }
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility; the flag holds the state the next tick applies.
            if (Audio93754.this.currentTimeView != null) {
                if (Audio93754.this.blinkVisible) {
                    Audio93754.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio93754.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio93754.this.blinkVisible = !Audio93754.this.blinkVisible;
            }
        }
    });

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The current cache file must be set before the merge, so entries from
            // "Audio93754_cache.dat" are merged into "audio_cache.dat" and the old file is
            // removed.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio93754_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The flag stays set for onStop's unbind; audioCacheService keeps its last reference.
            infoLoader = null;
        }
    };

    /**
     * SHUFFLE keeps the current icon and turns it the active color; SEQUENTIAL and any other mode
     * reset the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service's playlist is reshuffled only when it is another object than currentPlaylist,
     * which was just shuffled. This avoids reshuffling the same instance twice, as after
     * onServiceConnected. The mode is stored under
     * "PLAYLIST_MODE" with commit, which writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist audioServicePlaylist = null;
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist == null || !audioServicePlaylist.equals(this.currentPlaylist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Menu choices pass null and show no toast; the indicator button passes a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
     * only in color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The player gets the mode through its setter, the screen's list through its field, and the
     * REPEAT_MODE preference through a synchronous commit, so getRepeatMode reads it back at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back presses
     * and outside touches go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Uses the application context for the service intent. The placeholder playlist is stored in
     * the manager before the service starts, so the manager can read the expander's settings.
     * SAVE_AFTER_EXPANDING means the expanded list is written to "Audio93754_playlist.json"
     * without a separate save.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welronor.com.Audio93754.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio93754_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio93754/playlist_9";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio93754_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        // The four track arrays are sent as resource ids, not as contents.
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93754_track_files);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93754_track_titles);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93754_track_descriptions);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93754_track_types);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93754_playlist.json");
        intent.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on the EXPANDED broadcast or on an ERROR whose status is
        // ERROR_EXPANDING.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and later only gives it the new list. Then the saved
     * scroll position is restored, and a pending auto-play is handled once a player is bound.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist,
                    R.layout.audio_list_row_audio93754));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }
        restoreListPosition();
        if (this.currentPlaylist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so a track plays when the player is stopped, or when
                // it is paused on another list. Example: paused on this same list, nothing starts
                // and the paused track keeps its place.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // The request is used up even when nothing is played.
                this.autoPlayTrack = -1;
            } else {
                if (!this.playFirstTrack) {
                    return;
                }
                boolean isSamePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only with both a playlist and a player.
            this.playFirstTrack = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Holds the REPEAT_MODE and PLAYLIST_MODE strings.
        return getSharedPreferences("com.welronor.com.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key defaults to OFF; a stored value must be the exact name of a RepeatMode
     * constant for valueOf.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * A missing key defaults to SEQUENTIAL; a stored value must be the exact name of a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(
             prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * The stored preference wins. The playlist, then the player, then OFF are used only when
     * loadRepeatMode returns null, which happens only if getPrefs does.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference first, then the playlist, the player and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 there is no runtime write-settings check, so the result is true.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as phone-capable.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void restoreListPosition() {
        int index = 0;
        // Reads the activity's own preference file, separate from getPrefs; the index comes from
        // saveListState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        int index;
        if (this.layoutManager != null) {
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and it is stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (this.currentPlaylist != null) {

                        // Records the list's player state and current track index beside the
                        // scroll position.
                        prefsEditor.putString("playerState", this.currentPlaylist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only for a non-null status that differs from mLastTrackUrl. mLastTrackUrl holds the
     * URI of the last live stream whose metadata fetch failed, so asking again for that
     * stream skips the fetch and shows empty metadata.
     */
    private boolean hasChangedStatus(String status) {
        return status != null && !status.equals(this.mLastTrackUrl);
    }

    private static String getEventPrefix() {
        // Returns audio_event: Audio lowercased, followed by _event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventPrefix();
            getString(R.string.Audio93754_activity_title);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
        // Each item's id is its list position and its group selects the action, so
        // onContextItemSelected reads the track back from getItemId. The track info item (group 6)
        // is added only for a non-null item, and the ringtone item needs a phone radio.
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(listPosition)) {
            AudioItem audioFile = this.currentPlaylist.getItem(listPosition);
            if (audioFile != null) {
                menu.setHeaderTitle(audioFile.title);
                menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean restoringTrackInfo = false;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio93754_activity_title);
        // The controls layout is inflated into the stub. setInflatedId(-1) keeps the inflated
        // root's own id, which applyThemeColors looks up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The six control buttons send their clicks to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The list view and its layout manager must exist before refreshPlaylistView runs below.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultNameRes == -1) {
            this.defaultNameRes = ResourceHelper.getThemeId(this);
        }
        // Restores what onSaveInstanceState wrote, including whether track info was open or still
        // being fetched.
        if (savedInstanceState != null) {
            this.mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.mShowingTrackInfo;

            // The LastBad7Html key holds mLastTrackUrl.
            this.mLastTrackUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            this.mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.trackTitle = savedInstanceState.getString("StatusText");
            if (this.trackTitle != null) {
                setTrackTitle(this.trackTitle);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a recreated activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstTrack = false;

        // With the manager idle, an expandable list is loaded from its saved file with a maximum
        // age of 86400000 ms (24 hours), or 0 while track info is open or being restored; a fixed
        // list is built from the resource arrays and shown at once.
        if (!Audio93754_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio93754_track_types,
                    R.array.Audio93754_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                startLoadPlaylist(!this.mShowingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio93754/playlist_9";
                Playlist.PlaylistExpander playlistExpander2 = playlistExpander.fromResources(this,
                        R.array.Audio93754_track_files,
                        R.array.Audio93754_track_titles,
                        R.array.Audio93754_track_descriptions,
                        R.array.Audio93754_track_types);
                playlistExpander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander2.shuffleMode = getShuffleMode();
                playlistExpander2.repeatMode = getRepeatMode();
                playlistExpander2.activityClassName = getClass().getName();
                this.currentPlaylist = playlistExpander2.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so nothing new is requested; only the refresh flags and spinner
            // are set.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio93754_track_types,
                        R.array.Audio93754_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio93754_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 uses the toolbar theme's color.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindingInProgress keeps a second onStart from binding again before the first connection
        // arrives.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            Intent intent = new Intent("com.welronor.com.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
        }
        // The cache service is bound too: cancelling a download and resetting a track's position
        // need it.
        if (!this.cacheServiceBound) {
            // The result of bindService is stored, so a bind that failed is not unbound in onStop.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered once per start; onStop unregisters them and nulls the fields,
        // so the next start registers fresh ones.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welronor.com.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welronor.com.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welronor.com.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.welronor.com.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.welronor.com.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter commandIntentFilter = new IntentFilter("com.welronor.com.Audio93754.PlaylistManager.broadcast.PLAYLIST_LOADED");
            commandIntentFilter.addAction("com.welronor.com.Audio93754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            commandIntentFilter.addAction("com.welronor.com.Audio93754.PlaylistManager.broadcast.PLAYLIST_SAVED");
            commandIntentFilter.addAction("com.welronor.com.Audio93754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            commandIntentFilter.addAction("com.welronor.com.Audio93754.PlaylistManager.broadcast.ERROR");
            commandIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, commandIntentFilter);
            }
        }

        // Shows idle controls until the player connects and refreshes them again.
        refreshSeekBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item becomes an always-shown action with an icon, or is removed.
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner asked for before the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int repeatMenuItemId;
        Playlist.RepeatMode repeatMode = null;
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu sub = shuffleModeMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu sub2 = repeatModeMenuItem.getSubMenu();
            if (sub2 != null) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = sub2.findItem(repeatMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before re-expanding so refreshPlaylistView can
                // restore it.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio93754_activity_title);

                processed = true;
                break;
            case R.id.share:
                String title = "";
                // Without a prepared player the text comes from the list's current item through
                // buildTrackTitle. With one, it comes from the now-playing text, plus a space and
                // the URI for a remote item. Example: now-playing text X on a remote item gives
                // listening_to of X, then a space and the item's URI.
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                        title = buildTrackTitle(this.currentPlaylist.getCurrentItem());
                    }
                } else {
                    String serviceTitle = this.audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, new Object[]{serviceTitle});
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + item2.uri;
                    }
                }
                // Empty text falls back to listening_to with the app name.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, new Object[]{ResourceHelper.getAppName(this, this.defaultNameRes)});
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                processed = true;
                break;
            case R.id.shuffle_mode_off:

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);

                break;
            case R.id.shuffle_mode_on:

                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);

                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists.
                if (this.currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }

                break;

            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                processed = true;
                break;
            default:
                break;
        }
        if (processed) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retained configuration change; onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return an expandable list is refreshed: re-expanded when the manager's last status is
        // EXPANDED, reloaded with a 24-hour maximum age when it is SAVED.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio93754_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (!Audio93754_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even while binding is still in progress, since bindService was already called.
        if (this.serviceBound || this.bindingInProgress) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached views also ends the progressRunnable loop at its next tick.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled and the blink timer stopped before the activity is
        // torn down.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved each time the screen leaves the foreground.
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key written here is read back in onCreate.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.mLastTrackUrl);
        outState.putBoolean("ShowingTrackInfo", this.mShowingTrackInfo);
        // The scroll offset is read from the dialog only while it is open; otherwise
        // TrackInfoScrollY is not written and onCreate reads 0.
        if (this.mShowingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", this.mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", this.mTrackInfoArtist);
        outState.putString("TrackInfoYear", this.mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", this.mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.trackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows track info.
        if (id == 2) {
            if (this.mShowingTrackInfo) {
                updateTrackInfoLayout();
            }
        } else if (id == 3) {
            // For dialog 3, the pending item selects the fetch: a metadata request for a live
            // stream, a tag read from an asset descriptor for a bundled file, or a tag read by URI
            // otherwise.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose last fetch failed is not fetched again.
                    // Empty metadata is shown right away.
                    if (hasChangedStatus(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackMetadataListener(this, item));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                // A file's dialog shows its title, description and tags.
                TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String remote = item.uri;
                        String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                        // Assets sit under the playlist folder when one is set. Example: folder
                        // music and uri a.mp3 give music/a.mp3; a null or empty folder uses the
                        // uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + remote : remote;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        // The dialog is posted instead of shown here, so it runs after the dialog
                        // being prepared has been shown; it has the title and description alone.
                        if (this.handler != null) {
                            this.handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets are read by URI.
                FileInfoTask fileTask = new FileInfoTask(listener);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch: the progress dialog is closed and
            // the failure told.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Fills the track info dialog from the mTrackInfo fields. Each section's heading, line and text
     * are shown only when the value is non-empty, and hidden otherwise.
     */
    void updateTrackInfoLayout() {
        if (this.trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // An empty title shows the track_has_no_title string instead of hiding the row.
            titleText.setText(this.mTrackInfoTitle != null && this.mTrackInfoTitle.length() > 0
                    ? this.mTrackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.mTrackInfoArtist != null && this.mTrackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(this.mTrackInfoArtist);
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.mTrackInfoAlbum != null && this.mTrackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(this.mTrackInfoAlbum);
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.mTrackInfoYear != null && this.mTrackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(this.mTrackInfoYear);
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.mTrackInfoShoutcast != null && this.mTrackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(this.mTrackInfoShoutcast);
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.mTrackInfoDescription != null && this.mTrackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.mTrackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The saved scroll offset is applied after layout by posting, and only when a
                // description is shown.
                final ScrollView finalScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (finalScrollView != null) {
                    finalScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            finalScrollView.scrollTo(0, trackInfoScrollY);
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so updateTrackInfoLayout can fill it and
                // onSaveInstanceState can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way keeps a recreated activity from
                                // reopening it.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancel stops the fetch and removes the managed dialog, so the next showDialog(3)
                // builds a new one; with no task running, cancel does nothing more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItemIndex;
        selectedItemIndex = item.getItemId();
        // -1 is not a list position, so such items go to the superclass.
        if (selectedItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 set a sound: with write-settings access the storage permission step runs
        // next, and without it the system settings screen is offered first.
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, selectedItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedItemIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, selectedItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedItemIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, selectedItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedItemIndex);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent i = null;
                    AudioItem audioFile = null;

                    if (this.currentPlaylist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        audioFile = this.currentPlaylist.getItem(selectedItemIndex);
                        if (audioFile == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            // An empty title falls back to listening_to with the app name.
                            String title = buildTrackTitle(audioFile);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, new Object[]{ResourceHelper.getAppName(this, this.defaultNameRes)});
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, title);

                        }
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            case 6:
                if (this.currentPlaylist != null) {
                    AudioItem audioFile2 = this.currentPlaylist.getItem(selectedItemIndex);
                    if (audioFile2 != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the fetch.
                        this.pendingTrackItem = audioFile2;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.currentPlaylist != null) {
                    AudioItem audioFile3 = this.currentPlaylist.getItem(selectedItemIndex);
                    // Group 11 downloads and then plays: a play request for the player is wrapped
                    // in a PendingIntent handed to the cache service along with the download.
                    if (!(audioFile3 == null || !audioFile3.isDownloadable() || audioFile3.type.isLiveStream())) {
                        // Distinct request codes keep PendingIntents whose intents differ only in
                        // extras from being treated as one.
                        int requestId = IdGenerator.next();
                        Playlist playlist = this.currentPlaylist;
                        String trackTitle2 = audioFile3.title;
                        Intent intent = new Intent("com.welronor.com.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.welronor.com.extra.TRACK_INDEX", selectedItemIndex);
                        intent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.welronor.com.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio93754_PlaylistManager.getActionPrefix());
                        if (trackTitle2 != null && !trackTitle2.isEmpty()) {
                            intent.putExtra("com.welronor.com.extra.TITLE", trackTitle2);
                        }
                        // A second PendingIntent carries a LOAD request for the saved playlist
                        // file.
                        Intent loadIntent = Audio93754_PlaylistManager.createLoadIntent(this,
                         "Audio93754_playlist.json");
                        intent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent contentIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (contentIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the URI, autoplay and play intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioFile3.uri, false, true, contentIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welronor.com.extra.FROM_URI", audioFile3.uri);
                                downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT", contentIntent);
                                this.startService(downloadIntent);
                            }

                            getEventPrefix();
                            getString(R.string.Audio93754_activity_title);
                        }
                    }
                }
                break;
            case 12:
                // Group 12 queues a download with no autoplay, for downloadable files that are not
                // live streams.
                if (this.currentPlaylist != null) {
                    AudioItem audioFile4 = this.currentPlaylist.getItem(selectedItemIndex);
                    if (audioFile4 != null && audioFile4.isDownloadable() && !audioFile4.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioFile4.uri);
                            break;
                        } else {
                            Intent iNoAutoPlay = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            iNoAutoPlay.putExtra("com.welronor.com.extra.FROM_URI", audioFile4.uri);
                            iNoAutoPlay.putExtra("com.welronor.com.extra.AUTOPLAY", false);
                            startService(iNoAutoPlay);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download, and only while the cache service is bound.
                if (!(this.currentPlaylist == null || this.audioCacheService == null)) {
                    AudioItem audioFile5 = this.currentPlaylist.getItem(selectedItemIndex);
                    if (audioFile5 != null) {
                        this.audioCacheService.cancelDownload(audioFile5.uri);
                        break;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 play the selected row like a list click.
                playTrack(selectedItemIndex);
                getEventPrefix();
                getString(R.string.Audio93754_activity_title);
                break;
            case 16:
                // Pause and stop act only on the track the player is playing from this list; other
                // rows do nothing.
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean canPlayTrack = false;

                    if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) {
                        canPlayTrack = this.currentPlaylist.isCurrentIndex(selectedItemIndex);

                    }
                    if (canPlayTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass()));

                        break;
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean canPlayTrack2 = false;

                    if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) {
                        canPlayTrack2 = this.currentPlaylist.isCurrentIndex(selectedItemIndex);

                    }
                    if (canPlayTrack2) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass()));

                        break;
                    }
                }
                break;
            case 18:
                if (this.audioService != null && this.currentPlaylist != null) {
                    // For the playing track the player is also sought back to 0. For any track the
                    // cache service's size record becomes 0 when the service is bound, and the
                    // list is redrawn.
                    boolean forceCacheRemoval = false;
                    boolean cacheRemoved = false;

                    if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) {
                        forceCacheRemoval = this.currentPlaylist.isCurrentIndex(selectedItemIndex);

                    }
                    if (forceCacheRemoval) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.currentPlaylist.getItemUri(selectedItemIndex), 0);
                        }
                        cacheRemoved = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.currentPlaylist.getItemUri(selectedItemIndex), 0);
                        cacheRemoved = true;
                    }
                    if (cacheRemoved) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached copy, directly or through a DELETE intent.
                if (this.currentPlaylist != null) {
                    AudioItem audioFile6 = this.currentPlaylist.getItem(selectedItemIndex);
                    if (audioFile6 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioFile6.uri);
                            break;
                        } else {
                            Intent iNoAutoPlay2 = new Intent("com.welronor.com.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            iNoAutoPlay2.putExtra("com.welronor.com.extra.FROM_URI", audioFile6.uri);
                            startService(iNoAutoPlay2);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true even when their guard failed.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Forces this screen's list on the player and plays its current index, or 0
                    // when there is no list.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.currentPlaylist);
                        this.audioService.startPosition = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                                this.audioService.getClass());
                        intent.putExtra("com.welronor.com.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventPrefix();
                        getString(R.string.Audio93754_activity_title);
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass()));
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass()));
                    }
                    return;
                case R.id.prev:
                    // With this list playing, prev and next go to the player; otherwise only the
                    // list's current index moves and the rows are redrawn.
                    if (isCurrentPlaylistActive()) {
                        startService(new Intent(this.audioService.getRewindAction(), null,
                                this, this.audioService.getClass()));
                        return;
                    } else if (this.currentPlaylist != null) {
                        this.currentPlaylist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isCurrentPlaylistActive()) {
                        startService(new Intent(this.audioService.getSkipAction(), null,
                                this, this.audioService.getClass()));
                        return;
                    } else if (this.currentPlaylist != null) {
                        this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    return;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }

                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings request from requestWriteSettingsPermission. When access was
        // granted the stored request continues to the storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses the same code-to-type mapping as requestRingtonePermission. A denied or empty
        // result sets nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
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
    public final void loadAds() {
        super.loadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads show when the shared policy allows them for the key none.
        return accessPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio93754_activity_title);
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int accentColor) {
        // -1 keeps the current background; the accent color is passed on in every case.
        if (backgroundColor != -1) {
            this.layoutColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.layoutColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Ends the fetch at once, then posts the UI work. Metadata other than the empty object adds
     * the stream's song title under the item title, plus a block with status, listener counts and
     * bitrate; the empty object shows the item title alone. Artist, album and year are blanked and
     * the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast;
                    removeDialog(3);
                    // empty() is compared by reference.
                    if (info != null && info != TrackMetadata.empty()) {
                        String newParagraph = System.getProperty("line.separator");
                        mTrackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newParagraph + newParagraph + info.getSongTitle() : item.title;
                        // A non-zero status reads as online.
                        String statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentList = getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        String peakList = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        String maxList = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        shoutcast = statusText + newParagraph + currentList + newParagraph + peakList + newParagraph + maxList + newParagraph + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                    } else {
                        mTrackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    mTrackInfoShoutcast = shoutcast;
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(2);
                    hasChangedStatus(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track info fields before a tag result fills them, and ends the fetch: its task and
     * item are dropped, so a cancel of the progress dialog finds nothing to stop.
     */
    void clearTrackInfo() {
        this.mTrackInfoTitle = this.mTrackInfoArtist = this.mTrackInfoAlbum = this.mTrackInfoYear = "";
        this.mTrackInfoShoutcast = this.mTrackInfoDescription = "";
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * The track info dialog opens at the top.
     */
    void prepareTrackInfoView() {
        this.trackInfoScrollY = 0;
    }

    /**
     * One Toast object is reused with new text, so quick toggles update a single toast.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static boolean isExternalStorageMounted() {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Passes metadata task results for a live stream to the activity.
     */
    static final class TrackMetadataListener implements MetadataFetchTask.ResultListener {
        TrackMetadataListener(Audio93754 activity, AudioItem item) {
            _activity = activity;
            mItem = item;
        }

        @Override
        public final void onResult(TrackMetadata result) {
            _activity.showTrackInfo(mItem, result);
        }

        @Override
        public final void onError(String url, int errorType) {
            // Only a bad or missing status page marks the URL, so hasChangedStatus skips later
            // fetches for it; other errors allow a retry.
            if (errorType == MetadataFetchTask.BAD_STATUS_PAGE || errorType == MetadataFetchTask.NO_STATUS_PAGE) {
                _activity.mLastTrackUrl = url;
            }
        }

        private final AudioItem mItem;

        private Audio93754 _activity;
    }

    /**
     * Fills the dialog fields from tags read for a file or asset.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        private Audio93754 _activity;
        private final AudioItem mItem;

        TrackInfoLoadedCallback(Audio93754 activity, AudioItem item) {
            _activity = activity;
            mItem = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            _activity.removeDialog(3);
            _activity.clearTrackInfo();
            _activity.mTrackInfoTitle = mItem.title;
            if (info != null) {
                _activity.mTrackInfoArtist = info.artist;
                _activity.mTrackInfoAlbum = info.album;
                _activity.mTrackInfoYear = info.year;
            } else {
                _activity.mTrackInfoArtist = "";
                _activity.mTrackInfoAlbum = "";
                _activity.mTrackInfoYear = "";
            }
            _activity.mTrackInfoShoutcast = "";
            _activity.mTrackInfoDescription = mItem.description;
            // mShowingTrackInfo is set before showDialog, so onPrepareDialog fills the view again,
            // which covers a dialog created after this update.
            _activity.updateTrackInfoLayout();
            _activity.mShowingTrackInfo = true;
            _activity.prepareTrackInfoView();
            _activity.showDialog(2);
        }
    }

    /**
     * Posted when no item is pending: closes the progress dialog and shows a long error toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        TrackInfoErrorRunnable(Audio93754 activity) {
            _activity = activity;
        }

        @Override
        public final void run() {
            _activity.removeDialog(3);
            Toast.makeText(_activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        private Audio93754 _activity;
    }
}
