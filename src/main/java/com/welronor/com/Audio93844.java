/*
 * Shows one playlist of audio tracks, plays it through a bound playback service and manages cached
 * downloads through a bound cache service. The playlist is built in place from resource arrays, or
 * loaded and expanded by a background playlist manager that reports back through local broadcasts
 * to PlaylistManagerReceiver. Each new list is pushed to the player service and to the
 * RecyclerView adapter. Control taps and context menu choices become intents for the player,
 * cache, ringtone or playlist manager services, and player state flows back through
 * AudioServiceReceiver plus a one-second seek bar poll. onStart binds both services and registers
 * the receivers, onStop undoes both, and track info moves from a progress dialog (id 3) that
 * starts a background fetch to an info dialog (id 2).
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
 * Activity that is the adapter's class-name provider and row click listener as well as the click
 * listener for every transport and mode button, so list taps and control taps all arrive here. The
 * playlist field is the list that the adapter, the player service and the playlist manager are
 * synchronised from. Shuffle and repeat modes live in shared preferences and are copied onto each
 * playlist that is adopted.
 */
public class Audio93844 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ClassNamesProvider, PlaylistAdapter.ItemClickListener {

    private static boolean autoResumeEnabled = true;
    int themeId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist row parked while a
     * permission dialog or the system write-settings screen is open; -1 in either means nothing is
     * parked. requestSoundPermissionAndSet, requestSettingsPermission, onActivityResult and
     * onRequestPermissionsResult set and clear the pair, so the row survives the trip through the
     * permission UI and is applied when the answer comes back.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackId = -1;
    private int controlsBackground;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast statusToast = null;
    /**
     * Tint for the play, pause, prev and next buttons, the title and the times (primaryColor), and
     * the tint of the shuffle and repeat indicators when they are off (indicatorColor);
     * applyThemeColor recomputes both, deriving indicatorColor from primaryColor.
     */
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. bindPending marks a bindService call
     * whose connection has not arrived yet, so onStart does not bind twice and onStop still
     * unbinds a connection that never completed.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Gates for the context menu entries and the share actions. Ringtone, notification and alarm
     * start enabled and sharing starts disabled; onContextItemSelected checks each gate again
     * before acting, so a disabled entry does nothing even if selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareOptionEnabled = false;
    /**
     * Phase of the pause blink: the blinker runnable shows the current time when this is true and
     * hides it when false, then flips it.
     */
    private boolean nowPlayingVisible = false;
    /**
     * Activities are created on the main thread, so this handler posts there; fetch callbacks use
     * it to swap dialogs.
     */
    private final Handler mainHandler = new Handler();
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private static AndromoActivity.AccessPolicy adChecker = new AndromoActivity.AccessPolicy();

    /**
     * View inflated for the info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Text shown in the info dialog. setTrackInfo or the file and asset info callback fill these,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog is rebuilt with the
     * same content after recreation; trackInfoScrollY keeps the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. A non-null value at save
     * time means a fetch was interrupted, and onCreate then loads the playlist with a zero maximum
     * age.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream URL whose status page was missing or unusable; isDifferentFromLastBad compares
     * against it, so asking info for that URL again skips the metadata fetch and shows an empty
     * info dialog straight away.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list must go through the playlist manager. It chooses between
     * the asynchronous load and expand path and building the list in place, and it enables the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * refreshItem is the refresh action once the options menu exists. refreshAnimating records a
     * spinner request made before the menu was built, which onCreateOptionsMenu replays;
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; its OK and cancel handlers clear it, it
     * is saved across recreation, and onCreate uses it to request the playlist with a zero maximum
     * age.
     */
    boolean showingTrackInfo;
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed once,
     * either when the player connects or when refreshList runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found and saved
     * across recreation; comparisons with the no_track string decide whether the title may be
     * replaced.
     */
    private String statusText;

