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
 * AudioActivity displays a list that allows the user to choose an audio track to play.
 */
public class Audioplayer_1597316607_17b314080a extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ClassNamesProvider, PlaylistAdapter.ItemClickListener {

    /**
     * Keys for saved instance state and preferences. Changing a value orphans state saved under
     * the old name.
     */
    private static final String LISTINDEX = "listIndex";
    private static final String PLAYERSTATE = "playerState";
    private static final String CURRENTTRACK = "currentTrack";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String START_PROGRESS_ON_REFRESH_ACTION = "StartProgressWhenActionReady";
    private static final String TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_LOAD_ATTEMPTED = "PlaylistIsExpandable";
    /**
     * One file shared by load, save and expand, including the reload intent handed to the cache
     * download.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1597316607_17b314080a_playlist.json";

    /**
     * Sentinel meaning no autoplay track is requested. autoPlayIndex returns to it once autoplay
     * is consumed.
     */
    private static final int PLAY_INDEX = -1;
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EVENT_CATEGORY = "Audio";

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Used for startActivityForResult. It is a separate channel from the permission request codes
     * 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu groups; the first three are also used as permission request codes.
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_SOUND = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_AUDIO_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_AUDIO_CACHE_DOWNLOAD = 12;
    private static final int MENU_AUDIO_CACHE_CANCEL = 13;
    private static final int MENU_AUDIO_CACHE_PLAY = 14;
    private static final int MENU_AUDIO_CACHE_PLAY_ALT = 15;
    private static final int MENU_AUDIO_CACHE_PAUSE = 16;
    private static final int MENU_AUDIO_CACHE_STOP = 17;
    private static final int MENU_AUDIO_CACHE_RESET = 18;
    private static final int MENU_AUDIO_CACHE_DELETE = 19;

    private static boolean firstLaunch = true;
    private String statusText;

    private int accentColor;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackComment;
    String trackPath;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile because the metadata listener writes it and the UI thread reads it in hasNewHtml.
     */
    volatile String metadataMessage;

    // Activity state variables.
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    int stationId = -1;

    // Views and view-related state variables.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    boolean trackInfoLoaded;

    private Playlist playlist;
    private InfoLoader serviceState;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Other state variables.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so all instances of this activity share one policy object.
     */
    private static AndromoActivity.AccessPolicy adHelper = new AndromoActivity.AccessPolicy();

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;

    private boolean timeVisibleToggle = false;
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    private int autoPlayIndex = PLAY_INDEX;

