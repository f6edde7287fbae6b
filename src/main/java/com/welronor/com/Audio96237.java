/*
 * Shows a playlist of audio tracks with player controls, and drives playback through a separately
 * bound AudioService instead of playing audio itself. In onCreate the playlist is either built at
 * once from resource arrays or requested from the Audio96237_PlaylistManager service, which
 * answers with local broadcasts that PlaylistManagerReceiver applies before redrawing the list and
 * syncing the service. onStart binds the audio and cache services and registers three receivers,
 * and onStop saves an expandable playlist, unbinds and unregisters them. Buttons, the context menu
 * and the options menu become intents or direct calls on those services, and AudioServiceReceiver
 * turns the service's state broadcasts back into seek bar, title and play/pause updates. The
 * fields playlist, audioService and the pending* values are shared by all these paths, and each
 * path checks them for null first.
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

public class Audio96237 extends com.welronor.com.AndromoActivity
    implements View.OnClickListener,
            com.welronor.com.PlaylistAdapter.ClassNamesProvider,
            com.welronor.com.PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; shouldShowAds asks it whether ads are allowed,
     * passing the key "none".
     */
    private static com.welronor.com.AndromoActivity.AccessPolicy accessPolicy = new com.welronor.com.AndromoActivity.AccessPolicy();

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * These ids go to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * the same values, so a new dialog needs a case in both.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Request code for the system write settings screen
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    //
    // Instance variables
    //
    int sourceIndex = -1;
    /**
     * The request type (1 ringtone, 2 notification, 3 alarm) held while a permission dialog or the
     * system settings screen is open; -1 means nothing is pending. It also serves as the
     * permission request code that onRequestPermissionsResult switches on.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound; -1 when none. It is cleared
     * together with pendingRequestType on every exit path.
     */
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value is seen only before
     * the first start.
     */
    private com.welronor.com.PlayerType playbackMode = com.welronor.com.PlayerType.STREAM;
    /**
     * This activity's copy of the playlist. It stays null until it is built in onCreate or arrives
     * through a PlaylistManager broadcast, so every user of it checks for null.
     */
    private com.welronor.com.Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private com.welronor.com.InfoLoader loadingTask;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is not cleared on
     * unbind, so after onStop it can still refer to the last service instance.
     */
    private com.welronor.com.AudioService audioService;
    private com.welronor.com.AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private com.welronor.com.Audio96237.AudioServiceReceiver audioServiceReceiver;
    private com.welronor.com.Audio96237.SetRingtoneReceiver setRingtoneReceiver;
    private com.welronor.com.Audio96237.PlaylistManagerReceiver playlistManagerReceiver;
    private com.welronor.com.Audio96237.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    private int backgroundColor;
    /**
     * Used to tint the controls until applyListColorTheme replaces it with a theme or caller
     * color.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyListColorTheme
     * derives it from primaryColor.
     */
    private int indicatorColor = 0xdfffffff;

    // The current text in the status text view
    private String statusText;

    /**
     * These flags decide which "set as" and share entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When true the share options item is kept and shown as an action; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = false;
    /**
     * The visibility the next blink tick applies to the current time view; the blink runnable
     * flips it after each tick.
     */
    private boolean timeVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh item only while the options menu contains it; it is null before the menu
     * is built and when the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found. It is saved in the instance
     * state.
     */
    private boolean startRefreshWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is true for playlists that
     * can be expanded.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only when it is set, and it survives recreation through the instance state.
     */
    boolean showingTrackInfo;

    /**
     * The fields from here to trackInfoDescription are the dialog contents. They are kept outside
     * the dialog so that onSaveInstanceState can store them and a recreated activity can show the
     * same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. It is saved as a parcelable, and a non-null value
     * makes onCreate treat track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    com.welronor.com.TrackInfoTask pendingTask;
    /**
     * Holds the stream URL whose status page the metadata task reported as bad or missing.
     * hasNewHtml compares against it, so that URL is not fetched again and the dialog opens with
     * empty metadata instead.
     */
    volatile String lastHtml;

    /**
     * True when the playlist is built by the manager service rather than straight from the
     * resource arrays; it decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay; // true if tracks need only be started when playlist is ok
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread; this
     * is how results from the info tasks reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Filled in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * -1 means no track should be auto-played. It is read from the "AutoPlayTrack" extra only on a
     * fresh start, and it is cleared after the first attempt to use it.
     */
    private int autoPlayTrack = -1;                // specific index track to auto-play

    /**
     * Set by the connection callbacks. onStop uses it, together with serviceBinding, to decide
     * whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;     // set while binding until connection is made
    /**
     * On connection this adopts or hands over the playlist, then runs any pending auto-play. It
     * runs after every bind, both from onStart and from playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the service; get its instance from the binder.
            com.welronor.com.ServiceBinder binder = (com.welronor.com.ServiceBinder) service;
            // serviceRef.get() may give null, which is why the steps below test audioService again
            // instead of assuming the bind succeeded.
            audioService = (com.welronor.com.AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The seek bar, times and title are refreshed as soon as the service is known, because
            // onStart showed the idle state while unbound.
            refreshPlaybackUi();

            // A paused service that is playing this playlist makes the current time blink, which
            // marks the paused state on screen.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == com.welronor.com.AudioService.PlayerState.Paused) {
                startTimeBlink();
            }

            // If the service is playing a playlist, load it
            if (playlist != null && audioService != null) {
                // If the service already plays a playlist that isSameAs ours, the activity takes
                // the service's instance so that the current index and player state agree. A
                // different non-empty playlist is left untouched.
                com.welronor.com.Playlist newplaylist = audioService.getPlaylist();

                if (newplaylist != null && newplaylist.size() != 0) {
                    if (playlist.isSameAs(newplaylist)) {
                        playlist = newplaylist;
                        // startPosition 0 and autoStart false let the playlist be handed over
                        // without starting playback; only playTrack sends an actual play request.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // Refresh adapter
                        com.welronor.com.PlaylistAdapter playlistAdapter =
                                (com.welronor.com.PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(newplaylist);
                    }
                }
                else {
                    // The service has no playlist, or an empty one, so it is given ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // A specific track index wins over a generic auto-play request, and both are
                // cleared so that a later reconnection does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators read the saved modes, falling back to the playlist or the service, so
            // they are refreshed once the service is available.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Holds the result of bindService, so it is true from the moment a bind is started, not only
     * once the connection is made.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the cache service; get its instance from the binder.
            com.welronor.com.ServiceBinder binder = (com.welronor.com.ServiceBinder) service;
            audioCacheService = (com.welronor.com.AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Both calls run on every connection, with the shared file name set before this
            // activity's own cache file name is passed to mergeAndDeleteCache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio96237_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService and cacheServiceBound are left as they are here, so onStop still
            // unbinds according to the flag.
            loadingTask = null;
        }
    };

    // Toggles the visibility of the current time, to make it blink while paused
    private com.welronor.com.BlinkTimer timeBlinker = new com.welronor.com.BlinkTimer(new Runnable() {
        // Each tick applies the current timeVisible value and then flips it, so the time text
        // alternates between visible and invisible for as long as the BlinkTimer keeps calling
        // this.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Used to do periodic updates to the progress bar while playing
    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and time every 1000 ms by posting itself to the seek bar. It stops
        // rescheduling as soon as the service reports it is not playing, and a Playing broadcast
        // restarts it through refreshPlaybackUi.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none; the time text then shows "0:00"
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(com.welronor.com.TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())   // continues until we're not playing
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //
    // Private methods
    //
    private void startRefreshAnimation() {
        // The refresh item exists only after the options menu is built. If it is not there yet,
        // the request is remembered and onCreateOptionsMenu calls this again once the item is
        // found.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startRefreshWhenActionReady = false;
        }
        else
            startRefreshWhenActionReady = true;
    }

    private void stopRefreshAnimation() {
        // Clearing the action view puts the plain refresh icon back; the deferred-start flag is
        // cleared in every case so that a later menu build does not start a stale animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startRefreshWhenActionReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call because onStop sets it to null. When this
        // playlist is the service's playlist the controls mirror the service; otherwise everything
        // is reset to the no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                // Duration, position and title are only meaningful once the service has prepared
                // its track, so an unprepared service just gets a zero progress.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when it is missing or shows the no-track text.
                    // playTrack sets trackTitleView to null, which forces the next refresh to
                    // write the new title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(com.welronor.com.TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int milli = audioService.getDuration();
                    if (milli != -1)
                        setTotalTimeText(com.welronor.com.TimeFormatter.format(milli));
                    else
                        setTotalTimeText( "0:00" );

                    // Starts the one-second progress loop; it ends by itself when playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress( 0 );
                }

                // Set the updater
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo( progresValue );
                            }

                            setCurrentTimeText( com.welronor.com.TimeFormatter.format(progresValue) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The return skips the reset block below, which is only for a missing or inactive
                // service.
                updatePlayPauseButtons( audioService.isPlaying() );
                return;
            }

            // The service is absent or playing another playlist, so the controls are disabled and
            // show the idle state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons( false );
            setCurrentTimeText("0:00");
            setTotalTimeText( "0:00" );
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();

            // Notify the adapter to refresh. This will disable track items.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // recyclerView is assumed to be set, which onCreate does before any of this runs.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist() {
        // The playlist is handed to the manager through its static setCurrentPlaylist rather than
        // through the intent; the SAVE intent carries only the file name, and the manager answers
        // with a PLAYLIST_SAVED broadcast.
        Intent intent = new Intent("com.welronor.com.Audio96237.PlaylistManager.action.SAVE", null,
                this, com.welronor.com.Audio96237_PlaylistManager.class);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio96237_playlist.json");
        com.welronor.com.Audio96237_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void resetTimeBlink() {
        // The view is forced visible after stopping, because the blinker may have stopped on an
        // invisible phase.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    private String describeTrack(AudioItem item ) {
        // Builds "title (album, artist, year)", leaving out empty parts; remote items get their
        // URI appended after a space. With no title the URI alone is used. For example title
        // "Song", artist "A", year "1999" and no album give "Song (A, 1999)".
        String name = "";
        if (item != null) {
            String info = item.title;
            if (info != null && info.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    info += " (";
                    if (hasAlbum) {
                        info +=  album;
                        if (hasArtist) {
                            info += ", ";
                            info += artist;
                        }
                        if (hasYear) {
                            info += ", ";
                            info += year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            info += artist;
                            if (hasYear) {
                                info += ", ";
                                info += year;
                            }
                        }
                        else {
                            if (hasYear) {
                                info += year;
                            }
                        }
                    }

                    info += ")";
                }
                if (item.isRemote()) {
                    if (info.length() > 0)
                        info += " ";
                    info += item.uri;
                }
                name = info;
            }
            else {
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0 ) {
                    name = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to string only when something was found; an empty
        // result stays empty so callers can substitute the app name.
        return name.length() > 0 ? getString(R.string.listening_to, name ) : name;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist instead. maxAgeMillis is passed through as the
     * limit on the saved playlist's age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist from storage
        Intent intent = new Intent("com.welronor.com.Audio96237.PlaylistManager.action.LOAD", null,
                this, com.welronor.com.Audio96237_PlaylistManager.class);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio96237_playlist.json");
        intent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    // Fills the track info fields from the item and, for streams, from the server metadata
    private void setTrackInfo(AudioItem item, com.welronor.com.TrackMetadata metadata) {
        String shoutcast;
        // TrackMetadata.empty() is compared by identity and treated like null, so only real
        // fetched metadata adds the song title and listener lines.
        if (metadata != null && metadata != com.welronor.com.TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // A known song title goes under the item title after a blank line, for example
            // "Station", an empty line, then "Current song".
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // A status other than 0 counts as online; the listener counts and bitrate follow, each
            // on its own line.
            shoutcast = getString(metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                + newline
                + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                + newline
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + newline
                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + newline
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Tag fields are cleared because stream metadata has no artist, album or year; those come
        // only from the file and asset tasks in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final com.welronor.com.TrackMetadata metadata) {
        // Set this as no longer pending
        pendingTask = null;
        pendingItem = null;

        // Dismiss the progress dialog and show the track information dialog.
        if (handler != null) {
            // The dialog swap is posted to the handler because this runs from a task callback;
            // removing the progress dialog first ensures only one dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(com.welronor.com.Playlist.ShuffleMode shuffleMode) {
        // A layout without the indicator just skips the update.
        ImageButton v = (ImageButton) findViewById( R.id.indicator_shuffle );
        if (v == null)
            return;

        int color;
        // SHUFFLE keeps the current drawable and takes the primary color; SEQUENTIAL and any other
        // mode reset the drawable and use the dimmer indicator color.
        switch (shuffleMode) {
        case SEQUENTIAL:
            v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = indicatorColor;
            break;
        case SHUFFLE:
            color = primaryColor;
            break;
        default:
            v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = indicatorColor;
            break;
        }
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to this playlist, to the service's playlist, to the indicator and to the
     * preferences, then shows the optional message.
     */
    private void setShuffleMode( com.welronor.com.Playlist.ShuffleMode shuffleMode, String message ) {
        // Set it for ourselves
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Selecting SHUFFLE reorders the playlist right away rather than at the next advance.
            if (shuffleMode == com.welronor.com.Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Set it for the service
        com.welronor.com.Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service's playlist unless it has the same order as ours.
            if (shuffleMode == com.welronor.com.Playlist.ShuffleMode.SHUFFLE) {
                // If the service's playlist equals ours it was already shuffled just above, so it
                // is not shuffled a second time; when there is no local playlist the service's
                // list is always shuffled.
                if (playlist != null ? !audioServicePlaylist.equals(playlist) : true )
                    audioServicePlaylist.shuffle();
            }
        }

        // Update the indicator
        updateShuffleIndicator( shuffleMode);

        // Save the setting for use in the next session
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, so readShuffleMode can restore it with valueOf;
                // renaming an enum constant would break values stored earlier.
                editor.putString( "PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(com.welronor.com.Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v == null)
            return;

        int color;
        switch (repeatMode) {
        case ONE_TRACK:
            v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = primaryColor;
            break;
        case ALL_TRACKS:
            v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            v.setColorFilter(com.welronor.com.ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            color = primaryColor;
            break;
        case OFF:
        default:
            v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = indicatorColor;
            break;
        }
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode( com.welronor.com.Playlist.RepeatMode repeatMode, String message ) {
        // Make the change take effect immediately
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the indicator
        updateRepeatIndicator( repeatMode );

        // Save the setting for use in the next session
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which readRepeatMode reads back with valueOf.
                editor.putString( "REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to okListener, which tells them apart through the which argument;
        // dismissing with back or outside touch goes only to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Set the play/pause button to the current state
        boolean show = playing && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // Returns false whenever the cache service is not bound, so the callers in CacheSyncTask
        // treat the file as missing.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private boolean hasNewHtml(String uri) {
        // A null URI counts as not new, and a URI equal to lastHtml is one whose status page
        // already failed.
        return uri != null && !uri.equals(lastHtml);
    }

    private void setSoundWithPermission( final int requestType, final int itemIndex) {
        // The pending values are stored first because the permission result arrives later in a
        // separate callback that needs them.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        int permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, the user is asked first; confirming issues the
            // real request, while declining or cancelling clears the pending values.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestType is used as the request code, so
                                        // onRequestPermissionsResult's cases 1 to 3 match these
                                        // request types.
                                        ActivityCompat.requestPermissions( Audio96237.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType );
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog ) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }

            // Request the permission.
            // A callback will handle the result in onRequestPermissionsResult
            ActivityCompat.requestPermissions( this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType );
            return;
        }

        // Request types map onto sound types 1 to 1, 2 to 2 and 3 to 4, the values
        // getSoundTypeLabel and setAsSound accept.
        switch (requestType) {
        case 1:
            setAsSound(pendingItemIndex, 1);
            break;
        case 2:
            setAsSound(pendingItemIndex, 2);
            break;
        case 3:
            setAsSound(pendingItemIndex, 4);
            break;
        default:
            break;
        }

        // Cleared after a direct run so that a later settings result does not repeat the request.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    // Synchronizes a newly loaded playlist with the one the service is playing
    private void syncPlaylistWithService(com.welronor.com.Playlist newPlaylist) {
        // When the service is on another playlist that isSameAs the new one, the new playlist's
        // current index is set to the service's current item before the service gets it. A service
        // playlist that is neither equal to ours nor the same as the new one makes this return
        // without touching the service.
        if (audioService != null && newPlaylist != null) {
            com.welronor.com.Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                com.welronor.com.Playlist.prepare();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise the item is searched in the new list by identity,
                    // then by URI. For example an index of 3 whose item moved to 5 yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index that was not found stays -1 and is rejected by isValidIndex, so the
                    // new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so that the adapter can mark the playing track.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. The Toast is created once with empty text and then
        // has its text replaced, so quick successive messages do not stack.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission( final int requestType, final int itemIndex ) {
        // The pending values are kept while the system settings screen is open; onActivityResult
        // resumes with them if the write permission was granted.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.welronor.com"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    private void setTotalTimeText(String duration) {
        // The view is looked up lazily and cached; a layout without it makes this a no-op.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(duration);
    }

    private void applyListColorTheme(int color) {
        // -1 means use the text color of the toolbar theme; if that theme attribute is missing,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int themeResId = com.welronor.com.ThemeUtils.getThemeResourceId( this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = com.welronor.com.ThemeUtils.getTextColor(com.welronor.com.ThemeUtils.createThemedContext(this, themeResId));
                primaryColor = color;
            }
        }
        else
            primaryColor = color;
        // The indicator color starts equal to the primary color and is replaced by the theme's
        // secondary text color whenever the toolbar theme exists.
        indicatorColor = primaryColor;

        int resId = com.welronor.com.ThemeUtils.getThemeResourceId( this, R.attr.toolbar_theme);
        if (resId != 0) {
            indicatorColor = com.welronor.com.ThemeUtils.getSecondaryTextColor(com.welronor.com.ThemeUtils.createThemedContext(this, resId), primaryColor );
        }

        // Each control is tinted only if the layout has it, so partial control layouts are fine.
        ImageView view = (ImageView) findViewById( R.id.play );
        if (view != null)
            view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById( R.id.pause );
        if (view != null)
            view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById( R.id.track_title );
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView)findViewById( R.id.time_current );
        if (tv != null) {
            tv.setTextColor( primaryColor );
        }

        view = (ImageView) findViewById( R.id.prev );
        if (view != null)
            view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        view = (ImageView) findViewById( R.id.next );
        if (view != null)
            view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        view = (ImageView) findViewById( R.id.indicator_shuffle );
        if (view != null)
            view.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );

        view = (ImageView) findViewById( R.id.indicator_repeat );
        if (view != null)
            view.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );

        tv = (TextView) findViewById( R.id.time_total );
        if (tv != null) {
            tv.setTextColor( primaryColor );
        }
    }

    private void setAsSound( int itemIndex, int soundType ) {
        // The checks run in order: external storage mounted, a playlist present, a valid item, not
        // a live stream, and a phone for ringtones. Each failure shows a long toast and stops.
        // soundType must be 1, 2 or 4, otherwise getSoundTypeLabel throws
        // IllegalArgumentException.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone cannot be set on a device without a phone.
                    if (!hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Send an intent to the SetRingtoneService to do the actual work of setting the sound.
                    Intent intent = new Intent(this, com.welronor.com.SetRingtoneService.class);
                    intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", item);
                    // The service receives the item itself along with the playlist folder, so it
                    // can locate asset files without the activity.
                    intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String position ) {
        // The view is looked up lazily and also used by the blinker and the progress updater.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(position);
    }

    private void playTrack(int index) {
        // The local current index moves even if nothing is sent to the service afterwards.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter, so before the first playlist creates an adapter no
        // track can be played.
        com.welronor.com.PlaylistAdapter playlistAdapter = (com.welronor.com.PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playlistItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;

        if (playlistItem != null && audioService != null) {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // The play intent names the service's own play action and carries the track index; the
            // playlist was already handed over on the previous lines.
            Intent intent2 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass() );
            intent2.putExtra("com.welronor.com.extra.TRACK_INDEX", index);
            startService(intent2);
            // Clearing the cached view makes refreshPlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;

            // When unbound, the service is bound using the play intent, and onServiceConnected
            // does the UI refresh; the return skips the refresh here because audioService may not
            // be current yet.
            if (!serviceBound) {
                serviceBinding = true;
                bindService( intent2, serviceConnection, BIND_AUTO_CREATE );
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it can be saved in the instance
        // state and compared against the no-track text.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private String getSoundTypeLabel(int type) {
        // Only 1, 2 and 4 have labels; any other type throws, so request types must be mapped
        // before reaching this.
        int labelResId;
        switch (type) {
        case 1:
            labelResId = R.string.ringtone;
            break;
        case 2:
            labelResId = R.string.notification_sound;
            break;
        case 4:
            labelResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelResId);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // The expander is given only the path, modes and class name, and is published through
        // setCurrentPlaylist; the tracks come from the resource array ids in the intent. The
        // manager answers with PLAYLIST_EXPANDED or ERROR, both of which stop the refresh
        // animation, and it saves afterwards because of SAVE_AFTER_EXPANDING.
        Intent intent = new Intent("com.welronor.com.Audio96237.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), com.welronor.com.Audio96237_PlaylistManager.class);
        com.welronor.com.Playlist.PlaylistExpander expander = new com.welronor.com.Playlist.PlaylistExpander(this);
        expander.path = "Audio96237/playlist_17";
        expander.expandMode = com.welronor.com.Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        com.welronor.com.Audio96237_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio96237_track_files);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio96237_track_titles);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio96237_track_descriptions);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio96237_track_types);
        intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audio96237_playlist.json");
        intent.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the refresh animation
        startRefreshAnimation();
    }

    /**
     * The adapter is created with the first playlist and only updated afterwards. Auto-play starts
     * only if the service is stopped, or is paused on a different playlist.
     */
    private void refreshPlaylistView() {
        // onCreate calls this after the recycler is set, but the check guards any earlier call.
        if (recyclerView == null)
            return;

        // The first playlist creates the adapter, passing this activity as class-name provider and
        // item click listener; later playlists only replace the adapter's data.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new com.welronor.com.PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio96237));
        else {
            com.welronor.com.PlaylistAdapter playlistAdapter = (com.welronor.com.PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // The saved scroll position is applied after the data is set, so it refers to a filled
        // list.
        restoreListPosition();

        // Now that we have a playlist, check whether we're supposed to be playing
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on a different playlist,
            // so it never interrupts playback. autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play request this returns early, so the flag reset below
                // is skipped.
                if (!pendingAutoPlay)
                    return;
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // This preferences file holds the shuffle and repeat modes; its name does not include this
        // activity's name.
        return getSharedPreferences("com.welronor.com.AudioActivity", MODE_PRIVATE);
    }

    private com.welronor.com.Playlist.RepeatMode getRepeatMode() {
        // readRepeatMode returns null only when there are no preferences; otherwise a missing key
        // already yields OFF, so the playlist and service fallbacks apply only in that null case.
        com.welronor.com.Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = com.welronor.com.Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private com.welronor.com.Playlist.ShuffleMode getShuffleMode() {
        // Same chain as getRepeatMode: stored value, then the playlist, then the service, then
        // SEQUENTIAL.
        com.welronor.com.Playlist.ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = com.welronor.com.Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private com.welronor.com.Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        return prefs != null
                ? com.welronor.com.Playlist.RepeatMode.valueOf(prefs.getString( "REPEAT_MODE", com.welronor.com.Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private com.welronor.com.Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
        return prefs != null
                ? com.welronor.com.Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", com.welronor.com.Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // This uses the activity's own preferences, written by saveListPosition, not the shared
        // player preferences. A missing key scrolls to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItemPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItemPosition);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) occurs when no row is fully visible, for example with an empty
            // list, and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The player state and current track are stored next to the scroll position
                    // whenever a playlist exists.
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

    private boolean isPlaylistActive() {
        // Used throughout to decide whether service state belongs to this screen: both must exist
        // and the service's playlist must be the same as ours.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) apps do not need the runtime write-settings grant, so true
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasPhone() {
        // A null TelephonyManager counts as having a phone, so only an explicit PHONE_TYPE_NONE
        // hides ringtone options.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only and other storage states count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //
    // Activity interface
    //
    @Override
    protected final void applyThemeColors(int backgroundColor, int textColor) {
        // -1 keeps the layout's own background. textColor is passed through as is, so -1 there
        // also means use the theme color.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.backgroundColor);
        }
        applyListColorTheme(textColor);
    }

    /**
     * Each entry uses its group id for the action and its item id for the track index;
     * onContextItemSelected decodes both. The track info entry is added only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // A ringtone can only be set on a device with a phone.
            if (ringtoneEnabled && hasPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // The class names come from a string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(final int itemIndex ) {
        // Negative indexes, for example from a view without an adapter position, are ignored.
        if (itemIndex < 0)
            return;

        playTrack( itemIndex );
        getEventName();
        getString( R.string.Audio96237_activity_title );
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio96237_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when accessPolicy allows the key "none".
        return accessPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        com.welronor.com.AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the return from the system write-settings screen. A grant retries the pending
        // request, which still has to pass the storage permission step; a refusal drops it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1)
                    setSoundWithPermission(pendingRequestType, pendingItemIndex);
            }
            else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class also receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent so that the track index
                    // refers to this playlist; 0 is sent when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra("com.welronor.com.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0 );
                    startService(intent);

                    getEventName();
                    getString( R.string.Audio96237_activity_title );
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go straight to the service without checking which playlist it
                    // plays.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // With the service on this playlist, it rewinds; otherwise only the local current
                // index moves and the list is redrawn, without starting playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if (viewId == R.id.next) {
                // Same split as prev; the local move uses the MANUAL reason.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(com.welronor.com.Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, judged by the saved mode rather than by
                // the playlist's field.
                if (getShuffleMode() == com.welronor.com.Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode( com.welronor.com.Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
                else
                    setShuffleMode( com.welronor.com.Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));
            }
            else if (viewId == R.id.indicator_repeat) {
                com.welronor.com.Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode( com.welronor.com.Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
                    break;
                case ONE_TRACK:    // Switch to repeat all
                    setRepeatMode( com.welronor.com.Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ));
                    break;
                case ALL_TRACKS:    // Switch to repeat off
                    setRepeatMode( com.welronor.com.Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action. Handled groups return true;
     * unknown groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int itemIndex = itemId;
            switch (item.getGroupId()) {
            case 1: // Set As Ringtone
                if (ringtoneEnabled) {
                    // Setting a sound takes two grants: the system write-settings permission, then
                    // storage access in setSoundWithPermission.
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemIndex);
                    else
                        requestWriteSettingsPermission(1, itemIndex);
                }
                break;
            case 2: // Set As Notification Sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemIndex);
                    else
                        requestWriteSettingsPermission(2, itemIndex);
                }
                break;
            case 3: // Set As Alarm Sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemIndex);
                    else
                        requestWriteSettingsPermission(3, itemIndex);
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemIndex);
                        if (selected != null) {
                            // An empty description falls back to the app name.
                            String shareText = describeTrack(selected);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, com.welronor.com.ResourceHelper.getAppName(this, sourceIndex));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemIndex);
                    if (selected != null) {
                        // Opening the progress dialog starts the work: onPrepareDialog reads
                        // pendingItem and launches the matching info task.
                        pendingItem = selected;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case 11: // Play when downloaded
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemIndex);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so a new
                        // one does not reuse an existing PendingIntent for the same service and
                        // replace its extras.
                        int pendingIntentCode = com.welronor.com.IdGenerator.next();
                        com.welronor.com.Playlist currentPlaylist = playlist;
                        String trackName = selected.title;

                        // The intent that starts playback once the download is playable
                        Intent playIntent = new Intent("com.welronor.com.audio.action.PLAY", null, this, com.welronor.com.AudioService.class);
                        playIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.welronor.com.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX", com.welronor.com.Audio96237_PlaylistManager.getPrefix());
                        if (trackName != null && !trackName.isEmpty())
                            playIntent.putExtra("com.welronor.com.extra.TITLE", trackName);
                        // The load intent travels with the play intent, so the playlist can be
                        // loaded from its file when the download finishes.
                        Intent loadIntent = com.welronor.com.Audio96237_PlaylistManager.buildLoadIntent(this, "Audio96237_playlist.json");
                        playIntent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, com.welronor.com.IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with the same information in extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent svcIntent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.welronor.com.AudioCacheService.class);
                                svcIntent.putExtra("com.welronor.com.extra.FROM_URI", selected.uri);
                                svcIntent.putExtra("com.welronor.com.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(svcIntent);
                            }
                            getEventName();
                            getString( R.string.Audio96237_activity_title );
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemIndex);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Live streams and items that are not downloadable are skipped.
                        if (audioCacheService == null) {
                            Intent intent2 = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.welronor.com.AudioCacheService.class);
                            intent2.putExtra("com.welronor.com.extra.FROM_URI", selected.uri);
                            intent2.putExtra("com.welronor.com.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                        else
                            audioCacheService.queueDownload(selected.uri);
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling works only through the bound cache service; without it nothing
                // happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemIndex);
                    if (selected != null)
                        audioCacheService.cancelDownload(selected.uri);
                }
                break;
            case 14: // Play
            case 15:
                playTrack(itemIndex);
                getEventName();
                getString( R.string.Audio96237_activity_title );
                break;
            case 16: // Pause
                // Pause and stop act only when this track is the current one in the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            case 18: // Rewind
                // Rewinding the current active track also seeks the service to 0. In either case,
                // with a bound cache service, setItemSize is called with 0 for the item's URI and
                // the list is redrawn.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo( 0 );

                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // Delete
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemIndex);
                    if (selected != null) {
                        // Without a bound cache service the deletion is sent as an intent;
                        // otherwise deleteItem is called directly.
                        if (audioCacheService == null) {
                            Intent intent2 = new Intent("com.welronor.com.AudioCache.action.DELETE", null, getApplicationContext(), com.welronor.com.AudioCacheService.class);
                            intent2.putExtra("com.welronor.com.extra.FROM_URI", selected.uri);
                            startService(intent2);
                        }
                        else
                            audioCacheService.deleteItem(selected.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // The base onCreate is expected to set the content view through setContentLayout, since
        // findViewById is used right after.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setActivityTitle(R.string.Audio96237_activity_title );

        // The controls are inflated into the stub. NO_ID as inflated id lets the inflated root
        // keep its own id, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // This activity handles clicks for all six controls through onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton rndButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (rndButton != null)
            rndButton.setOnClickListener(this);

        ImageButton rptButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (rptButton != null)
            rptButton.setOnClickListener(this);

        // Set up RecyclerView and LayoutManager, but note that the adapter will not be instantiated until we have a Playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceIndex == -1)
            sourceIndex = com.welronor.com.ResourceHelper.getThemeId(this);

        // True if the track info dialog is shown or being prepared
        boolean restoringTrackInfo;
        // pendingItem being present means a fetch was running, so track info counts as being
        // restored even if the dialog was not yet shown.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is written back to the title right away.
            if (statusText != null)
                setTrackTitle(statusText);

            startRefreshWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // While the manager is loading or expanding, nothing is requested here; the result arrives
        // as a broadcast. Otherwise an expandable playlist is loaded from storage, and a fixed one
        // is built at once.
        if (!com.welronor.com.Audio96237_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = com.welronor.com.Playlist.isExpandable(this,
                R.array.Audio96237_track_types,
                R.array.Audio96237_track_files );
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the saved playlist; unless track info is being restored, accept it for at most one day.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Expand the static playlist immediately
                com.welronor.com.Playlist.PlaylistExpander expander = new com.welronor.com.Playlist.PlaylistExpander(this);
                expander.path = "Audio96237/playlist_17";
                // The static playlist is filled from the four resource arrays and shown
                // immediately, without the manager service.
                com.welronor.com.Playlist.PlaylistExpander filled = expander.fromResources(this,
                        R.array.Audio96237_track_files,
                        R.array.Audio96237_track_titles,
                        R.array.Audio96237_track_descriptions,
                        R.array.Audio96237_track_types );
                filled.expandMode = com.welronor.com.Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.activityClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation these flags come from the saved state, so they are computed only on
            // a fresh start.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = com.welronor.com.Playlist.isExpandable(this,
                        R.array.Audio96237_track_types, R.array.Audio96237_track_files);
            }
            // If an expand is in progress, its end will be broadcast to us.
            if (com.welronor.com.Audio96237_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Allow use of the volume buttons while streaming.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        com.welronor.com.AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is stored here once per creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 picks the text color of the toolbar theme.
        applyListColorTheme(-1);
    }

    /**
     * Managed dialogs are built once per id and reused; removeDialog forces a rebuild, and
     * onPrepareDialog refills them before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case TRACK_INFO_DIALOG:
            // Inflate and store a reference to the track info dialog view
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    } )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    } )
                    .create();
            break;

        case TRACK_INFO_PROGRESS_DIALOG:
            {
                // Indeterminate because the info tasks report no progress.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Stop the pending task and remove the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide the share menu item, depending on configuration
        if (shareActionEnabled) {
            // The share item, when enabled, is always shown as an action with its icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Set or remove the refresh action, depending on whether its use is indicated
        if (refreshNeeded) {
            // The refresh item is captured so that an animation requested earlier can start now.
            refreshMenuItem = menu.findItem(R.id.refresh );
            if (startRefreshWhenActionReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Inflation is done here; the base createOptionsMenu gets both the inflater and the menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The task is cancelled so its callback does not post a dialog for a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        // The blinker is stopped so it no longer touches the time view.
        timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        int id = item.getItemId();
        // This item only ever shows the no-current-track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            done = true;
        }
        else if (id == R.id.refresh) {
            // Save the position of the visible items
            saveListPosition();

            // Expand the playlist
            expandPlaylist();

            getEventName();
            getString( R.string.Audio96237_activity_title );
            done = true;
        }
        else if (id == R.id.repeat_mode_all) {
            // The repeat options count as handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(com.welronor.com.Playlist.RepeatMode.ALL_TRACKS, null);
                done = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(com.welronor.com.Playlist.RepeatMode.OFF, null);
                done = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(com.welronor.com.Playlist.RepeatMode.ONE_TRACK, null);
                done = true;
            }
        }
        else if (id == R.id.share) {
            // Construct the string to share
            String shareText = "";

            // Start with the playing item, if any
            if (audioService != null && audioService.isPrepared()) {
                // First the track title, if any
                String trackTitle = audioService.getNowPlayingText();
                // The no-track placeholder is not shared as a title.
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                // Then the URI, for remote items
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }

            // If nothing was found, use a default value
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, com.welronor.com.ResourceHelper.getAppName(this, sourceIndex));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText );
            startActivity( shareIntent );
            done = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            // done stays false for both shuffle options, so the base class also receives them.
            setShuffleMode(com.welronor.com.Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(com.welronor.com.Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass() );
                startService(intent);
            }
            done = true;
        }

        return done || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remember the position of the visible items
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG:
            // Each section is shown with its heading and divider only when its text is non-empty;
            // otherwise all three views are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                View v = trackInfoView;
                TextView headingView = (TextView) v.findViewById(R.id.title_text);
                if (headingView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    headingView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Set the artist
                View heading = v.findViewById(R.id.artist_heading);
                View line = v.findViewById(R.id.artist_line);
                TextView artistView = (TextView) v.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                // Set the album
                heading = v.findViewById(R.id.album_heading);
                line = v.findViewById(R.id.album_line);
                TextView albumView = (TextView) v.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                // Set the year
                heading = v.findViewById(R.id.year_heading);
                line = v.findViewById(R.id.year_line);
                TextView yearView = (TextView) v.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                // Set the shoutcast metadata
                heading = v.findViewById(R.id.shoutcast_heading);
                line = v.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) v.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                // Set the description text
                heading = v.findViewById(R.id.description_heading);
                line = v.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) v.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is laid out.
                        final ScrollView scrollView = (ScrollView) v.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
            break;

        case TRACK_INFO_PROGRESS_DIALOG:
            // Three routes: live streams fetch server metadata, assets are read through a file
            // descriptor, and everything else is read by URI. Without an item the progress dialog
            // is simply removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL whose status page already failed skips the fetch and shows the dialog
                    // with empty metadata.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;

                        // Fetch the stream metadata in a separate task
                        com.welronor.com.MetadataFetchTask metadataFetchTask = new com.welronor.com.MetadataFetchTask(
                                new com.welronor.com.MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(com.welronor.com.TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -3 and -1 keep the URL in lastHtml.
                                if (code == MetadataFetchTask.BAD_STATUS_PAGE || code == MetadataFetchTask.NO_STATUS_PAGE) {
                                    lastHtml = url;
                                }
                            }
                        } );
                        // The task is stored before it starts, so a cancel of the progress dialog
                        // can stop it.
                        pendingTask = metadataFetchTask;
                        metadataFetchTask.execute( new String[] { item.uri } );
                        return;
                    }
                    showTrackInfo(item, com.welronor.com.TrackMetadata.empty() );
                    return;
                }

                pendingItem = item;
                // Both the asset task and the file task report through this listener, which
                // replaces the progress dialog with the info dialog on the handler's thread.
                com.welronor.com.TrackInfoCallback listener = new com.welronor.com.TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final com.welronor.com.TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    // The tags hold no title; an unreadable track shows none.
                                    trackInfoTitle = item.title;
                                    // A null result leaves artist, album and year empty, which
                                    // hides those sections.
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };

                // Assets are opened relative to the playlist folder; other URIs go to
                // FileInfoTask.
                if (item.isAsset()) {       // local asset
                    com.welronor.com.AssetInfoTask assetInfoTask = new com.welronor.com.AssetInfoTask( listener );
                    pendingTask = assetInfoTask;

                    try {
                        String location = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when non-empty, so folder "tracks" and
                        // URI "a.mp3" give "tracks/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        // openFd throws an IOException when the asset cannot be opened as a
                        // descriptor; the catch below then shows the dialog without tags.
                        assetInfoTask.execute( new AssetFileDescriptor[] { getAssets().openFd(path) } );
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    // null metadata gives just the item title and description.
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                    return;
                }

                com.welronor.com.FileInfoTask fileInfoTask = new com.welronor.com.FileInfoTask( listener );
                pendingTask = fileInfoTask;
                fileInfoTask.execute(new String[] { item.uri });
                return;
            }

            // With no item there is nothing to fetch, so only the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark the shuffle state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == com.welronor.com.Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        // Mark the repeat state
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                com.welronor.com.Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                switch (repeatMode) {
                case ONE_TRACK: id = R.id.repeat_mode_single; break;
                case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                default:        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request types from setSoundWithPermission, mapped onto sound types
        // 1, 2 and 4. A denial does nothing besides clearing the pending values.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, now set the ringtone
                setAsSound(pendingItemIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, now set the notification sound
                setAsSound(pendingItemIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, now set the alarm sound
                setAsSound(pendingItemIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending values are cleared for every request code, including codes passed to the
        // base class.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists built by the manager are refreshed on restart: an expanded one is
        // expanded again, and a saved one is reloaded if it is at most a day old.
        if (playlistExpandable) {
            com.welronor.com.AdManager.reset();

            com.welronor.com.PlaylistStatus status = com.welronor.com.Audio96237_PlaylistManager.getStatus(this);
            if (status == com.welronor.com.PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == com.welronor.com.PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);   // 1 day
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
        // Marks that the activity is going through a configuration change; onPause clears the mark
        // again.
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle variables) {
        super.onSaveInstanceState(variables);

        // The keys written here must match those onCreate reads back.
        if (pendingItem != null)
            variables.putParcelable("GettingTrackInfo", pendingItem);
        variables.putString("LastBad7Html", lastHtml);

        variables.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is saved only while the dialog is showing and its view exists;
        // otherwise the earlier value is written back by the later restore.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                variables.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        variables.putString("TrackInfoTitle", trackInfoTitle );
        variables.putString("TrackInfoAlbum", trackInfoAlbum );
        variables.putString("TrackInfoArtist", trackInfoArtist );
        variables.putString("TrackInfoYear", trackInfoYear );
        variables.putString("TrackInfoShoutcast", trackInfoShoutcast );
        variables.putString("TrackInfoDescription", trackInfoDescription );

        variables.putBoolean("StartProgressWhenActionReady", startRefreshWhenActionReady);
        variables.putBoolean("NeedRefreshAction", refreshNeeded);
        variables.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text so we can restore it
        variables.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start.
        playbackMode = com.welronor.com.PodcastPreferences.getPlayerType(this);

        // Both flags prevent a second bind while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            // Bind to the service
            serviceBinding = true;
            // The START action with player type 0 is the intent used for binding;
            // onServiceConnected receives the result.
            Intent intent = new Intent("com.welronor.com.audio.action.START", null, this, com.welronor.com.AudioService.class );
            intent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0 );
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound too: cancelling a download and resetting a track's position
        // need it.
        if (!cacheServiceBound) {
            // bindService returns true once the bind has started, so the flag is set before the
            // connection arrives.
            cacheServiceBound = bindService(new Intent(this, com.welronor.com.AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered and set to null in onStop,
        // so the null checks stop double registration.
        if (audioServiceReceiver == null) {
            IntentFilter ir = new IntentFilter("com.welronor.com.broadcast.STATE_CHANGED");
            ir.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ir.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
            ir.addAction("com.welronor.com.broadcast.TRACK_CHANGED");
            ir.addAction("com.welronor.com.broadcast.ERROR");
            ir.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new com.welronor.com.Audio96237.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, ir);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ir = new IntentFilter("com.welronor.com.SetRingtoneService.RINGTONE_SET");
            ir.addAction("com.welronor.com.SetRingtoneService.ERROR");
            ir.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new com.welronor.com.Audio96237.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ir);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter ir = new IntentFilter("com.welronor.com.Audio96237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ir.addAction("com.welronor.com.Audio96237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ir.addAction("com.welronor.com.Audio96237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ir.addAction("com.welronor.com.Audio96237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ir.addAction("com.welronor.com.Audio96237.PlaylistManager.broadcast.ERROR");
            ir.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new com.welronor.com.Audio96237.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, ir);
            }
        }

        // This runs before the service has connected, so it usually shows the idle state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Saving happens on every stop for expandable playlists, unless the manager is busy saving
        // or expanding.
        super.onStop();

        // The expanded playlist is saved now, unless the manager is saving or expanding it.
        if (playlistExpandable && !com.welronor.com.Audio96237_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is included because an unbind is needed even when the connection has not
        // arrived yet.
        if (serviceBound || serviceBinding) {
            // Unbind from the service
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so that the next onStart looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //
    // Inner classes
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // Neither result requires any action here.
            String action = intent.getAction();
            if ("com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.welronor.com.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's broadcasts: the loaded or expanded playlist is adopted, synced with
     * the service and shown, a failed load starts an expansion, and an expand error stops the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welronor.com.Audio96237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist is replaced, so it compares the service's
                // playlist with the previous local one.
                boolean updateAudioService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before replacement so the user's saved choices override those
                // stored in the loaded playlist.
                com.welronor.com.Playlist.RepeatMode repeatMode = getRepeatMode();
                com.welronor.com.Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Retrieve the loaded playlist
                com.welronor.com.Playlist loadedPlaylist = com.welronor.com.Audio96237_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore the user-selected mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // Update the display
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Save the playlist
                    savePlaylist();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed because the loaded playlist may now match the one
                    // the service plays.
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == com.welronor.com.AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.welronor.com.Audio96237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, we must now expand it.
                expandPlaylist();
                return;
            }
            // Same steps as a load, but without saving here, since the expansion was requested
            // with SAVE_AFTER_EXPANDING; the animation stops even if no playlist came back.
            if ("com.welronor.com.Audio96237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                com.welronor.com.Playlist.RepeatMode repeatMode = getRepeatMode();
                com.welronor.com.Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Retrieve the expanded playlist
                com.welronor.com.Playlist expandedPlaylist = com.welronor.com.Audio96237_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Restore the user-selected mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // Update the display
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach this block. Its status must be a PlaylistStatus name, or
            // valueOf throws, and only ERROR_EXPANDING stops the animation.
            if (!"com.welronor.com.Audio96237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welronor.com.Audio96237.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    com.welronor.com.PlaylistStatus status = com.welronor.com.PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the service's local broadcasts into control updates, but only for the playlist this
     * screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve the action
            String action = intent.getAction();

            // Ignore the broadcast if our playlist is not the one being played
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.welronor.com.broadcast.STATE_CHANGED".equals(action)) {
                // Update the ui depending on the state
                String stateString = intent.getStringExtra( "com.welronor.com.extra.STATE" );
                intent.getIntExtra( "com.welronor.com.extra.PLAYER_TYPE", 0 );

                // The STATE extra must be a PlayerState name; valueOf throws for null or unknown
                // text.
                switch (com.welronor.com.AudioService.PlayerState.valueOf( stateString )) {
                // Preparing already shows the pause button and a zero position, so the controls
                // react before playback starts.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons( true );

                    resetTimeBlink();

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons( false );

                    resetTimeBlink();

                    // After a stop the title is cleared, unless it already shows the no-track
                    // text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle( "" );
                    }
                    break;
                case Playing:
                    // refreshPlaybackUi reads duration and position and restarts the one-second
                    // progress loop.
                    refreshPlaybackUi();

                    updatePlayPauseButtons( true );

                    resetTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons( false );

                    startTimeBlink();
                    break;
                default:
                    break;
                }

                // Notify the adapter to refresh the track items.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used both for the bar and, formatted, for the time text.
                    int value = intent.getIntExtra( "com.welronor.com.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress(value);
                    setCurrentTimeText(com.welronor.com.TimeFormatter.format(value));
                }
            }
            else if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the status text view
                String playingText = intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder. A stopped service clears the title
                // instead of showing stale now-playing text.
                if (playingText == null || playingText.length() == 0)
                    playingText = getString(R.string.no_track);
                else {
                    // After a stop, clear the text instead of showing the now playing text.
                    if (audioService != null
                            && audioService.getState() == com.welronor.com.AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                }

                setTrackTitle(playingText);
            }
            else if ("com.welronor.com.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.welronor.com.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a missing message leaves it unchanged.
                String error = intent.getStringExtra( "com.welronor.com.extra.ERROR_MESSAGE" );
                if (error != null) {
                    // Update the status text view
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the playback state
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it on a background thread.
         */
        Audio96237 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            com.welronor.com.Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = com.welronor.com.CacheSettings.isCacheEnabled();
                boolean queueDownloads = com.welronor.com.CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // currentSelected is true only when the service plays this playlist; otherwise
                    // AudioItem.empty() stands in for the current item.
                    boolean currentSelected = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentSelected ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check all items, but stop if the task is canceled
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem( from )) {
                                com.welronor.com.CacheItem cacheItem = activity.audioCacheService.getCacheItem( from );

                                // A cached flag without a present file, or with the cache
                                // disabled, is cleared. A DOWNLOADED state without the flag is
                                // flagged if the file exists and reset to NONE if not.
                                if (cacheItem.cached) {
                                    // If the file is no longer present, reset the flag
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(from, false );
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == com.welronor.com.CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(from, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(from, com.welronor.com.CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state read at the start of the iteration decides what
                                // happens: queued items are queued again when auto-download is on,
                                // and PLAYING or STREAMING items that are not the current track
                                // become STOPPED.
                                com.welronor.com.CacheItem.CacheState pendingState = cacheItem.state;
                                if (queueDownloads && pendingState == com.welronor.com.CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                }
                                else if ((pendingState == com.welronor.com.CacheItem.CacheState.PLAYING
                                        || pendingState == com.welronor.com.CacheItem.CacheState.STREAMING)
                                        && (!currentSelected || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(from, com.welronor.com.CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mark the state of the item being played
                            if (currentSelected && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(from, com.welronor.com.CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(from, com.welronor.com.CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(from, com.welronor.com.CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Check all items, but stop if the task is canceled
                    int count = activity.playlist.size();
                    // Without a service only the flag and file checks run; the continue statements
                    // skip items that need no change, so changed is set only for real updates.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;

                            if (activity.audioCacheService.hasItem( from )) {
                                com.welronor.com.CacheItem cacheItem = activity.audioCacheService.getCacheItem( from );

                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(from, false );
                                }
                                else {
                                    if (cacheItem.state != com.welronor.com.CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(from, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(from, com.welronor.com.CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Returned as a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object object) {
            // The list is redrawn only when something changed and the task was not cancelled,
            // since onStop cancels it before the views go away.
            Boolean changed = (Boolean) object;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