    /**
     * Connection to the playback service. The binder is cast to ServiceBinder and serviceRef.get()
     * yields the service; the code allows that result to be null and then skips every service
     * step.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first so the seek bar, times and buttons show the
            // service's track before the playlists are reconciled.
            updateControls();
            // A player already paused on this list gets its blink started here, since no Paused
            // broadcast arrives for a state that was reached before binding.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (textBlinker != null) {
                        textBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: a missing or empty service list is replaced by ours without
                // autostart; a list that isSameAs ours replaces our copy, so the adapter shows the
                // service's current index and state; any other list keeps playing and ours is not
                // pushed.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch request for a given track wins over a plain autoplay request, and both
                // are cleared so a later reconnection does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // update the indicators
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect the service is stored and pointed at its cache
     * files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The current file is set before mergeAndDeleteCache is called, so the merge runs with
            // audio_cache.dat already selected and receives the activity's own cache file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio93844_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            pendingInfoRequest = null;
        }
    };

    private InfoLoader pendingInfoRequest;
    /**
     * Views looked up lazily on first use; onStop sets seekBar and trackTitleView to null so the
     * next use looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // toggles the current time on and off while paused
    private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility using nowPlayingVisible as the phase;
                // resetNowPlayingText stops the blinker and forces the time visible, so the time
                // never stays hidden after playback resumes.
                if (nowPlayingVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                nowPlayingVisible = !nowPlayingVisible;
            }
        }
    });

    // refreshes the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition reports -1 when no position is known; the bar is still
                    // given -1, which SeekBar clamps to its minimum of 0, and the text shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while playing, so a pause or stop ends the
                    // loop; updateControls starts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Puts the spinner layout into the refresh action. Before the menu exists there is no item, so
     * the request is only recorded in refreshAnimating and onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Removes the spinner if the menu item exists and always clears the recorded request, so a
     * later menu build does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshAnimating = false;
    }

    /**
     * Looks up the seek bar and brings every control in line with the service. When the service
     * plays this playlist and is prepared, the bar maximum is the duration and the position and
     * times come from the service; when not prepared the bar sits at 0. Otherwise the bar is
     * disabled, times read 0:00, the title shows no_track, the blink stops and the rows are
     * redrawn. It runs on connect, on start, after a playlist load and on each Playing broadcast.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when the view is not cached yet, no
                    // title was set, or the no_track placeholder is showing, so an error message
                    // set from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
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
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second poll; progressUpdater stops itself once playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags act: they seek only while
                // the service plays this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetNowPlayingText();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed to the manager
     * through setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welronor.com.Audio93844.PlaylistManager.action.SAVE", null, this,
                Audio93844_PlaylistManager.class);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93844_playlist.json");
        Audio93844_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the pause blink and leaves the current time visible whatever phase the blinker stopped
     * in.
     */
    private void resetNowPlayingText() {
        if (textBlinker != null && currentTimeView != null) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item. Title "Song" with artist "A" and year "1999" gives "Song
     * (A, 1999)". With only album "B" it gives "Song (B)"; with only year "1999" it gives "Song
     * (1999)". A remote item gets its URL appended after a space. An item without a title falls
     * back to its URL alone, and an item with neither, or a null item, to empty text. The result
     * is wrapped in the listening_to string unless it is empty.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // With no artist and no album the outer check guarantees a year, so this
                        // branch always adds it and the text never ends as "Song ()".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item gets its URI after the title and a space; with title "Song" and
                // uri "u" the text is "Song u", and a local item keeps just the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Asks the manager to LOAD the saved JSON playlist, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED, handled by adopting the
     * list, or PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.welronor.com.Audio93844.PlaylistManager.action.LOAD", null, this,
                Audio93844_PlaylistManager.class);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93844_playlist.json");
        intent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a stream item. With metadata, the song title is added under
     * the item title and the shoutcast block lists status, current and unique listeners, peak,
     * maximum and bitrate, one per line. The comparison with TrackMetadata.empty() is by
     * reference, so only that instance counts as no metadata. Artist, album and year are always
     * cleared, because this path has none of them.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // Item title "Radio" with song "X" gives "Radio", two line separators, then "X"; an
            // empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // A status of 0 selects the offline string; any other value selects online.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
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
     * Receives a fetch result. The in-flight state is cleared at once, and the dialog swap is
     * posted through mainHandler so it runs on the main thread whichever thread delivers the
     * result.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog, so the next showDialog(3)
                    // creates a fresh one through onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: primaryColor while shuffling, indicatorColor when sequential, and
     * the default branch gives any other mode the off look. The icon is replaced only in the
     * non-shuffle branches, so the shuffle case keeps whatever icon is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's list, then updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the message. Our list is
     * shuffled first; the service list is shuffled only when it is not equal to ours, so a list
     * held by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.equals(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in indicatorColor; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor, so the tint alone tells ALL_TRACKS from
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service and our playlist get the mode separately, since they can be different objects;
     * the indicator, the REPEAT_MODE preference and the toast then follow the same pattern as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * OK and Cancel share one listener that tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so a service playing another list still leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URL or for the URL in lastBadHtml; after a stream at "u" reports a bad
     * status page, asking info for "u" again gives false and the fetch is skipped.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Second stage of setting a sound, after write-settings is granted. The request is parked,
     * then, without storage write permission, a rationale dialog or a direct request follows; with
     * the permission, setItemAsSound runs with the type matching the code and the parked request
     * is cleared. The same code is the permission request code, so onRequestPermissionsResult maps
     * 1, 2 and 3 back to the same types.
     */
    private void requestSoundPermissionAndSet(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackId = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the rationale comes first; OK asks with the parked code,
            // and Cancel or dismissing clears the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio93844.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackId = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackId = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackId = -1;
    }

    // points the service at the given playlist, keeping the playing track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds an equal list only the player state is copied.
                // Otherwise a list that isSameAs the new one has its current track carried over,
                // and any other list makes the method return without replacing it.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when its row holds the service's
                    // current item; otherwise that item is searched in the new list with indexOf
                    // and then indexOfUri, so an item rebuilt by a reload is still found by its
                    // URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list, held an equal list or held the same list; in
            // each case it now gets the new one from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is created and reused, with its text replaced for each message; null or empty text
     * shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * First stage of setting a sound when the app cannot write system settings. On OK the system
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * continues with requestSoundPermissionAndSet using the parked code and row; Cancel or
     * dismissing clears them.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackId = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welronor.com"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackId = -1;
                    }
                });
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means no explicit color: the toolbar theme's text color becomes primaryColor,
     * and without a toolbar theme primaryColor keeps its previous value. indicatorColor is then
     * the toolbar's secondary text color based on primaryColor, or primaryColor itself. Each
     * control that is present gets its tint: shuffle and repeat take indicatorColor, the others
     * primaryColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        indicatorColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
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
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks one row and hands it to the ringtone service. The checks run in order: external
     * storage mounted, playlist present, valid row with an item, not a live stream, and for the
     * ringtone type a true hasNoCellular; each failure shows its own long toast and stops. The
     * service receives the item, the playlist folder and the ringtone type, and reports back to
     * SetRingtoneReceiver.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type goes through this test; notification and alarm sounds
                    // skip it.
                    if (!hasNoCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the current row, then, when the adapter has an item there and the service is known,
     * pushes the list to the service and starts its play action with the row. trackTitleView is
     * dropped so the next title update looks the view up again. Without an active binding it binds
     * with the same intent and lets onServiceConnected refresh the controls; otherwise it
     * refreshes them now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welronor.com.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state reflect the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild from the resource arrays. A playlist built with the path, the stored
     * modes and this activity's class is handed to the manager first, then the EXPAND intent
     * passes the four array resource ids, the JSON file name and a request to save afterwards. The
     * spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welronor.com.Audio93844.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio93844_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio93844/playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio93844_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93844_track_files);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93844_track_titles);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93844_track_descriptions);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93844_track_types);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio93844_playlist.json");
        intent.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved row. With both a playlist and a service, a pending autoplay row or flag starts
     * playback only when the service is stopped, or paused on a different list, so a paused
     * session of this list is not restarted; the request is consumed in either case.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93844));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: the test is stopped, or paused on another list.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode preferences use a fixed file name rather than per-activity storage, so every reader of
     * that name shares the same shuffle and repeat modes.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.welronor.com.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are used only when
     * readRepeatMode returns null, which happens only if getSharedPreferences returns null. With
     * nothing stored the read yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleMode();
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

    /**
     * The stored string must be a RepeatMode constant name or valueOf throws; setRepeatMode writes
     * mode.name(), which keeps that true.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same rule for PLAYLIST_MODE, which setShuffleMode fills with a ShuffleMode name; SEQUENTIAL
     * is the default when nothing is stored.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the activity's own preferences, separate from the mode file; a missing listIndex
     * scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * reports -1, plus the playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Guard used by the receivers and the controls: true only with a service and a playlist and
     * when isSameAs holds against the service's list, which may be a different object than ours.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasNoCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when there is no TelephonyManager or when the phone type is anything other than
        // PHONE_TYPE_NONE; the ringtone context entry and the ringtone branch of setItemAsSound
        // depend on it.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean shouldShowAds() {
        return adChecker.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the controls bar untouched; the foreground goes to
     * applyThemeColor, where -1 selects the toolbar text color.
     */
    @Override
    protected void applyThemeColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackground = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackground);
            }
        }

        applyThemeColor(foregroundColor);
    }

    /**
     * Builds the long-press menu for one row. The group id carries the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the row, which
     * onContextItemSelected reads back. An invalid row gets no entries, and the info entry needs
     * an actual item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasNoCellular()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    /**
     * A row tap plays that row; negative ids are ignored.
     */
    @Override
    public void onItemClick(int itemId) {
        if (itemId < 0) {
            return;
        }
        playTrack(itemId);
        getEventName();
        getString(R.string.Audio93844_activity_title);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio93844_activity_title);
    }

    @Override
    public void loadAds() {
        super.loadAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Return from the write-settings screen opened with code 50. The permission is checked again
     * rather than trusting resultCode; if granted and a request is parked, the storage-permission
     * stage runs, otherwise the parked request is dropped. Every code also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {  // MANAGE_WRITE_SETTINGS
            boolean allow;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                allow = Settings.System.canWrite(this);
            } else {
                allow = true;
            }

            if(allow) {
                if (pendingPermissionType != -1 && pendingTrackId != -1) {
                    requestSoundPermissionAndSet(pendingPermissionType, pendingTrackId);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play pushes our list into the service and starts its play action
     * at the current row, or row 0 without a playlist; pause and stop only send actions. Prev and
     * next go through the service when it plays this list; otherwise they only move our playlist's
     * cursor and redraw the rows, or show error_no_playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // start playback
            if (viewId == R.id.play) {
                // Play needs the service reference; before the first connection the tap does
                // nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.welronor.com.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getString(R.string.Audio93844_activity_title);
                }
            } else if (viewId == R.id.pause) {
                // pause playback
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                // stop playback
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {
                // move to previous when playing or paused
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // move to next when playing or paused
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles; any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Routes a context action by group id, with the item id as the row. Groups 1 to 6 match the
     * entries built in onCreateItemContextMenu; groups 11 to 19 cover download, cache and playback
     * actions. Each listed group returns true even when its preconditions fail, and only other
     * groups or an item id of -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {

            Intent i;
            int id = item.getGroupId();
            switch (id) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // A sound needs two grants, write-settings first through the system screen
                        // and then storage; this picks which stage to start.
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                case 4:
                    if (shareMenuEnabled) {
                        i = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listeningTo = buildListeningText(audioItem);
                                // An empty text, from an item with neither title nor URI, falls
                                // back to the app name inside listening_to.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeId));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    return true;
                // Info: remember the item and show the progress dialog; onPrepareDialog for id 3
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        // Download and play, only for a downloadable item that is not a live
                        // stream. A PLAY intent for the service carries the row, the playlist id,
                        // the manager's action prefix, the title and a pending LOAD intent; it is
                        // wrapped as a PendingIntent and given to the cache service's download
                        // call, or to a DOWNLOAD intent with AUTOPLAY true when the cache service
                        // is not bound.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // one made for another row does not match this one.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackName = item1.title;
                            Intent listIntent = new Intent("com.welronor.com.audio.action.PLAY", null, this, AudioService.class);
                            listIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", itemId);
                            listIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                listIntent.putExtra("com.welronor.com.extra.PLAYLIST_ID", playlist.id);
                            }
                            listIntent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio93844_PlaylistManager.getActionPrefix());
                            if (trackName != null && !trackName.isEmpty()) {
                                listIntent.putExtra("com.welronor.com.extra.TITLE", trackName);
                            }

                            Intent loadIntent = Audio93844_PlaylistManager.createLoadIntent(this, "Audio93844_playlist.json");
                            listIntent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pi = PendingIntent.getService(this, requestCode, listIntent, 0);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.download(item1.uri, false, true, pi);
                                } else {
                                    Intent dlIntent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.welronor.com.extra.FROM_URI", item1.uri);
                                    dlIntent.putExtra("com.welronor.com.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT", pi);
                                    startService(dlIntent);
                                }

                                getEventName();
                                getString(R.string.Audio93844_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The bound cache service is called directly; before it binds, the
                            // same request goes as a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                i = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.welronor.com.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.welronor.com.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                i = new Intent("com.welronor.com.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.welronor.com.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    return true;
                // For the current row of the list the service is playing, the position goes back
                // to 0 and the cache item size is set to 0; for any other row only the size is
                // set, which needs the cache service. Rows are redrawn only when one of these ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean sync = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            }
                            sync = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            sync = true;
                        }
                        if (sync) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio93844_activity_title);
                    return true;
                // Pause (16) and stop (17) act only on the row that is current in the list the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls into the stub, wires the buttons to onClick, sets up the list,
     * restores dialog and refresh state, then decides how the playlist arrives. With the manager
     * idle, an expandable list is requested asynchronously and any other list is built in place
     * from the resource arrays and shown at once. With the manager busy, only the refresh flags
     * and spinner are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio93844_activity_title);

        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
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

        // initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ResourceHelper.getThemeId(this);
        }
        boolean autoExpandOnStart = false;
        if (savedInstanceState != null) {
            // Restores the dialog state; a saved pendingItem means a fetch was interrupted, which
            // makes the playlist request below use a zero maximum age.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                autoExpandOnStart = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            final String status = savedInstanceState.getString("StatusText");
            statusText = status;
            if (status != null) {
                setTrackTitle(status);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        // The launch extras are read only on a fresh start, so recreation after a configuration
        // change does not autoplay again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Audio93844_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93844_track_types, R.array.Audio93844_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age 0 when an info dialog or fetch is being restored, 86400000
                // otherwise.
                requestPlaylistLoad(!showingTrackInfo && !autoExpandOnStart ? 86400000L : 0L);
            } else {
                // Not expandable: the list is built synchronously from the four resource arrays
                // with the stored modes and shown straight away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio93844/playlist_5";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio93844_track_files,
                        R.array.Audio93844_track_titles, R.array.Audio93844_track_descriptions,
                        R.array.Audio93844_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is loading, only a fresh start recomputes whether the refresh
            // action is needed; a recreated instance keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93844_track_types, R.array.Audio93844_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio93844_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color for the controls.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated layout kept in trackInfoView for onPrepareDialog to
     * fill; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the running fetch, clears the pending item and removes itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * The share action stays only when shareOptionEnabled is set, and refresh only when
     * needRefreshAction is set; a spinner requested before the menu existed starts now that
     * refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // if we don't want the menu item to show, delete it
        if (shareOptionEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any info fetch and stops the blink so neither keeps running once the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        textBlinker.stop();
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding, so refreshList returns to the same row
     * after PLAYLIST_EXPANDED. Shuffle entries leave handled false and so also reach the
     * superclass; repeat entries count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio93844_activity_title);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // stop playback
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.share:
                // With a prepared service the text is listening_to around the service's
                // now-playing text, plus " " and the URI for a remote item; a remote item with no
                // usable text gives the bare URI. Without a prepared service the playlist's
                // current item goes through buildListeningText, and an empty result falls back to
                // the app name.
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackName);
                    }

                    final AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(i);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row, player state and current index whenever the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For dialog 2 it sets the title, or track_has_no_title, and shows
     * the heading, line and text of artist, album, year, shoutcast and description only when that
     * field is non-empty. For dialog 3 it starts the fetch that suits pendingItem: stream
     * metadata, asset tags or file tags; with no pending item it removes dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description's
                        // height is known; it restores trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // A stream whose URL already failed skips the network and shows the info dialog
                // with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        // live stream: fetch the stream metadata
                        pendingItem = item;
                        final MetadataFetchTask.ResultListener metadataListener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {

                                showTrackInfoDialog(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A stream without a usable status page is not asked again.
                                if (code == MetadataFetchTask.NO_STATUS_PAGE || code == MetadataFetchTask.BAD_STATUS_PAGE) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(metadataListener);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    // Shared by the asset and file tasks. A result fills artist, album and year
                    // from the tags, falls back to the URI for an item without a title, and swaps
                    // the progress dialog for the info dialog; a null result only removes the
                    // progress dialog.
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {

                            infoTask = null;
                            pendingItem = null;

                            if (trackInfo != null) {
                                trackInfoTitle = item.title;
                                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                    trackInfoTitle = item.uri;
                                }
                                trackInfoAlbum = trackInfo.album;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoYear = trackInfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            } else {
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // Asset paths are relative to the playlist folder: folder "f" and uri "a.mp3"
                    // open "f/a.mp3", and a null or empty folder uses the URI as is. A failed open
                    // clears the fetch state and removes the progress dialog.
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetInfoTask.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read by its URI in a FileInfoTask.
                        final FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        infoTask = fileInfoTask;

                        fileInfoTask.execute(item.uri);
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens; any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                MenuItem menuItem = submenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                final Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission answer for codes 1 to 3; on grant the parked row is set as ringtone,
     * notification or alarm. grantResults can be empty when the request is interrupted, hence the
     * length check. The parked request is cleared afterwards for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackId = -1;
    }

    /**
     * For an expandable list on return from the stopped state: an EXPANDED status starts a fresh
     * expand, a SAVED status a reload with maximum age 86400000, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio93844_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back: the in-flight item, the last failed stream URL, the dialog
     * flag and fields, the refresh flags and the status text. The scroll offset is read from the
     * dialog only while it is showing; otherwise the key is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with the START action and the cache service, registers the three local
     * receivers once each, then refreshes the controls. Each of these is undone in onStop, so
     * nothing stays attached while the screen is stopped.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending prevents a second bind while the first connection is still outstanding.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent i = new Intent("com.welronor.com.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound too: cancelling a download and resetting a track's position
        // need it.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welronor.com.broadcast.STATE_CHANGED");
            filter.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
            filter.addAction("com.welronor.com.broadcast.TRACK_CHANGED");
            filter.addAction("com.welronor.com.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welronor.com.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welronor.com.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welronor.com.Audio93844.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welronor.com.Audio93844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welronor.com.Audio93844.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welronor.com.Audio93844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welronor.com.Audio93844.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services, unregisters the receivers, drops the cached views and
     * stops the spinner. Setting the receiver fields to null lets onStart register new ones.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio93844_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that never connected still has to be unbound, which is why bindPending is
        // included.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's records with files on
     * disk and with the player. A cached or DOWNLOADED record whose file is missing, or any such
     * record while caching is off, loses its flag or returns to NONE; a DOWNLOADED record with its
     * file gets the flag. With a service, QUEUED items are queued again when auto-download is on,
     * stale PLAYING or STREAMING records become STOPPED, and the current item gets STREAMING,
     * PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio93844 activity;

        @Override
        protected Object doInBackground(Object[] objects) {

            boolean updateUi = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean caching = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another list, so no item
                    // counts as current.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // With caching off, exists stays false, so every cached record
                                    // is treated as missing.
                                    boolean exists = false;
                                    if (caching && activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getItemPath(cacheItem.fileName);
                                        exists = new File(filePath).exists();
                                    }

                                    if (!exists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (caching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getItemPath(cacheItem.fileName);
                                        exists = new File(filePath).exists();
                                    }

                                    if (!exists) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(url, true);
                                    }

                                    updateUi = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autodownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !isCurrent)) {
                                    // A record left PLAYING or STREAMING for an item that is not
                                    // the one playing from this list is marked STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }

                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    playerState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    playerState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // record unchanged.
                                    continue;
                                }
                                activity.cacheService.setItemStatus(url, playerState);
                                updateUi = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (caching && activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getItemPath(cacheItem.fileName);
                                        exists = new File(filePath).exists();
                                    }

                                    if (!exists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (caching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getItemPath(cacheItem.fileName);
                                        exists = new File(filePath).exists();
                                    }

                                    if (!exists) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
            }

            return updateUi;
        }

        @Override
        protected void onPostExecute(Object result) {

            // result is the Boolean from doInBackground; the rows are redrawn only when a record
            // changed and the task was not cancelled.
            final boolean updateUi = (Boolean) result;
            if (!isCancelled() && updateUi && activity.recyclerView != null) {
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
     * Applies player broadcasts to the controls, but only while the service plays this playlist,
     * so events from another list leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.welronor.com.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.welronor.com.extra.STATE");
                    intent.getIntExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlayerState constant, or valueOf
                    // throws.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // zeroes the bar and time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetNowPlayingText();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (textBlinker != null) {
                                textBlinker.start();
                            }
                            break;
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            resetNowPlayingText();
                            break;
                        // Stopped zeroes the bar and time, shows play and blanks the title, except
                        // that the no_track placeholder is left in place.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            resetNowPlayingText();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws the rows so they reflect the new player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(action)) {
                    // show position
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track; a non-empty text arriving while the service
                    // is stopped becomes empty unless no_track is showing, matching the Stopped
                    // handling.
                    String nowPlaying = intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.welronor.com.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.welronor.com.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do right now
            } else if ("com.welronor.com.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do right now
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED both adopt the manager's current playlist with
     * the stored modes, sync it into the service, refresh the rows and indicators, and push it to
     * the service when the service had no list or the same one; LOADED also saves it and refreshes
     * the controls, EXPANDED stops the spinner. NOT_LOADED leads to an expand, and an ERROR with
     * status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welronor.com.Audio93844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the service's list is compared with the
                // previous list, not the new one.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the new list is adopted, so the stored choices override
                // whatever modes the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio93844_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (textBlinker != null) {
                                textBlinker.start();
                            }
                        }
                    }
                }
            } else {
                if ("com.welronor.com.Audio93844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.welronor.com.Audio93844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist pl = Audio93844_PlaylistManager.getCurrentPlaylist();
                    if (pl != null) {
                        playlist = pl;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);
                        refreshList();
                        updateModeIndicators();

                        if (updatePlayer) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    stopRefreshProgress();
                } else if ("com.welronor.com.Audio93844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.welronor.com.Audio93844.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusValue = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");
                    if (statusValue != null) {
                        // The STATUS extra must be a PlaylistStatus name, or valueOf throws.
                        final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                        switch (status) {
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
    }

}