    @Override
    protected final String getActivityType() {
        return EVENT_CATEGORY;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audioplayer_1597316607_17b314080a_activity_title);
    }

    /**
     * For example, "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * This method is called to start refreshing the action bar menu refresh item when there
     * is a scan in progress.
     */
    private void startRefreshAnimation() {
        // With the menu item present, the call acts on it now and the deferred flag is cleared.
        // Otherwise the flag makes onCreateOptionsMenu call this again once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            // We were not able to start the rotation animation.
            // Setting this flag causes the animation to be started when the menu
            // item is created in onCreateOptionsMenu.
            refreshSpinning = true;
        }
    }

    /**
     * This method is called to stop the rotation animation in the action bar menu refresh item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // Clear this flag in case it was set by startRefreshAnimation.
        refreshSpinning = false;
    }

    /**
     * This method updates the UI used to display playback status.
     */
    private void updatePlaybackUi() {
        // Attempt to find the seekbar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // If we do not have a seekbar at this point then just return.
        if (seekBar == null) {
            // Returns early when the controls layout is missing. The seekbar is looked up again on
            // each call because onStop clears the field.
            return;
        }

        // Make sure that we have an audio service and that it's performing the right playlist.
        if (audioService == null || !isPlayingThisPlaylist()) {
            // If there's no audio service or it's performing another playlist, then all the
            // audio player controls must be disabled.
            seekBar.setEnabled(false);
            // With no service, or with another playlist playing, every control is reset to its
            // idle look and the list is redrawn with no current row.
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeAndStopBlink();

            // If the list of tracks is being displayed, redraw it to show that nothing is playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // We have an audio service and it is playing the same playlist as this UI.
            // Enable all the controls and update them to show the state of playback.

            seekBar.setEnabled(true);

            // Duration and position are read only once the service reports ready. Before that the
            // seekbar stays at 0.
            if (audioService.isPrepared()) {
                // Initialize the seekbar.
                int seekPosition;
                seekBar.setMax(audioService.getDuration());

                // If there is no track title being displayed or there is an unset title,
                // show the current track title.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    // The title is replaced only when none is shown or it is the placeholder. A
                    // stream title or error message set by a broadcast is kept. playTrack and
                    // onStop null trackTitleView to force this refresh.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Initialize the seekbar and current time display.
                seekPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so the display falls back to 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Initialize the total time display.
                String timeString;
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    timeString = TimeFormatter.format(totalTime);
                } else {
                    timeString = "0:00";
                }
                setTotalTimeText(timeString);

                // If the track is playing, start the UI update timer.
                if (audioService.isPlaying()) {
                    // Starts the one-second loop in progressRunnable, which keeps itself running
                    // while playback continues.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // We haven't started playback. Reset the seekbar so nothing shows.
                seekBar.setProgress(0);
            }

            // Set the seekbar change listener.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags are acted on. Seeking happens only when this playlist is the one
                // playing, but the time label follows the thumb in either case.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update the Pause and Play buttons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent startIntent = new Intent("com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1597316607_17b314080a_PlaylistManager.class);
        startIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        // Set up the PlaylistManager for saving the current playlist.
        Audioplayer_1597316607_17b314080a_PlaylistManager.setCurrentPlaylist(playlist);

        // The service is started only after setCurrentPlaylist above, so it finds the playlist to
        // save. Reversing the two steps would save whatever list was handed over before.
        startService(startIntent);
    }

    // Determines whether the player is playing the playlist shown by this activity.
    private boolean isPlayingThisPlaylist() {
        // We need both the player state and our current playlist for a comparison
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The timer can stop while the time is hidden, so visibility is forced back to VISIBLE
     * afterwards.
     */
    private void showTimeAndStopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Builds the "listening to" text. A title with album, artist and year gives "Title (Album,
     * Artist, Year)". For example, title "Song", album "A", no artist and year "1999" give "Song
     * (A, 1999)". A web URI follows after a space. Without a title, only the URI is used. A null
     * item gives an empty inner string.
     */
    private String getListeningToText(AudioItem playing) {
        String trackDisplay = "";

        if (playing != null) {
            String title;
            String album;
            String artist;
            String year;

            title = playing.title;
            if (title != null && title.length() > 0) {
                album = playing.album;
                artist = playing.artist;
                year = playing.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String audioInfo = title;

                if (hasAlbum || hasArtist || hasYear) {
                    audioInfo = title + " (";

                    if (hasAlbum) {
                        audioInfo += album;

                        if (hasArtist) {
                            audioInfo += ", " + artist;
                        }

                        if (hasYear) {
                            audioInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        audioInfo += artist;

                        if (hasYear) {
                            audioInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        audioInfo += year;
                    }

                    audioInfo += ")";
                }

                if (playing.isRemote()) {
                    if (audioInfo.length() > 0) {
                        audioInfo += " ";
                    }

                    audioInfo += playing.uri;
                }

                trackDisplay = audioInfo;
            } else {
                title = playing.uri;
                if (title != null && title.length() > 0) {
                    trackDisplay = playing.uri;
                }
            }
        }

        // A non-empty built text is wrapped by R.string.listening_to.
        return trackDisplay.length() > 0 ? getString(R.string.listening_to, trackDisplay) : trackDisplay;
    }

    /**
     * maxAge is in milliseconds. A saved playlist older than maxAge is not used.
     */
    private void loadPlaylist(long maxAge) {
        Intent startIntent = new Intent("com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1597316607_17b314080a_PlaylistManager.class);
        startIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        startIntent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(startIntent);
    }

    /**
     * Fills the track info fields for the dialog. TrackMetadata.empty() is recognized by
     * reference. When metadata has a song title, it follows the track title after a blank line.
     */
    private void showTrackInfo(final AudioItem audio, TrackMetadata metadata) {
        String shoutcastInfo;

        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackTitle = audio.title;

            // Set empty Shoutcast Info
            shoutcastInfo = "";
        } else {
            String newline = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackTitle = audio.title + newline + newline + metadata.getSongTitle();
            } else {
                trackTitle = audio.title;
            }

            // A non-zero status reads as online. Listener counts and bitrate follow, one per line.
            shoutcastInfo = getString((metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                    + newline +

                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + newline +

                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + newline +

                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + newline +

                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        }

        trackComment = shoutcastInfo;
        // Artist, album and year are always empty here, so onPrepareDialog hides those rows.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackPath = audio.description;
    }

    /**
     * Clears the pending lookup and, on the UI thread, replaces the progress dialog with the
     * track info dialog.
     */
    void postTrackInfo(final AudioItem audio, final TrackMetadata metadata) {
        // Runs from the lookup task's listener, so the pending fields are cleared at once. The
        // dialog swap is posted to the UI thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(audio, metadata);
                    // The scroll is reset so new info opens at the top. A restored scroll applies
                    // only when the activity is re-created.
                    trackInfoScrollY = 0;
                    trackInfoLoaded = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(audio.uri);
                }
            });
        }
    }

    /**
     * Clears the track info fields before a result fills them, and ends the lookup: its task and
     * item are dropped, so a cancel of the progress dialog finds nothing to stop.
     */
    void clearTrackInfo() {
        trackTitle = trackArtist = trackAlbum = trackYear = trackComment = trackPath = "";
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The track info dialog opens at the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only while this screen's
     * playlist is the one playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingThisPlaylist());

        // If there is no play button, try to find it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Set the play button's visibility.
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // If there is no pause button, try to find it.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // Set the pause button's visibility.
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Checks whether a cache entry's file exists on disk.
    private boolean isCachedFileAvailable(String fileName) {
        // A null or empty file name, or no bound cache service, counts as not cached.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Returns false for null, so an item without a URI takes the same path as a stream already
     * known to have no metadata.
     */
    private boolean hasNewHtml(String html) {
        // Return false if html is null so we don't get a NullPointerException below.
        if (html == null) {
            return false;
        }

        return !html.equals(metadataMessage);
    }

    /**
     * Handles the runtime permission required to set a ringtone or sound.
     *
     * @param requestCode Value passed to requestPermissions to initiate user prompt
     * @param position    The position of the item in the playlist
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        // Set up values for use by onRequestPermissionsResult().
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Check for WRITE_EXTERNAL_STORAGE permission.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // If the user previously denied this permission then show a message
                // explaining why this permission is needed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Positive asks the system again, using the request code stored at
                                // entry. Negative, any other button and cancelling all drop the
                                // pending request.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Try again to get the permission needed by calling
                                        // onRequestPermissionsResult() to handle the response.
                                        ActivityCompat.requestPermissions(Audioplayer_1597316607_17b314080a.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear the current requested operation to cancel it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Clear the current requested operation to cancel it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request permission to write to external storage by calling
                // onRequestPermissionsResult() to handle the response.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Any request code other than the three MENU_SET values does nothing but clear the
                // pending state.
                case MENU_SET_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_SET_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_SET_ALARM:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the current requested operation.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Brings the service's copy of the playlist in line with the given playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.prepare();

            // The identity test is against the playlist field, not newPlaylist. The receivers
            // assign the field before calling, so in practice both are the same object.
            if (!servicePlaylist.equals(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // Position the new playlist at the matching original track or URI.
                int track = servicePlaylist.getCurrentIndex();

                // The service's index is trusted only when it is set and still points at the item
                // the service is actually playing. Otherwise the playing item is looked up in the
                // new list, first by object and then by URI.
                if (track == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(track),
                                audioService.getCurrentItem())) {
                    AudioItem nowPlaying = audioService.getCurrentItem();

                    if (nowPlaying != null) {
                        // Try to find the item by object or URI.
                        track = newPlaylist.indexOf(nowPlaying);

                        if (track == -1) {
                            track = newPlaylist.indexOfUri(nowPlaying.uri);
                        }
                    } else {
                        track = -1;
                    }
                }

                // An index of -1, or one outside the new list, leaves the new playlist's current
                // index unchanged.
                if (newPlaylist.isValidIndex(track)) {
                    newPlaylist.setCurrentIndex(track);
                }
            }

            // Match the playlist status since the UI doesn't copy it.
            newPlaylist.playerState = audioService.getState();
        }

        // This is reached both when the service had no playlist and after repositioning, so the
        // service always holds newPlaylist afterwards.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Expands the list of audio tracks by retrieving file information from the server.
     */
    private void expandPlaylist() {
        // Construct an intent to start the playlist expansion.
        final Intent startIntent = new Intent("com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1597316607_17b314080a_PlaylistManager.class);

        // Create the playlist to expand. This happens on the UI thread, though the
        // expansion itself happens on another thread.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This path must stay the same as the one in onCreate's non-expandable branch, so both
        // ways of building the list produce the same playlist.
        expander.path = "Audioplayer_1597316607_17b314080a/playlist_25";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // The expander-built playlist is handed over through the manager's static slot before
        // startService. The expansion itself then fills it on another thread.
        Audioplayer_1597316607_17b314080a_PlaylistManager.setCurrentPlaylist(expander.build());

        // Put parameters into the intent.
        startIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1597316607_17b314080a_track_files);
        startIntent.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1597316607_17b314080a_track_titles);
        startIntent.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1597316607_17b314080a_track_descriptions);
        startIntent.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1597316607_17b314080a_track_types);

        startIntent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // SAVE_AFTER_EXPANDING makes the expanded list land in PLAYLIST_FILE. loadPlaylist and
        // onRestart read it from there later.
        startIntent.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the expand operation.
        startService(startIntent);

        // Start the rotation animation on the action bar refresh icon.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and starts any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Attach a new adapter to populate the list.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audioplayer_1597316607_17b314080a));
        } else {
            // Refresh the list with the new data.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // If the playlist failed to expand or load then just return to avoid a crash.
        if (playlist == null || audioService == null) {
            // Without a playlist or a bound service, autoplay is left pending. onServiceConnected
            // starts it once the service binds.
            return;
        }

        // See if we need to start autoplay.
        if (autoPlayIndex >= 0) {
            // Playback that is already running, or paused on this same playlist, is not
            // interrupted by autoplay.
            boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());

            // If we are stopped, or paused on another playlist, restart playback.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylistCurrent)) {
                playTrack(autoPlayIndex);
            }

            // We need to handle these things only once.
            autoPlayIndex = PLAY_INDEX;
        } else {
            // Without an explicit index, track 0 is started only if autoPlayPending was set.
            if (!autoPlayPending) {
                return;
            }

            boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());

            // If we are stopped, or paused on another playlist, restart playback.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylistCurrent)) {
                playTrack(0);
            }
        }

        // Reached after the explicit-index branch too, so both autoplay requests are consumed
        // together.
        autoPlayPending = false;
    }

    /**
     * The modes are kept in this named preferences file. The list position lives in the activity's
     * own preferences.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.welronor.com.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when preferences are unavailable. In that case the
     * playlist, then the service, then OFF supply the mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Retrieve the repeat mode from preferences.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        // If we could not load a valid repeat mode, use the one from the playlist or the service.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Retrieve the shuffle mode from preferences.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        // If we could not load a valid shuffle mode, use the one from the playlist or the service.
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

    private Playlist.RepeatMode loadRepeatMode() {
        // Load the repeat mode using the REPEAT_MODE_KEY from the app's preferences.

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String repeatModeString = preferences
                    .getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // A stored name that matches no RepeatMode makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Load the shuffle mode using the PLAYLIST_MODE_KEY from the app's preferences.

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String shuffleModeString = preferences
                    .getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that matches no ShuffleMode makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return shuffleMode;
    }

    /**
     * Restores the first fully visible row saved by saveListState. The default is row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt(LISTINDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, which occurs for an empty or unlaid list, is stored as row 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putInt(LISTINDEX, listIndex);

                // Save the current playlist state.
                if (playlist != null) {
                    editor.putString(PLAYERSTATE, playlist.playerState.name());
                    editor.putInt(CURRENTTRACK, playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result;

        // Before API 23 (M) the WRITE_SETTINGS permission is granted at install time, so no check
        // is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone being available.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Defines what happens when the service has been created and is ready to be used.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Get the AudioService object so we can call its methods.
            Audioplayer_1597316607_17b314080a.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Indicate that the audio service is bound and ready for use.
            Audioplayer_1597316607_17b314080a.this.serviceBound = true;

            // Update the playback UI to show the current state.
            updatePlaybackUi();

            // Blink the time if the player is paused upon binding.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Sync the playlist with the service.
            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty playlist that isSameAs ours, the
                // screen adopts the service's object. The list, the play index and the shuffle
                // order then come from one instance. An empty or missing service playlist is
                // replaced by ours. A different non-empty playlist is left playing untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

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

                // Play the requested track or start with track 0.
                if (autoPlayIndex >= 0) {
                    // An explicit track index takes priority over autoPlayPending. Both are
                    // cleared so that a later refreshList does not start the same playback again.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = PLAY_INDEX;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode icons are refreshed last, because getRepeatMode and getShuffleMode can fall
            // back on the service once it is bound.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audioplayer_1597316607_17b314080a.this.serviceBound = false;
        }
    };

    /**
     * Defines what happens when the cache service has been created and is ready to be used.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Get the AudioCacheService object so we can call its methods.
            Audioplayer_1597316607_17b314080a.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // Indicate that the cache service is bound and ready for use.
            Audioplayer_1597316607_17b314080a.this.cacheBound = true;

            // The current cache file is set before mergeAndDeleteCache runs with the per-activity
            // file name.
            Audioplayer_1597316607_17b314080a.this.cacheService.setCurrentFile("audio_cache.dat");
            Audioplayer_1597316607_17b314080a.this.cacheService.mergeAndDeleteCache("Audioplayer_1597316607_17b314080a_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The saved service state belongs to the disconnecting cache service, so it is dropped
            // with it.

            // Clear the saved service state because it's tied to the service that's
            // disconnecting.
            Audioplayer_1597316607_17b314080a.this.serviceState = null;
        }
    };

    /**
     * Each tick flips the current time's visibility. The toggle starts false, so the first tick
     * hides the time. showTimeAndStopBlink forces it visible again when blinking ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisibleToggle
                        ? View.VISIBLE : View.INVISIBLE);
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });

    /**
     * Reschedules itself every second only while the service reports playing. onStop nulls
     * seekBar, which ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                // Update the seekbar position.
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // If the track is in playback, schedule the next update.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Defines a receiver class for receiving broadcast messages from a {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override()
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are ignored unless the service is playing this screen's playlist, because
            // they describe another screen's playback.
            final String intentAction = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // If this isn't the playing playlist or there's no
                // current playlist, we can't do anything here.
                return;
            }

            if ("com.welronor.com.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.welronor.com.extra.STATE");
                intent.getIntExtra("com.welronor.com.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlayerState. valueOf throws on any
                // other value.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        // Set the track title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Enable the Pause button and disable the Play button.
                        updatePlayPauseButtons(true);

                        // Show the time and stop the blinker.
                        showTimeAndStopBlink();

                        // Reset the audio controls seekbar.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset current time display to 0.
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Always clear the play progress seekbar when we stop.

                        if (seekBar == null) {
                            // The seekbar is looked up again because onStop nulls it and a stop
                            // can arrive before updatePlaybackUi runs.
                            seekBar = (SeekBar) Audioplayer_1597316607_17b314080a.this.findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset current time display to 0:00.
                        setCurrentTimeText("0:00");

                        // Enable the Play button and disable the Pause button.
                        updatePlayPauseButtons(false);

                        // Show the time and stop the blinker.
                        showTimeAndStopBlink();

                        // If there is a track title that is not set to the
                        // no track message then clear it.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // A shown title is cleared when playback stops. The placeholder is
                            // left in place.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();

                        // Enable the Pause button and disable the Play button.
                        updatePlayPauseButtons(true);

                        // Show the time and stop the blinker.
                        showTimeAndStopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the time while paused.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the list display.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after any state change so the rows' playing markers follow
                // the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Only respond to these if we have a seekbar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Get the stream description
                String description =
                        intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");

                // Show the text in a TextView
                if (description != null && description.length() != 0) {

                    // If we're stopped and a title is shown, clear it.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                        // Stream text that arrives after a stop does not bring back a title that
                        // was just cleared.
                        description = "";
                    }

                } else {
                    // Empty or missing text shows the no-track placeholder.
                    description = getString(R.string.no_track);
                }

                setTrackTitle(description);
            } else if (!"com.welronor.com.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.welronor.com.broadcast.ERROR".equals(intentAction)) {
                // Only ERROR shows a message. A null message leaves the title unchanged.
                String errorMessage =
                        intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Defines a receiver class for receiving broadcast messages from a {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override()
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Defines a receiver class for receiving broadcast messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override()
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.welronor.com.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Defines a receiver class for receiving broadcast messages from a PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override()
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();

            if ("com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // The service gets the new playlist only if it is not playing another one.
                boolean playlistMatch = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // Read modes from preferences and let
                // the UI override the playlist values.
                Playlist.RepeatMode rMode = getRepeatMode();
                // The modes are read before the playlist field is replaced. If preferences give no
                // value, the fallback in getRepeatMode and getShuffleMode reads the outgoing
                // playlist, not the one just loaded. The result then overrides the modes stored in
                // the loaded playlist.
                Playlist.ShuffleMode sMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1597316607_17b314080a_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    // syncServicePlaylist runs before refreshList so that any autoplay started by
                    // refreshList sees the service already holding the new list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is written back to PLAYLIST_FILE with the modes from this
                    // screen applied.
                    savePlaylist();

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Blink the time if the player is paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Try expanding the playlist only.
                expandPlaylist();
            } else if ("com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same ordering as the loaded branch: the match is computed against the old
                // playlist before the expanded one is assigned.
                boolean playlistMatch = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // Read modes from preferences and let
                // the UI override the playlist values.
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();

                Playlist expandedPlaylist = Audioplayer_1597316607_17b314080a_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops even when no expanded playlist was available, so the
                // spinner never outlives the expansion.
                stopRefreshAnimation();
            } else if (!"com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Handle the error if we have a name for it.
                String statusName = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The status extra must be a PlaylistStatus name, because valueOf throws on
                    // any other string. A missing extra is skipped by the null check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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
     * A primary of -1 keeps the current accent color. The secondary value goes to
     * applyThemeColors, where -1 means the theme color.
     */
    @Override
    protected final void applyThemeColors(int primary, int secondary) {
        if (primary != -1) {
            accentColor = primary;

            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }
        }

        applyThemeColors(secondary);
    }

    /**
     * Defines an action to take when a dialog needs to be created.
     *
     * @param id The dialog ID.
     */
    @Override()
    protected Dialog onCreateDialog(final int id) {
        // Dialogs are cached per id until removeDialog. Both closing paths clear trackInfoLoaded,
        // so a rotation does not reopen the dialog.
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Display the audio object information in a dialog.
                LayoutInflater lf = LayoutInflater.from(this);
                trackInfoView = lf.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override()
                            public void onClick(final DialogInterface dialog, final int which) {
                                trackInfoLoaded = false;
                            }
                        });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override()
                    public void onCancel(final DialogInterface dialog) {
                        trackInfoLoaded = false;
                    }
                });

                dialog = builder.create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Put up a progress indicator while getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override()
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling mid-lookup stops the task and removes the dialog, so the next
                        // request creates a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // Remove the dialog to avoid a possible leak.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override()
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override()
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override()
    public final void loadAds() {
        super.loadAds();

        // Show the ad for free version.
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Called once the activity is created.
     *
     * @param savedInstanceState Any previously saved state that should be applied to the
     *                           activity.
     */
    @Override()
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the screen title.
        setActivityTitle(R.string.Audioplayer_1597316607_17b314080a_activity_title);

        // Inflate the media controls.
        ViewStub viewStub = (ViewStub)
                findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated root keep the id from its own layout instead of taking
            // the stub's id, so lookups of R.id.music_controls keep working.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            // Be prepared for inflate to fail.
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Now we can reference the button controls.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        Intent intent;

        // Lookup Views.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row changes do not alter the RecyclerView's own size, so setHasFixedSize lets layout
        // skip re-measuring it.
        recyclerView.setHasFixedSize(true);

        // Initialize the list layout manager.
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackInfoTitle = false;

        // Resolved once. A value other than -1 is kept.
        if (stationId == -1) {
            stationId = ResourceHelper.getThemeId(this);
        }

        // Restore any state we saved at the last instantiation of this class.
        if (savedInstanceState != null) {
            // showingTrackInfoTitle is true when the dialog was showing or a lookup was in flight.
            // Either case makes the playlist load refuse older saved copies.
            trackInfoLoaded = savedInstanceState.getBoolean(SHOWING_TRACKINFO);
            showingTrackInfoTitle = trackInfoLoaded;
            metadataMessage = savedInstanceState.getString(LAST_BAD7_HTML);
            // Non-null only if onSaveInstanceState stored an item. That happens only while a
            // lookup was pending.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACKINFO);
            if (pendingTrackItem != null) {
                showingTrackInfoTitle = true;
            }

            trackTitle = savedInstanceState.getString(TRACKINFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACKINFO_YEAR);
            trackComment = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
            trackPath = savedInstanceState.getString(TRACKINFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_ON_REFRESH_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_LOAD_ATTEMPTED);
        }

        // Read the intent that was used to start this activity.
        intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // A missing extra gives -1, which equals PLAY_INDEX and means no autoplay track was
            // requested.
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // A load or expansion that is already running, for example across a rotation, is not
        // started twice. Its result arrives through PlaylistManagerReceiver, which onStart
        // registers.
        if (!Audioplayer_1597316607_17b314080a_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audioplayer_1597316607_17b314080a_track_types,
                            R.array.Audioplayer_1597316607_17b314080a_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist; don't accept an older saved one
                // if track info was being shown.
                if (!trackInfoLoaded && !showingTrackInfoTitle) {
                    // maxAge is in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
                    // day. A saved playlist older than that is not accepted.
                    loadPlaylist(24 * 60 * 60 * 1000);
                } else {
                    // A maxAge of 0 refuses any saved copy while the track info dialog or its
                    // lookup is being restored.
                    loadPlaylist(0);
                }
            } else {
                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audioplayer_1597316607_17b314080a/playlist_25";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audioplayer_1597316607_17b314080a_track_files, R.array.Audioplayer_1597316607_17b314080a_track_titles,
                        R.array.Audioplayer_1597316607_17b314080a_track_descriptions, R.array.Audioplayer_1597316607_17b314080a_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();

                playlist = tracks.build();

                refreshList();
            }
        } else {
            // On re-creation the flags come from the bundle. They are recomputed only on a fresh
            // start, when there is no bundle to restore them from.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audioplayer_1597316607_17b314080a_track_types,
                                R.array.Audioplayer_1597316607_17b314080a_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Rotation during an expansion keeps the refresh icon spinning. If the menu item does
            // not exist yet, the spin is deferred.
            if (Audioplayer_1597316607_17b314080a_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad for free version.
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Retrieve the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize the color values.
        applyThemeColors(-1);
    }

    /**
     * Prepare a dialog that has been created.
     *
     * @param id     ID of the dialog that has been created.
     * @param dialog The dialog to prepare.
     */
    @Override()
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog has already been closed, so stale fields are not shown
                // when it is restored.
                if (trackInfoLoaded) {
                    updateTrackInfoView();
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Starts the lookup that fits the item type. Live streams fetch stream metadata,
                // assets are read through an AssetFileDescriptor, and other items are read by URI.
                // The listeners and runnables are this screen's small files
                // Audioplayer_1597316607_17b314080a$16…$19.
                final AudioItem audio = pendingTrackItem;

                if (audio == null) {
                    // If there's no selected file,
                    // quit here without involving AsyncTask.
                    if (handler != null) {
                        // Dismissal is posted rather than done inline, so it runs after showDialog
                        // has finished showing the dialog that is being prepared here.
                        handler.post(new Audioplayer_1597316607_17b314080a$19(this));
                    }

                    return;
                }

                if (audio.type.isLiveStream()) {
                    // A stream URI that last returned no metadata is not fetched again. Its dialog
                    // opens straight away with empty metadata.
                    if (hasNewHtml(audio.uri)) {
                        pendingTrackItem = audio;

                        // A stream without a status page is recorded in metadataMessage, so that
                        // the next request for it skips the network fetch.
                        MetadataFetchTask.ResultListener trackInfoListener = new Audioplayer_1597316607_17b314080a$16(this, audio);

                        MetadataFetchTask fetchTask = new MetadataFetchTask(trackInfoListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audio.uri});
                        return;
                    }

                    postTrackInfo(audio, TrackMetadata.empty());
                    return;
                }

                pendingTrackItem = audio;

                // A file's info shows its tags and no stream status.
                TrackInfoCallback listener = new Audioplayer_1597316607_17b314080a$17(this, audio);

                if (audio.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String assetPath;
                        String fileName = audio.uri;

                        String folder = playlist != null ? playlist.folder : null;

                        // The asset path gets the playlist's folder as a prefix when there is one.
                        // For example, folder "tracks" and file "a.mp3" give "tracks/a.mp3". A
                        // null or empty folder leaves the file name as it is.
                        if (folder == null ||
                                ("").equals(folder)) {
                            assetPath = fileName;
                        } else {
                            assetPath = folder + "/" +
                                    fileName;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // When the asset cannot be opened, the pending state is cleared so that a
                        // saved instance does not try to reopen the lookup.
                        trackInfoTask = null;

                        pendingTrackItem = null;

                        // The dialog then shows the item's own title and path.
                        if (handler != null) {
                            handler.post(new Audioplayer_1597316607_17b314080a$18(this, audio));
                        }
                        return;
                    }
                }

                FileInfoTask fileTask = new FileInfoTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{audio.uri});
                break;

            default:
                break;
        }
    }

    /**
     * Fills the track info dialog's views from trackTitle, trackArtist, trackAlbum, trackYear,
     * trackComment and trackPath; a row without a value is hidden.
     */
    void updateTrackInfoView() {
        if (trackInfoView == null) {
            return;
        }

        TextView titleView, artistView, albumView, yearView,
                shoutcastView, descriptionView;
        View artistHeadingView, albumHeadingView, yearHeadingView,
                shoutcastHeadingView, descriptionHeadingView;
        View artistLineView, albumLineView, yearLineView,
                shoutcastLineView, descriptionLineView;

        titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            String title = trackTitle;

            if (title == null || title.length() <= 0) {
                title = getString(R.string.track_has_no_title);
            }

            titleView.setText(title);
        }

        artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        artistLineView = trackInfoView.findViewById(R.id.artist_line);
        artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist == null || trackArtist.length() <= 0) {
            // Hide the artist fields if there's no artist info.
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        } else {
            // Otherwise display it.
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(trackArtist);
                artistView.setVisibility(View.VISIBLE);
            }
        }

        albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        albumLineView = trackInfoView.findViewById(R.id.album_line);
        albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum == null || trackAlbum.length() <= 0) {
            // Hide the album fields if there's no album info.
            if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
                albumLineView.setVisibility(View.GONE);
            }
            if (albumView != null) {
                albumView.setVisibility(View.GONE);
            }
        } else {
            // Otherwise display it.
            if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
                albumLineView.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
                albumView.setText(trackAlbum);
                albumView.setVisibility(View.VISIBLE);
            }
        }

        yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        yearLineView = trackInfoView.findViewById(R.id.year_line);
        yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear == null || trackYear.length() <= 0) {
            // Hide the year fields if there's no year info.
            if (yearHeadingView != null) {
                yearHeadingView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
                yearLineView.setVisibility(View.GONE);
            }
            if (yearView != null) {
                yearView.setVisibility(View.GONE);
            }
        } else {
            // Otherwise display it.
            if (yearHeadingView != null) {
                yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
                yearLineView.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
                yearView.setText(trackYear);
                yearView.setVisibility(View.VISIBLE);
            }
        }

        shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackComment == null || trackComment.length() <= 0) {
            // Hide the Shoutcast info heading if
            // there's no Shoutcast info
            if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
                shoutcastView.setVisibility(View.GONE);
            }
        } else {
            // Otherwise display it.
            if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
                shoutcastView.setText(trackComment);
                shoutcastView.setVisibility(View.VISIBLE);
            }
        }

        descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackPath == null || trackPath.length() <= 0) {
            // Hide the description heading if
            // there's no description text
            if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
                descriptionView.setVisibility(View.GONE);
            }
        } else {
            // Otherwise display it.
            if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.VISIBLE);
            }

            if (descriptionView != null) {
                descriptionView.setText(trackPath);
                descriptionView.setVisibility(View.VISIBLE);

                final ScrollView scrollview = (ScrollView)
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    scrollview.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted so the scroll happens after layout, when the content
                            // height is known. Scrolling earlier would have no content to
                            // scroll.
                            scrollview.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * The item id carries the playlist position and the group id carries the action. Both are set
     * by onCreateItemContextMenu.
     */
    @Override()
    public boolean onContextItemSelected(MenuItem item) {
        // Retrieve the context menu information.
        int position = item.getItemId();

        // Validate the position.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();

        switch (menuGroup) {
            case MENU_TRACK_INFO:
                // Show details for the selected track.
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);

                    if (infoItem != null) {
                        pendingTrackItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_SET_RINGTONE:
                // Set the ringtone.
                if (ringtoneMenuEnabled) {
                    // Make sure the write settings permission is granted.
                    if (canWriteSettings()) {
                        // The WRITE_SETTINGS permission is checked first. Storage permission
                        // follows inside setRingtoneWithPermission.
                        setRingtoneWithPermission(MENU_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_RINGTONE, position);
                    }
                }
                break;

            case MENU_SET_SOUND:
                // Set the notification sound.
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_SET_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_SOUND, position);
                    }
                }
                break;

            case MENU_SET_ALARM:
                // Set the alarm sound.
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_ALARM, position);
                    }
                }
                break;

            case MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String text = getListeningToText(shareItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    ResourceHelper.getAppName(this, stationId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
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

            case MENU_AUDIO_CACHE_DOWNLOAD_AND_PLAY:
                // Download the item in the background and play it when the download is done.
                if (playlist != null) {
                    AudioItem downloadAudioItem = playlist.getItem(position);
                    if (downloadAudioItem != null && downloadAudioItem.isDownloadable()
                            && !downloadAudioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. Otherwise
                        // PendingIntents that differ only in extras would match and replace one
                        // another.
                        int requestCode = IdGenerator.next();
                        Playlist targetPlaylist = playlist;
                        String title = downloadAudioItem.title;

                        // Create intent to start playback after the item downloads.
                        Intent autoplayIntent = new Intent("com.welronor.com.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            autoplayIntent.putExtra("com.welronor.com.extra.PLAYLIST_ID",
                                    targetPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1597316607_17b314080a_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.welronor.com.extra.TITLE", title);
                        }
                        // A nested PendingIntent lets the service reload PLAYLIST_FILE before
                        // playing the download, in case this screen is gone by then.
                        Intent loadIntent = Audioplayer_1597316607_17b314080a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        autoplayIntent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent autoplayPendingIntent =
                                PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise it
                            // is started with the same autoplay request in intent extras.
                            if (cacheService != null) {
                                // Tell the cache service to download the item.
                                cacheService.download(downloadAudioItem.uri, false,
                                        true, autoplayPendingIntent);
                            } else {
                                // Start the cache service to handle the download.
                                Intent downloadIntent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                // Put in the extras needed to start the download.
                                downloadIntent.putExtra("com.welronor.com.extra.FROM_URI",
                                        downloadAudioItem.uri);
                                downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT",
                                        autoplayPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audioplayer_1597316607_17b314080a_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_AUDIO_CACHE_DOWNLOAD:
                // Download the audio item without playing it.
                if (playlist != null) {
                    AudioItem downloadAudioItem = playlist.getItem(position);
                    if (downloadAudioItem != null && downloadAudioItem.isDownloadable()
                            && !downloadAudioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(downloadAudioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            // Put in the extras needed to start the download.
                            downloadIntent.putExtra("com.welronor.com.extra.FROM_URI",
                                    downloadAudioItem.uri);
                            downloadIntent.putExtra("com.welronor.com.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case MENU_AUDIO_CACHE_CANCEL:
                // Stop the download of the audio item.
                if (playlist != null && cacheService != null) {
                    AudioItem downloadAudioItem = playlist.getItem(position);
                    if (downloadAudioItem != null) {
                        cacheService.cancelDownload(downloadAudioItem.uri);
                    }
                }
                break;

            case MENU_AUDIO_CACHE_PLAY:
            case MENU_AUDIO_CACHE_PLAY_ALT:
                // Start playing the audio item.
                playTrack(position);
                getEventName();
                getString(R.string.Audioplayer_1597316607_17b314080a_activity_title);
                break;

            case MENU_AUDIO_CACHE_PAUSE:
                // Pause the audio item if it is the one playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist that is playing.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case MENU_AUDIO_CACHE_STOP:
                // Stop the audio item if it is the one playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case MENU_AUDIO_CACHE_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        // Resetting the current track also rewinds the player. Any row gets its
                        // cached size set to 0.
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    // Redraw the list if anything changed.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_AUDIO_CACHE_DELETE:
                // Delete the audio item from the cache.
                if (playlist != null) {
                    AudioItem deleteAudioItem = playlist.getItem(position);
                    if (deleteAudioItem != null) {
                        // Without a bound cache service, the delete is sent as a service start so
                        // it still happens.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.welronor.com.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.welronor.com.extra.FROM_URI", deleteAudioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(deleteAudioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets an item as a ringtone, notification sound or alarm tone.
     *
     * @param position The track position in the playlist.
     * @param type     The kind of ringtone to set (ringtone, notification, or alarm).
     */
    private void setAsRingtoneOrSound(int position, int type) {
        // The checks run in order: storage mounted, item present, not a live stream, then
        // telephony, which applies to ringtones only. Each failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // Start with the file for the selected track, if any.
            AudioItem audio = null;

            if (playlist.isValidIndex(position)) {
                audio = playlist.getItem(position);
            }

            if (audio == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Issue an error if the track is a live stream.
            if (audio.type.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type));
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            // A ringtone can only be set on a device with telephony.
            if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast toast = Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            // Create and issue the intent to set the ringtone.
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

            // The item and the asset folder travel together so the service can find asset-backed
            // tracks.
            ringtoneIntent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", audio);
            ringtoneIntent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);

            ringtoneIntent.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", type);

            startService(ringtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request for onActivityResult, then explains the need before sending the
     * user to the system settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Set up values for use after the settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Show a message about why the WRITE_SETTINGS permission is needed.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send the user to the Settings screen where he/she
                                // can grant the permission and then return to the
                                // app to choose a ringtone.
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI must match the app's package, or the settings
                                // screen would open for a different app.
                                writeSettingsIntent.setData(Uri.parse("package:com.welronor.com"));

                                // Start the settings page "for result" so the permission
                                // can be checked on return.
                                startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the current requested operation to cancel it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Clear the current requested operation to cancel it.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Get the display string for the ringtone type.
     *
     * @param type The type of ringtone. Must be one of the following:
     *             RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or
     *             RingtoneManager.TYPE_ALARM
     * @return The string used in the UI to display the passed ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException.
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Called when the context menu of a list item is created.
     *
     * @param position The position in the RecyclerView.
     */
    @Override()
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // We don't display a context menu if there is no track.
        if (playlist == null || !playlist.isValidIndex(position)) {
            // No menu is built without a playlist or for a position outside it.
            return;
        }

        // Display the title of the audio item as the context menu title.
        AudioItem audio = playlist.getItem(position);

        if (audio != null) {
            menu.setHeaderTitle(audio.title);

            menu.add(MENU_TRACK_INFO, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            // Set the generic context menu title.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add the "Set as ringtone" option if the device has telephony
        // and it is permitted by settings.
        if (ringtoneMenuEnabled && isPhoneAvailable()) {
            // The ringtone entry is added only when the device has a phone type other than none.
            menu.add(MENU_SET_RINGTONE, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        // Add the "Set as notification sound" option if permitted by settings.
        if (notificationMenuEnabled) {
            menu.add(MENU_SET_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        // Add the "Set as alarm tone" option if permitted by settings.
        if (alarmMenuEnabled) {
            menu.add(MENU_SET_ALARM, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        // Add the "Share" option if permitted by settings.
        if (shareMenuEnabled) {
            menu.add(MENU_SHARE, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override()
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Picks up a spin that was requested before the menu existed.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh action the item is removed, and the field is nulled so the
            // animation calls skip it.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item. Repeat defaults to
                // the off item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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

    @Override
    public void onDestroy() {
        // Stop any track info task that's running.
        if (trackInfoTask != null) {
            // The lookup task is cancelled so it cannot post a dialog to a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override()
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items that set flag to false fall through to super, and its result is returned. The
        // shuffle items do this after handling themselves.
        boolean flag = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Save the list state into our (private) preferences.
                saveListState();

                // The list state is saved first, so refreshList can restore the position after the
                // expansion.
                expandPlaylist();

                getEventName();
                getString(R.string.Audioplayer_1597316607_17b314080a_activity_title);

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    flag = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    flag = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    flag = false;
                }
                break;

            case R.id.share:
                // Get the stream description, if any.
                String description = "";

                // First show what's playing, if anything.
                if (audioService != null && audioService.isPrepared()) {
                    // Share text comes from the service's now-playing text when the service is
                    // ready, then from the playlist's current item, and last from the station
                    // name.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audio = audioService.getCurrentItem();

                    if (audio != null && audio.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += audio.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = getListeningToText(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, stationId));
                }

                // Start the ACTION_SEND intent for sharing.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(intent);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                flag = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                flag = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Issue stop-playback intent to stop it.
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            default:
                flag = false;
                break;
        }

        return flag || super.onOptionsItemSelected(item);
    }

    /**
     * Called once the activity is no longer visible.
     * The list position and playlist state are saved here.
     */
    @Override()
    public void onPause() {
        super.onPause();

        // Save the current list and player state,
        saveListState();

        // onRetainCustomNonConfigurationInstance sets this flag again during a configuration
        // change.
        retainingConfig = false;
    }

    /**
     * Called if the previous activity returns a result code.
     *
     * @param requestCode The request code that identifies which activity was previously invoked.
     * @param resultCode  The result code returned by the previous activity.
     * @param data        The Intent data for communication with previous intent (if any).
     */
    @Override()
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code does not show the WRITE_SETTINGS outcome, so the permission itself is
        // checked.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // The result code does not tell whether WRITE_SETTINGS was granted,
                // so check the permission itself.
                if (canWriteSettings()) {
                    // Retry the operation if it's not been cleared.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Retried only when neither value was cleared by a cancel in the meantime.
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Clear the current requested operation to cancel it.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * requestCode is one of the MENU_SET values passed by setRingtoneWithPermission. Empty
     * grantResults, which occurs when the prompt is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_SET_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The request has been handled.
        pendingRequestCode = -1;
        // The pending request is cleared on every outcome, including codes handed to super.
        pendingTrackIndex = -1;
    }

    /**
     * Called if there is a request to return to this activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audioplayer_1597316607_17b314080a_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // Reload from the saved playlist.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Called if there is a request to restore the instance state.
     *
     * @param savedInstanceState The last saved state of activity.
     */
    @Override()
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called if there is a request to resume this activity.
     */
    @Override()
    public void onResume() {
        super.onResume();
    }

    /**
     * Save any information affected by a runtime configuration change.
     *
     * @return State that may be preserved across the configuration change.
     */
    @Override()
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called if there is a request to save the instance state.
     *
     * @param savedInstanceState The last saved state of activity.
     */
    @Override()
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when non-null. onCreate treats a missing entry as no lookup in progress.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACKINFO, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD7_HTML, metadataMessage);

        savedInstanceState.putBoolean(SHOWING_TRACKINFO, trackInfoLoaded);

        if (trackInfoLoaded && trackInfoView != null) {
            View descriptionView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (descriptionView != null) {
                trackInfoScrollY = descriptionView.getScrollY();

                savedInstanceState.putInt(TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACKINFO_TITLE, trackTitle);
        savedInstanceState.putString(TRACKINFO_ALBUM, trackAlbum);
        savedInstanceState.putString(TRACKINFO_ARTIST, trackArtist);
        savedInstanceState.putString(TRACKINFO_YEAR, trackYear);
        savedInstanceState.putString(TRACKINFO_SHOUTCAST, trackComment);
        savedInstanceState.putString(TRACKINFO_DESCRIPTION, trackPath);

        savedInstanceState.putBoolean(START_PROGRESS_ON_REFRESH_ACTION, refreshSpinning);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        // Stored under the key PLAYLIST_LOAD_ATTEMPTED, which holds playlistExpandable.
        savedInstanceState.putBoolean(PLAYLIST_LOAD_ATTEMPTED, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Called if the activity is started.
     */
    @Override()
    public void onStart() {
        super.onStart();

        // Retrieve the desired stream type from preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.welronor.com.audio.action.START", null,
                    this, AudioService.class);

            // The player type extra is always 0 here, whatever playerType was read above.
            intent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound too: cancelling a download and resetting a track's position
        // need it.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Register a receiver for notifications sent from the AudioService.
            IntentFilter filter = new IntentFilter(
                    "com.welronor.com.broadcast.STATE_CHANGED");

            filter.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
            filter.addAction("com.welronor.com.broadcast.TRACK_CHANGED");

            filter.addAction("com.welronor.com.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register a receiver for notifications sent from SetRingtoneService.
            IntentFilter filter = new IntentFilter(
                    "com.welronor.com.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.welronor.com.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Register a receiver for notifications sent from PlaylistManager.
            IntentFilter filter = new IntentFilter(
                    "com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welronor.com.Audioplayer_1597316607_17b314080a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI to show the current playback or other state.
        updatePlaybackUi();
    }

    /**
     * Called if the activity is stopped.
     */
    @Override()
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it.
        if (playlistExpandable && !Audioplayer_1597316607_17b314080a_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any cache sync task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service if needed.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Nulling these views forces fresh lookups after restart and ends the progress loop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Sets the shuffle mode and updates the UI indicator that shows it.
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Set the playlist object's shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Get the service's playlist.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // If that object was non-null, set its mode.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist too unless it matches ours.
                if ((playlist == null || !servicePlaylist.equals(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the on-screen indicator.
        updateShuffleIcon(mode);

        // Write the shuffle mode to preferences.
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the primary color. The other modes
     * restore the plain shuffle icon with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int resId = R.id.indicator_shuffle;
        int color = secondaryColor;
        ImageButton indicator = (ImageButton) findViewById(resId);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().
                                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().
                                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the repeat mode and updates the UI indicator that shows it.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Update the player's repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the on-screen indicator.
        updateRepeatIcon(mode);

        // Write the repeat mode to preferences.
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int resId = R.id.indicator_repeat;
        int color = secondaryColor;
        ImageView indicator = (ImageView) findViewById(resId);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                // ONE_TRACK has its own icon. OFF and ALL_TRACKS share one icon and differ only by
                // tint.
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().
                                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A single Toast is reused, so rapid taps replace its text instead of queuing several toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null &&
                toastMessage.length() > 0) {
            // The Toast is created once with empty text and gets its message through setText.
            if (toast == null) {
                toast = Toast.makeText(this,
                        "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Called when a track in the list is clicked.
     *
     * @param position The position of the clicked track.
     */
    @Override()
    public final void onItemClick(final int position) {
        // Negative positions, such as a click during a list change, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audioplayer_1597316607_17b314080a_activity_title);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Play sends the playlist's current index, or 0 when there is no playlist.
        switch (v.getId()) {
            case R.id.play: {
                if (audioService == null) {
                    break;
                }

                // Set the playlist for the audio service.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                int position;

                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                } else {
                    position = 0;
                }

                playIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getString(R.string.Audioplayer_1597316607_17b314080a_activity_title);

                break;
            }

            case R.id.pause:
                if (audioService == null) {
                    break;
                }

                // Issue pause-playback intent to pause it.
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                break;

            case R.id.stop:
                if (audioService == null) {
                    break;
                }

                // Issue stop-playback intent to stop it.
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                break;

            case R.id.prev:
                // When this playlist is playing, the service moves to the next or previous track.
                // Otherwise only the local index moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass()));
                } else {
                    // Move back in the playlist if there is one.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audioplayer_1597316607_17b314080a.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass()));
                } else {
                    // Advance the playlist if there is one.
                    if (playlist != null) {
                        playlist.next(
                                Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audioplayer_1597316607_17b314080a.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.indicator_shuffle:
                if (getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString
                                    (R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString
                                    (R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();

                // Each tap cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back
                // to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode
                                (Playlist.RepeatMode.ONE_TRACK,
                                        getString
                                                (R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode
                                (Playlist.RepeatMode.ALL_TRACKS,
                                        getString
                                                (R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
    }

    /**
     * The UI playlist's index moves before the service is told. The item comes from the adapter,
     * so an out-of-range position yields no item and no playback.
     */
    private void playTrack(int position) {
        Playlist targetPlaylist = playlist;

        if (targetPlaylist != null) {
            targetPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        AudioItem audio =
                adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Start playback only if there was a nonnull file for it.
        if (audio != null && audioService != null) {
            // The service always receives this screen's playlist first, so the index in the play
            // intent refers to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // Put the selected position into the intent and play.
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", position);

            // Start or restart the service to respond to the intent.
            startService(playIntent);

            // Cleared so that updatePlaybackUi treats the title as unset and shows the new track's
            // text.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same play intent. The
            // connection callback then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Sets the title text for the current track.
    private void setTrackTitle(String testString) {
        // statusText is kept even when the view is missing. It is saved in the bundle and drives
        // the placeholder checks.
        statusText = testString;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(testString);
        }
    }

    private void setCurrentTimeText(String testString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(testString);
        }
    }

    private void setTotalTimeText(String testString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(testString);
        }
    }

    /**
     * A color of -1 takes the text color from the toolbar theme. If that theme attribute is 0,
     * primaryColor keeps its previous value, which starts as 0xDFFFFFFF: white at alpha 223/255,
     * about 87% opaque.
     */
    private void applyThemeColors(int color) {
        // A color of -1 means the color is taken from the toolbar theme.
        if (color == -1) {
            int tbtAttr = ThemeUtils.getThemeResourceId(
                    this, R.attr.toolbar_theme);

            if (tbtAttr != 0) {
                color = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(this, tbtAttr));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor defaults to primaryColor and is derived from it only when a toolbar theme
        // is available. The shuffle and repeat icons use it.
        secondaryColor = primaryColor;

        int tbtAttr = ThemeUtils.getThemeResourceId(
                this, R.attr.toolbar_theme);

        if (tbtAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, tbtAttr), primaryColor);
        }

        View view = findViewById(R.id.play);

        // The play button isn't necessarily there yet.
        if (view != null) {
            ((ImageView) view)
                    .setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);

        if (view != null) {
            ((ImageView) view)
                    .setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView) view).setTextColor(primaryColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView) view).setTextColor(primaryColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            ((ImageView) view)
                    .setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            ((ImageView) view)
                    .setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView) view)
                    .setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ((ImageView) view)
                    .setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            ((TextView) view).setTextColor(primaryColor);
        }
    }

    /**
     * Returns the class names of the activities.
     *
     * @return The class name strings array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    /**
     * Brings the cache state of the playlist's items in line with the files on disk
     * and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audioplayer_1597316607_17b314080a activity;

        @Override
        protected final Object doInBackground
                (Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null &&
                    activity.cacheService != null) {
                boolean cacheEnabled =
                        CacheSettings.isCacheEnabled();

                boolean autoCache =
                        CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Without a playlist match, AudioItem.empty() stands in, so no row is treated
                    // as the current track.
                    boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playlistMatch
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count &&
                            !isCancelled(); i++) {
                        AudioItem audio =
                                activity.playlist.getItem(i);

                        if (audio != null) {
                            String audioUri = audio.uri;

                            boolean trackMatch = audio.isSameAs(currentTrack);

                            if (activity.cacheService
                                    .hasItem(audioUri)) {
                                CacheItem cacheItem = activity.
                                        cacheService.getCacheItem(audioUri);

                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, a QUEUED item is queued again only if it
                                // is downloadable and not a live stream.
                                if (autoCache &&
                                        cacheState ==
                                                CacheItem.CacheState.QUEUED) {
                                    if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                        activity.cacheService.queueDownload
                                                (audio.uri);
                                    }
                                } else if ((cacheState ==
                                        CacheItem.CacheState.PLAYING ||
                                        cacheState ==
                                                CacheItem.CacheState.STREAMING)
                                        && (!playlistMatch || !trackMatch)) {
                                    // An item that is no longer the current one is stopped.
                                    activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    // An item still marked PLAYING or STREAMING that is no longer
                                    // the current track is set to STOPPED.
                                    changed = true;
                                }
                            }

                            // The track the player is managing gets the player's state.
                            if (playlistMatch &&
                                    trackMatch) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                // The current track takes the player's state: STREAMING, PLAYING
                                // or PAUSED. When the player is neither playing nor paused, the
                                // row is left as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(audioUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file-based flag sync runs. No playback states are
                    // written.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count &&
                            !isCancelled(); i++) {
                        AudioItem audio =
                                activity.playlist.getItem(i);

                        if (audio != null) {
                            String audioUri = audio.uri;

                            if (activity.cacheService.hasItem(audioUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(audioUri);

                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(audioUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute
                (Object result) {
            // The Boolean from doInBackground decides whether the list needs a redraw. Nothing is
            // redrawn after cancellation.
            Boolean changed = (Boolean) result;
            if (!isCancelled() &&
                    changed &&
                    activity.recyclerView != null) {
                // Redraw the file list if anything has changed.
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
