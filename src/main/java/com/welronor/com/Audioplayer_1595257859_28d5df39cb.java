/*
 * Shows an audio playlist in a RecyclerView, plays it through a bound AudioService and tracks
 * cached copies of its tracks through a bound AudioCacheService. The playlist is either built
 * straight from resource arrays or comes from the PlaylistManager service, which loads, expands
 * and saves it as JSON and replies by local broadcast to PlaylistManagerReceiver. Both services
 * are bound, and the three local receivers registered, in onStart; all of it is undone in onStop.
 * When the audio service connects, its playlist and this one are reconciled with isSameAs, a
 * queued auto-play track is started, and player broadcasts then drive the seek bar, time labels,
 * buttons and title, but only while isPlayingPlaylist holds. Long-press actions set a track as
 * ringtone, notification or alarm sound after the write-settings and storage permission steps,
 * share it, manage its cached copy or open a track info dialog filled by background lookups.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The adapter is handed this object three times in refreshPlaylistView, as context and as its two
 * listener types, so row events come back to the public overrides below.
 */
public class Audioplayer_1595257859_28d5df39cb extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ClassNamesProvider, PlaylistAdapter.ItemClickListener {
   private static boolean firstLaunch = true;
   /**
    * Shared by every instance of this screen; shouldShowAds asks it with the key "none".
    */
   private static AndromoActivity.AccessPolicy adHelper = new AndromoActivity.AccessPolicy();
   /**
    * Background color of the music_controls bar, set only when applyThemeColors(int, int) receives
    * a background other than -1.
    */
   private int controlsColor;
   /**
    * Last text given to setTrackTitle. It survives recreation under StatusText, and comparing it
    * with the no_track string decides whether service text may overwrite the title.
    */
   private String statusText;
   /**
    * Bound playback service, filled by audioConnection. onServiceDisconnected leaves it in place
    * and onDestroy clears it, so each use checks it for null first.
    */
   private AudioService audioService;
   /**
    * This receiver and the two below are created and registered in onStart only while null, and
    * unregistered and nulled in onStop, so each start has one registration.
    */
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set from the result of bindService in onStart and by the connection callback; onStop unbinds
    * only while it is true.
    */
   private boolean cacheConnected;
   /**
    * Bound cache service. While it is null, download and delete actions fall back to start intents
    * for AudioCacheService.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Root view of dialog 2, inflated in onCreateDialog; updateTrackView and onSaveInstanceState
    * find its rows through it.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog. onSaveInstanceState captures it while the dialog shows,
    * onCreate restores it, and hideProgress sets it to 0 for a fresh result.
    */
   int trackInfoScrollY;
   /**
    * These six strings feed the rows of dialog 2: fillTrackInfo sets them, updateTrackView shows
    * them, and they are saved and restored under the TrackInfo keys.
    */
   String itemName;
   String album;
   String artist;
   String year;
   String shoutcast;
   String url;
   /**
    * Track whose info is being looked up. Non-null means a lookup is pending, so
    * onSaveInstanceState saves it and onCreate then treats the info dialog as showing.
    */
   AudioItem trackInfoItem;
   /**
    * Running lookup task; cancelling the progress dialog or destroying the activity cancels it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URI of the last stream whose status page failed with BAD_STATUS_PAGE or NO_STATUS_PAGE;
    * isNewHtml rejects that URI, so the fetch is skipped for it. Volatile, so a write from another
    * thread is seen by the UI thread.
    */
   volatile String errorMessage;
   /**
    * True when the playlist travels through the manager's LOAD, EXPAND and SAVE actions rather
    * than being built directly from the resource arrays; onStop, onRestart and the refresh item
    * depend on it.
    */
   private boolean playlistExpandable;
   /**
    * When set and no autoPlayTrack waits, the first row starts once both the playlist and the
    * service are present; the flag is cleared after that check.
    */
   private boolean pendingPlaylistRefresh;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh item of the options menu; null before the menu exists or when needRefreshAction has
    * removed it.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
    * it; saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the refresh item stays in the options menu; set for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 has content to show: set when metadata arrives, cleared by the dialog's
    * OK button or cancel, and saved as ShowingTrackInfo.
    */
   boolean infoReady;
   /**
    * This screen's playlist. When the service already holds one that isSameAs accepts, this field
    * takes the service's instance, so both share one current index and state.
    */
   private Playlist playlist;
   /**
    * Dropped when the cache service disconnects.
    */
   private InfoLoader trackLoader;
   /**
    * The views below are looked up on first use; onStop nulls seekBar and trackTitleView so they
    * are found again after a restart.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   int themeColor;
   /**
    * The pending sound request: type 1, 2 or 3 (ringtone, notification, alarm) and its row, or -1
    * for none. They carry the request across the settings and storage permission steps and are
    * reset once it is done or declined.
    */
   private int pendingType;
   private int pendingIndex;
   /**
    * Replaced from PodcastPreferences in each onStart.
    */
   private PlayerType playerType;
   /**
    * One Toast object is kept, so each new message reuses it and replaces its text.
    */
   private Toast toast;
   /**
    * Control tints: primary for active controls and labels, secondary for inactive mode icons;
    * applyThemeColors sets both.
    */
   private int primaryColor;
   private int secondaryColor;
   /**
    * serviceConnected is true between the connection callbacks. serviceBinding is set when a bind
    * starts and cleared in onStop; onStart skips binding while either is true, and onStop unbinds
    * only if one is.
    */
   private boolean serviceConnected;
   private boolean serviceBinding;
   /**
    * These flags decide which entries onCreateItemContextMenu adds and which groups
    * onContextItemSelected acts on.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareInMenu;
   /**
    * Current phase of the paused-time blink, flipped on each tick.
    */
   private boolean blinkVisible;
   /**
    * Created with the activity, so it posts to the thread that constructed it; dialog work is
    * posted through it to run after the current callback returns.
    */
   private final Handler handler;
   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation;
   /**
    * Row from the AutoPlayTrack intent extra, -1 when none. Whichever of the connection callback
    * or refreshPlaylistView first finds both a playlist and the service handles it, then resets
    * it.
    */
   private int autoPlayTrack;
   /**
    * Playback connection; its callback reconciles the service's playlist with this one.
    */
   private ServiceConnection audioConnection;
   private ServiceConnection cacheConnection;
   /**
    * Each tick flips the current-time label; showTimeView stops it and leaves the label visible.
    */
   private BlinkTimer blinkTimer;
   /**
    * Redraws position and time once a second and posts itself again only while the service reports
    * playing.
    */
   private Runnable progressUpdater;

   /**
    * Only fields and callbacks are set up here; views are looked up after onCreate and the
    * services are bound in onStart.
    */
   public Audioplayer_1595257859_28d5df39cb() {
      // -1 means no theme color yet. onCreate fills it from ResourceHelper.
      this.themeColor = -1;
      // -1 in pendingType and pendingIndex means no sound request is waiting.
      this.pendingType = -1;
      this.pendingIndex = -1;
      // Default until onStart reads the preference.
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      // Initial tints; applyThemeColors(-1) at the end of onCreate replaces them when the theme
      // has a toolbar theme.
      this.primaryColor = -536870913;
      this.secondaryColor = -536870913;
      this.serviceConnected = false;
      this.serviceBinding = false;
      // Ringtone, notification and alarm entries are offered; share is not, neither in the context
      // menu nor in the options menu.
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareEnabled = false;
      this.shareInMenu = false;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.lastRotation = -1;
      this.autoPlayTrack = -1;
      this.audioConnection = new ServiceConnection() {

         @Override
         public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; get() can yield null, which is why
            // the later steps test audioService.
            Audioplayer_1595257859_28d5df39cb.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Audioplayer_1595257859_28d5df39cb.this.serviceConnected = true;
            // Controls are drawn first, so the seek bar, times and buttons match the service
            // before any track is started below.
            Audioplayer_1595257859_28d5df39cb.this.updateControls();
            // A service already paused on this playlist makes the current-time label blink, as the
            // Paused broadcast would.
            if (Audioplayer_1595257859_28d5df39cb.this.audioService != null && Audioplayer_1595257859_28d5df39cb.this.isPlayingPlaylist()
                  && Audioplayer_1595257859_28d5df39cb.this.audioService.getState() == AudioService.PlayerState.Paused) {
               Audioplayer_1595257859_28d5df39cb.this.startBlinking();
            }
            if (Audioplayer_1595257859_28d5df39cb.this.playlist != null && Audioplayer_1595257859_28d5df39cb.this.audioService != null) {
               final Playlist servicePlaylist = Audioplayer_1595257859_28d5df39cb.this.audioService.getPlaylist();
               // A service that already has tracks keeps them: this screen adopts the service's
               // instance only when isSameAs calls it the same playlist, and leaves an unrelated
               // one alone.
               if (servicePlaylist != null && servicePlaylist.size() != 0) {
                  if (Audioplayer_1595257859_28d5df39cb.this.playlist.isSameAs(servicePlaylist)) {
                     Audioplayer_1595257859_28d5df39cb.this.playlist = servicePlaylist;
                     Audioplayer_1595257859_28d5df39cb.this.audioService.startPosition = 0;
                     // Position 0 and no auto start, so adopting the playlist does not resume
                     // playback by itself.
                     Audioplayer_1595257859_28d5df39cb.this.audioService.setAutoStart(false);
                     // The adapter is pointed at the adopted instance so the row markers follow
                     // the service's current index.
                     final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audioplayer_1595257859_28d5df39cb.this.recyclerView.getAdapter();
                     if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                     }
                  }
               }
               else {
                  // The service had no playlist or an empty one, so it receives this screen's,
                  // again without auto start.
                  Audioplayer_1595257859_28d5df39cb.this.audioService.setPlaylist(Audioplayer_1595257859_28d5df39cb.this.playlist);
                  Audioplayer_1595257859_28d5df39cb.this.audioService.startPosition = 0;
                  Audioplayer_1595257859_28d5df39cb.this.audioService.setAutoStart(false);
               }
               // A row asked for by the launch intent wins over the pending refresh, and both are
               // consumed so the track starts once. Example: AutoPlayTrack 2 plays row 2, then
               // autoPlayTrack becomes -1.
               if (Audioplayer_1595257859_28d5df39cb.this.autoPlayTrack >= 0) {
                  Audioplayer_1595257859_28d5df39cb.this.playTrack(Audioplayer_1595257859_28d5df39cb.this.autoPlayTrack);
                  Audioplayer_1595257859_28d5df39cb.this.autoPlayTrack = -1;
                  Audioplayer_1595257859_28d5df39cb.this.pendingPlaylistRefresh = false;
               }
               else if (Audioplayer_1595257859_28d5df39cb.this.pendingPlaylistRefresh) {
                  Audioplayer_1595257859_28d5df39cb.this.playTrack(0);
                  Audioplayer_1595257859_28d5df39cb.this.pendingPlaylistRefresh = false;
               }
            }
            // Mode icons are redrawn now that the service is there.
            Audioplayer_1595257859_28d5df39cb.this.updateModeIcons();
         }

         @Override
         public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its reference.
            Audioplayer_1595257859_28d5df39cb.this.serviceConnected = false;
         }
      };
      this.cacheConnected = false;
      this.cacheConnection = new ServiceConnection() {

         @Override
         public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Same binder pattern as the playback connection.
            Audioplayer_1595257859_28d5df39cb.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Audioplayer_1595257859_28d5df39cb.this.cacheConnected = true;
            // The shared cache file is selected first, then this screen's own cache file name is
            // passed to mergeAndDeleteCache.
            Audioplayer_1595257859_28d5df39cb.this.cacheService.setCurrentFile("audio_cache.dat");
            Audioplayer_1595257859_28d5df39cb.this.cacheService.mergeAndDeleteCache("Audioplayer_1595257859_28d5df39cb_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName componentName) {
            // Only trackLoader is dropped; cacheService and cacheConnected stay as they are.
            Audioplayer_1595257859_28d5df39cb.this.trackLoader = null;
         }
      };
      // Blinks the current time while playback is paused
      this.blinkTimer = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            // Ticks before the label has been found do nothing.
            if (Audioplayer_1595257859_28d5df39cb.this.currentTimeView != null) {
               byte visibility;
               // INVISIBLE (4) rather than GONE keeps the label's space, so the bar does not
               // reflow on each tick. Example: with blinkVisible false the label is hidden and the
               // flag becomes true, so the next tick shows it.
               if (Audioplayer_1595257859_28d5df39cb.this.blinkVisible) {
                  visibility = 0;
               }
               else {
                  visibility = 4;
               }
               Audioplayer_1595257859_28d5df39cb.this.currentTimeView.setVisibility(visibility);
               Audioplayer_1595257859_28d5df39cb.this.blinkVisible = !Audioplayer_1595257859_28d5df39cb.this.blinkVisible;
            }
         }
      });
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            // Stops quietly when the service is gone or onStop has cleared the seek bar.
            if (Audioplayer_1595257859_28d5df39cb.this.audioService != null && Audioplayer_1595257859_28d5df39cb.this.seekBar != null) {
               final int position = Audioplayer_1595257859_28d5df39cb.this.audioService.getCurrentPosition();
               String text;
               // -1 is the service's value for no position; the label then reads 0:00.
               if (position != -1) {
                  Audioplayer_1595257859_28d5df39cb.this.seekBar.setProgress(position);
                  text = TimeFormatter.format(position);
               }
               else {
                  Audioplayer_1595257859_28d5df39cb.this.seekBar.setProgress(position);
                  text = "0:00";
               }
               Audioplayer_1595257859_28d5df39cb.this.setCurrentTime(text);
               // The chain ends once playback stops; updateControls starts a new one when the
               // Playing state comes back.
               if (Audioplayer_1595257859_28d5df39cb.this.audioService.isPlaying()) {
                  Audioplayer_1595257859_28d5df39cb.this.seekBar.postDelayed(Audioplayer_1595257859_28d5df39cb.this.progressUpdater, 1000L);
               }
            }
         }
      };
   }

   /**
    * Swaps the refresh item's icon for the refresh_progress layout. Before the menu exists the
    * request is only remembered, and onCreateOptionsMenu calls this again once refreshMenuItem is
    * set.
    */
   private void startRefreshSpinner() {
      final boolean startLater;
      if (this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
         startLater = false;
      }
      else {
         startLater = true;
      }
      this.startProgressWhenReady = startLater;
   }

   /**
    * Restores the normal refresh icon and drops any remembered request; called on EXPANDED, on
    * ERROR_EXPANDING and in onStop.
    */
   private void stopRefreshSpinner() {
      if (this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
      }
      this.startProgressWhenReady = false;
   }

   /**
    * Redraws the player bar from the service. The seek bar is looked up on every call because
    * onStop clears it, and without one nothing is drawn. Controls are live only while the service
    * plays this playlist; otherwise everything resets to 0:00 and no_track.
    */
   private void updateControls() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            // Before the track is prepared there is no duration, so the bar stays enabled at 0.
            if (this.audioService.isPrepared()) {
               // The bar's range is the duration, so progress values and seekTo positions share
               // one unit.
               this.seekBar.setMax(this.audioService.getDuration());
               // Service text replaces the title only when nothing meaningful is shown: no cached
               // title view, no status text, or the no_track text. playTrack clears trackTitleView
               // to force this, while an error text set by a broadcast is otherwise kept.
               if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }
               final int position = this.audioService.getCurrentPosition();
               String text;
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  text = TimeFormatter.format(position);
               }
               else {
                  this.seekBar.setProgress(0);
                  text = "0:00";
               }
               this.setCurrentTime(text);
               // A duration of -1 also shows 0:00.
               final int duration = this.audioService.getDuration();
               String totalText;
               if (duration != -1) {
                  totalText = TimeFormatter.format(duration);
               }
               else {
                  totalText = "0:00";
               }
               this.setTotalTime(totalText);
               // Starts the once-a-second updater while playing.
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            }
            else {
               this.seekBar.setProgress(0);
            }
            // Set on every call. Only drags by the user seek, and only when the service is on this
            // playlist, but the time label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                  if (fromUser && Audioplayer_1595257859_28d5df39cb.this.audioService != null) {
                     if (Audioplayer_1595257859_28d5df39cb.this.isPlayingPlaylist()) {
                        Audioplayer_1595257859_28d5df39cb.this.audioService.seekTo(progress);
                     }
                     Audioplayer_1595257859_28d5df39cb.this.setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(final SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(final SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         }
         else {
            // Not playing this playlist: the bar is disabled, every label reset, and the list
            // redrawn so no row stays marked as playing.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.showTimeView();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Hands the playlist to the manager through its static slot before starting SAVE, so the
    * service finds it there; the file name is the one LOAD and EXPAND use.
    */
   private void savePlaylist() {
      final Intent intent = new Intent("com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.action.SAVE", null, this, Audioplayer_1595257859_28d5df39cb_PlaylistManager.class);
      intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audioplayer_1595257859_28d5df39cb_playlist.json");
      Audioplayer_1595257859_28d5df39cb_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Stops any blink and forces the label visible; otherwise a blink stopped in its hidden phase
    * would leave the time hidden.
    */
   private void showTimeView() {
      if (this.blinkTimer != null && this.currentTimeView != null) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(0);
      }
   }

   /**
    * Builds share text for an item: the title with artist, album and year in parentheses, the URI
    * added for remote items, all wrapped in listening_to.
    */
   private String describeNowPlaying(final AudioItem audioItem) {
      String s = "";
      if (audioItem != null) {
         String title = audioItem.title;
         if (title != null && title.length() > 0) {
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            // Only present parts appear, joined by commas. Example: title Song, artist Ann, no
            // album, year 1999 gives Song (Ann, 1999); album Best and year 1999 without artist
            // give Song (Best, 1999); year alone gives Song (1999).
            if (hasArtist || hasAlbum || hasYear) {
               String string = title + " (";
               if (hasArtist) {
                  final String withArtist = string + artist;
                  string = hasAlbum ? withArtist + ", " + album : withArtist;
                  if (hasYear) {
                     string = string + ", " + year;
                  }
               }
               else if (!hasAlbum) {
                  if (hasYear) {
                     string = string + year;
                  }
               }
               else {
                  string = string + album;
                  if (hasYear) {
                     string = string + ", " + year;
                  }
               }
               title = string + ")";
            }
            // Remote items get a space and their URI after the title. Example: Song (Ann) and a
            // remote URI give Song (Ann), a space, then the URI.
            s = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
         }
         else {
            // Without a title only the URI is used. A null item, or one with neither title nor
            // URI, leaves the text empty.
            final String uri = audioItem.uri;
            if (uri != null && uri.length() > 0) {
               s = audioItem.uri;
            }
         }
      }
      // An empty result stays empty rather than becoming listening_to with nothing, so callers can
      // test its length and put the app name in instead.
      return s.length() > 0 ? this.getString(R.string.listening_to, s) : s;
   }

   /**
    * Asks the manager to LOAD the saved playlist, with maxAgeMillis sent as MAX_AGE_MILLISECS:
    * onCreate passes 24 hours (86400000 ms) or 0 and onRestart 24 hours. The reply arrives in
    * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylistIfStale(final long maxAgeMillis) {
      final Intent intent = new Intent("com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.action.LOAD", null, this, Audioplayer_1595257859_28d5df39cb_PlaylistManager.class);
      intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audioplayer_1595257859_28d5df39cb_playlist.json");
      intent.putExtra("com.welronor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Fills the fields that dialog 2 displays. Null and TrackMetadata.empty() are treated the same,
    * giving the plain title and no server section.
    */
   private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      String shoutcastText;
      // TrackMetadata.empty() is compared by reference, so only that exact instance counts as
      // empty.
      if (metadata != null && metadata != TrackMetadata.empty()) {
         final String property = System.getProperty("line.separator");
         // A current song title goes below the station title after a blank line. Example: Radio
         // One and Morning Tune give Radio One, an empty line, then Morning Tune; an empty song
         // title leaves just Radio One.
         this.itemName = metadata.getSongTitle().length() > 0 ? item.title + property + property + metadata.getSongTitle() : item.title;
         // Five lines: online or offline from status, where 0 means offline, then current and
         // unique listeners, peak, maximum and bitrate.
         shoutcastText = this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
               + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + property
               + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + property
               + this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + property
               + this.getString(R.string.metadata_bitrate, metadata.bitrate);
      }
      else {
         this.itemName = item.title;
         shoutcastText = "";
      }
      this.shoutcast = shoutcastText;
      // Streams carry no tags here, so these rows stay hidden and the item's URI fills the
      // description row.
      this.artist = "";
      this.album = "";
      this.year = "";
      this.url = item.uri;
   }

   /**
    * Takes a finished live-stream lookup and shows its result. The task state is cleared at once;
    * the dialog work is posted to the handler, so it runs on that thread after the caller returns.
    */
   void applyTrackMetadata(final AudioItem trackInfoItem, final TrackMetadata trackMetadata) {
      this.resetTrackInfo();
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // Order matters: the progress dialog goes, the fields are filled and the scroll
               // reset, and infoReady is set before showDialog(2), because onPrepareDialog only
               // fills the rows while infoReady is true.
               Audioplayer_1595257859_28d5df39cb.this.removeDialog(3);
               Audioplayer_1595257859_28d5df39cb.this.fillTrackInfo(trackInfoItem, trackMetadata);
               Audioplayer_1595257859_28d5df39cb.this.hideProgress();
               Audioplayer_1595257859_28d5df39cb.this.infoReady = true;
               Audioplayer_1595257859_28d5df39cb.this.showDialog(2);
               Audioplayer_1595257859_28d5df39cb.this.isNewHtml(trackInfoItem.uri);
            }
         });
      }
   }

   /**
    * The lookup is over: its task and item are dropped, so onSaveInstanceState no longer records it.
    */
   void resetTrackInfo() {
      this.trackInfoTask = null;
      this.trackInfoItem = null;
   }

   /**
    * The progress has given way to the info dialog, which opens at the top.
    */
   void hideProgress() {
      this.trackInfoScrollY = 0;
   }

   /**
    * Fills dialog 2's rows. Each optional section (heading, divider and text) is GONE (8) when its
    * value is null or empty and VISIBLE (0) otherwise, so the dialog has no blank rows. Nothing to do
    * before the dialog is first created.
    */
   void updateTrackView() {
      if (this.trackInfoView == null) {
         return;
      }
      final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
         // A missing title falls back to track_has_no_title, so the first row is never empty.
         textView.setText(this.itemName != null && this.itemName.length() > 0 ? this.itemName : this.getString(R.string.track_has_no_title));
      }
      final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
      final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
      final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if (this.artist != null && this.artist.length() > 0) {
         if (viewById != null) {
            viewById.setVisibility(0);
         }
         if (viewById2 != null) {
            viewById2.setVisibility(0);
         }
         if (textView2 != null) {
            textView2.setText(this.artist);
            textView2.setVisibility(0);
         }
      }
      else {
         if (viewById != null) {
            viewById.setVisibility(8);
         }
         if (viewById2 != null) {
            viewById2.setVisibility(8);
         }
         if (textView2 != null) {
            textView2.setVisibility(8);
         }
      }
      final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
      final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
      final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if (this.album != null && this.album.length() > 0) {
         if (viewById3 != null) {
            viewById3.setVisibility(0);
         }
         if (viewById4 != null) {
            viewById4.setVisibility(0);
         }
         if (textView3 != null) {
            textView3.setText(this.album);
            textView3.setVisibility(0);
         }
      }
      else {
         if (viewById3 != null) {
            viewById3.setVisibility(8);
         }
         if (viewById4 != null) {
            viewById4.setVisibility(8);
         }
         if (textView3 != null) {
            textView3.setVisibility(8);
         }
      }
      final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
      final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
      final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if (this.year != null && this.year.length() > 0) {
         if (viewById5 != null) {
            viewById5.setVisibility(0);
         }
         if (viewById6 != null) {
            viewById6.setVisibility(0);
         }
         if (textView4 != null) {
            textView4.setText(this.year);
            textView4.setVisibility(0);
         }
      }
      else {
         if (viewById5 != null) {
            viewById5.setVisibility(8);
         }
         if (viewById6 != null) {
            viewById6.setVisibility(8);
         }
         if (textView4 != null) {
            textView4.setVisibility(8);
         }
      }
      final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
      final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if (this.shoutcast != null && this.shoutcast.length() > 0) {
         if (viewById7 != null) {
            viewById7.setVisibility(0);
         }
         if (viewById8 != null) {
            viewById8.setVisibility(0);
         }
         if (textView5 != null) {
            textView5.setText(this.shoutcast);
            textView5.setVisibility(0);
         }
      }
      else {
         if (viewById7 != null) {
            viewById7.setVisibility(8);
         }
         if (viewById8 != null) {
            viewById8.setVisibility(8);
         }
         if (textView5 != null) {
            textView5.setVisibility(8);
         }
      }
      final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
      final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
      final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if (this.url != null && this.url.length() > 0) {
         if (viewById9 != null) {
            viewById9.setVisibility(0);
         }
         if (viewById10 != null) {
            viewById10.setVisibility(0);
         }
         if (textView6 != null) {
            textView6.setText(this.url);
            textView6.setVisibility(0);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               // The saved scroll is applied here only, posted so it runs after the rows just
               // shown have been laid out.
               scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                     scrollView.scrollTo(0, Audioplayer_1595257859_28d5df39cb.this.trackInfoScrollY);
                  }
               });
            }
         }
      }
      else {
         if (viewById9 != null) {
            viewById9.setVisibility(8);
         }
         if (viewById10 != null) {
            viewById10.setVisibility(8);
         }
         if (textView6 != null) {
            textView6.setVisibility(8);
         }
      }
   }

   /**
    * SHUFFLE tints the icon primary; any other mode uses the plain shuffle drawable tinted
    * secondary, so the color alone shows the mode.
    */
   private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
      final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         switch (shuffleMode) {
            default:
               imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case SEQUENTIAL:
               imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies a shuffle mode to this playlist and to the service's, redraws the icon, stores the
    * mode under PLAYLIST_MODE and shows toastText if it is non-empty. Menu callers pass null for
    * no toast.
    */
   private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
      Playlist servicePlaylist = null;
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         // This playlist was shuffled above, so the service's is shuffled only when equals reports
         // it differs from this one.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.equals(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }
      this.updateShuffleIcon(shuffleMode);
      final SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes at once, so the next readSavedShuffleMode sees the new mode.
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }
   }

   /**
    * OFF uses the plain drawable tinted secondary, ONE_TRACK switches to the repeat_one drawable
    * tinted primary, and ALL_TRACKS keeps the plain drawable tinted primary.
    */
   private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
      final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         switch (repeatMode) {
            default:
               imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case OFF:
               imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Same pattern as setShuffleMode for repeat: the service, this playlist, the icon and the
    * REPEAT_MODE preference all get the mode.
    */
   private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }
      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }
      this.updateRepeatIcon(repeatMode);
      final SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }
   }

   /**
    * Builds an OK/Cancel dialog. One listener serves both buttons and tells them apart by which,
    * -1 for OK and -2 for Cancel, while back or an outside touch goes to onCancelListener.
    */
   private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
      new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   /**
    * Exactly one of play and pause shows. Pause appears only when playing is true and the service
    * is on this playlist; both views are looked up on first use.
    */
   private void updatePlayPauseButtons(final boolean playing) {
      final boolean showPause = playing && this.isPlayingPlaylist();
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         byte visibility;
         if (showPause) {
            visibility = 8;
         }
         else {
            visibility = 0;
         }
         this.playButton.setVisibility(visibility);
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         byte visibility2;
         if (showPause) {
            visibility2 = 0;
         }
         else {
            visibility2 = 8;
         }
         this.pauseButton.setVisibility(visibility2);
      }
   }

   /**
    * True only with a bound cache service, a non-empty name and an existing file at the path the
    * service gives for that name.
    */
   private boolean isCachedFilePresent(final String fileName) {
      return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
   }

   /**
    * A null URI never counts as new. Any other URI counts as new unless it equals errorMessage.
    */
   private boolean isNewHtml(final String s) {
      return s != null && !s.equals(this.errorMessage);
   }

   /**
    * Storage step of setting a sound, after write-settings access. Without storage permission it
    * shows the rationale or asks directly, with pendingType as request code so
    * onRequestPermissionsResult can finish; with it, the sound is set at once. Type 3 maps to
    * sound type 4, the alarm.
    */
   private void checkPermissionAndSet(final int pendingType, final int pendingIndex) {
      this.pendingType = pendingType;
      this.pendingIndex = pendingIndex;
      // 0 is PackageManager.PERMISSION_GRANTED.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialogInterface, final int which) {
                  switch (which) {
                     // Cancel (-2), any other button and a dismiss all drop the pending request.
                     case -2: {
                        Audioplayer_1595257859_28d5df39cb.this.pendingType = -1;
                        Audioplayer_1595257859_28d5df39cb.this.pendingIndex = -1;
                        return;
                     }
                     case -1: {
                        // OK (-1) asks for the permission; the pending fields stay set for
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Audioplayer_1595257859_28d5df39cb.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audioplayer_1595257859_28d5df39cb.this.pendingType);
                        return;
                     }
                     default: {
                        Audioplayer_1595257859_28d5df39cb.this.pendingType = -1;
                        Audioplayer_1595257859_28d5df39cb.this.pendingIndex = -1;
                        return;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  Audioplayer_1595257859_28d5df39cb.this.pendingType = -1;
                  Audioplayer_1595257859_28d5df39cb.this.pendingIndex = -1;
               }
            });
         }
         else {
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
         }
      }
      else {
         switch (pendingType) {
            case 1: {
               this.setAsSound(pendingIndex, 1);
               break;
            }
            case 2: {
               this.setAsSound(pendingIndex, 2);
               break;
            }
            case 3: {
               this.setAsSound(pendingIndex, 4);
               break;
            }
         }
         this.pendingType = -1;
         this.pendingIndex = -1;
      }
   }

   /**
    * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
    * service plays an unrelated playlist, nothing is handed over. If it plays a copy of this one,
    * its current track is found in the new list and its player state carried over.
    */
   private void syncServicePlaylist(final Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         final Playlist current = this.audioService.getPlaylist();
         if (current != null) {
            Playlist.prepare();
            // When the service holds the playlist this screen already had, index matching is
            // skipped and only the state is carried.
            if (!current.equals(this.playlist)) {
               if (!current.isSameAs(newPlaylist)) {
                  return;
               }
               int index = current.getCurrentIndex();
               // The stored index counts only if the item there is the one the service is on;
               // otherwise the item is searched by object, then by URI. Example: index 3 holds
               // another item and the playing one is found at 5, so 5 becomes current; not found
               // gives -1, leaving the index alone.
               if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                  final AudioItem item = this.audioService.getCurrentItem();
                  if (item != null) {
                     index = newPlaylist.indexOf(item);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes the service's state so rows show playing or paused correctly.
            newPlaylist.playerState = this.audioService.getState();
         }
         // Also reached when the service had no playlist, which then receives the new one
         // directly.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * Empty or null text shows nothing; the Toast is created once and its text replaced.
    */
   private void showToast(final String text) {
      if (text != null && text.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", 0);
         }
         if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }
      }
   }

   /**
    * Settings step of setting a sound when write-settings access is missing: after OK, the system
    * settings page for this package opens with request code 50, and onActivityResult continues
    * with the storage step.
    */
   private void requestSettingsPermission(final int pendingType, final int pendingIndex) {
      this.pendingType = pendingType;
      this.pendingIndex = pendingIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(final DialogInterface dialogInterface, final int which) {
            switch (which) {
               case -2: {
                  Audioplayer_1595257859_28d5df39cb.this.pendingType = -1;
                  Audioplayer_1595257859_28d5df39cb.this.pendingIndex = -1;
                  return;
               }
               case -1: {
                  final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.welronor.com"));
                  Audioplayer_1595257859_28d5df39cb.this.startActivityForResult(intent, 50);
                  return;
               }
               default: {
                  Audioplayer_1595257859_28d5df39cb.this.pendingType = -1;
                  Audioplayer_1595257859_28d5df39cb.this.pendingIndex = -1;
                  return;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(final DialogInterface dialogInterface) {
            Audioplayer_1595257859_28d5df39cb.this.pendingType = -1;
            Audioplayer_1595257859_28d5df39cb.this.pendingIndex = -1;
         }
      });
   }

   /**
    * Looks the label up on first use; a missing view is skipped.
    */
   private void setTotalTime(final String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }
      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   /**
    * Sets the control tints. -1 means take the primary color from the toolbar theme's text color;
    * the secondary starts as primary and, when a toolbar theme exists, becomes its secondary text
    * color. Shuffle and repeat start secondary, and updateModeIcons later tints active modes
    * primary.
    */
   private void applyThemeColors(final int color) {
      if (color == -1) {
         final int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
         }
      }
      else {
         this.primaryColor = color;
      }
      this.secondaryColor = this.primaryColor;
      final int toolbarTheme2 = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme2 != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme2), this.primaryColor);
      }
      final ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
      if (imageView2 != null) {
         imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView textView = (TextView)this.findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.primaryColor);
      }
      final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
      if (textView2 != null) {
         textView2.setTextColor(this.primaryColor);
      }
      final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
      if (imageView3 != null) {
         imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
      if (imageView4 != null) {
         imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (imageView5 != null) {
         imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (imageView6 != null) {
         imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
      if (textView3 != null) {
         textView3.setTextColor(this.primaryColor);
      }
   }

   /**
    * Last step of setting a sound. Checks run in order, storage mounted, a playlist, a valid row,
    * not a live stream, and a phone for ringtones, each failure ending in a long toast; otherwise
    * SetRingtoneService gets the item, the playlist folder and the sound type 1, 2 or 4.
    */
   private void setAsSound(final int index, final int soundType) {
      if (isExternalStorageMounted()) {
         if (this.playlist != null) {
            final AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), 1).show();
               }
               else if (this.isPhoneNotGsm() || soundType != 1) {
                  final Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(intent);
               }
               else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
         }
      }
      else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), 1).show();
      }
   }

   private void setCurrentTime(final String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   /**
    * Rewinds the bar and label to 0 without touching the service.
    */
   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }
      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }
      this.setCurrentTime("0:00");
   }

   /**
    * Starts a row on the service. The playlist cursor moves first; the item is read from the
    * adapter, so the adapter must show this playlist. With no item or no service, only the cursor
    * moves.
    */
   private void playTrack(final int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }
      AudioItem item = null;
      final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (playlistAdapter != null) {
         item = (AudioItem)playlistAdapter.getItem(index);
      }
      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoStart(false);
         // The service is started as well as bound, so playback continues after this screen
         // unbinds in onStop.
         final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         // TRACK_INDEX names the row the service plays.
         intent.putExtra("com.welronor.com.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Dropping the cached title view lets updateControls overwrite the title with the new
         // track's text.
         this.trackTitleView = null;
         // Not yet connected: bind, and the connection callback draws the controls; connected:
         // draw now.
         if (!this.serviceConnected) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioConnection, 1);
         }
         else {
            this.updateControls();
         }
      }
   }

   /**
    * Stores the text as statusText even when the view cannot be found, so it is still saved and
    * compared.
    */
   private void setTrackTitle(final String statusText) {
      this.statusText = statusText;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }
      if (this.trackTitleView != null) {
         this.trackTitleView.setText(statusText);
      }
   }

   /**
    * Names a sound type for messages: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
    * value throws IllegalArgumentException, so setAsSound must get one of these.
    */
   private String getSoundTypeName(final int type) {
      int resId = 0;
      switch (type) {
         default: {
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
         }
         case 1: {
            resId = R.string.ringtone;
            break;
         }
         case 2: {
            resId = R.string.notification_sound;
            break;
         }
         case 4: {
            resId = R.string.alarm_sound;
            break;
         }
      }
      return this.getString(resId);
   }

   private void startBlinking() {
      if (this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }

   /**
    * Returns audio_event.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Asks the manager service to rebuild the playlist from the resource arrays and save it under
    * the same file name used by LOAD and SAVE. The expander id must match the one in onCreate, so
    * isSameAs still recognizes the result.
    */
   private void expandPlaylist() {
      final Intent intent = new Intent("com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1595257859_28d5df39cb_PlaylistManager.class);
      // The expander built here carries only the path, the effective modes and this activity's
      // class; the tracks come from the four resource arrays passed below.
      final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.path = "Audioplayer_1595257859_28d5df39cb/playlist_11";
      playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistExpander.shuffleMode = this.getShuffleMode();
      playlistExpander.repeatMode = this.getRepeatMode();
      playlistExpander.activityClassName = this.getClass().getName();
      Audioplayer_1595257859_28d5df39cb_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      intent.putExtra("com.welronor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595257859_28d5df39cb_track_files);
      intent.putExtra("com.welronor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595257859_28d5df39cb_track_titles);
      intent.putExtra("com.welronor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595257859_28d5df39cb_track_descriptions);
      intent.putExtra("com.welronor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595257859_28d5df39cb_track_types);
      intent.putExtra("com.welronor.com.PlaylistManager.extra.FILENAME", "Audioplayer_1595257859_28d5df39cb_playlist.json");
      intent.putExtra("com.welronor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // The spinner runs until PlaylistManagerReceiver gets EXPANDED or an ERROR with
      // ERROR_EXPANDING.
      this.startRefreshSpinner();
   }

   /**
    * Shows this.playlist in the list and may start a track. The adapter is created on the first
    * call and repointed afterwards, and the saved scroll position is reapplied each time.
    */
   private void refreshPlaylistView() {
      if (this.recyclerView == null) {
         return;
      }
      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1595257859_28d5df39cb));
      }
      else {
         final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(this.playlist);
         }
      }
      this.restoreListPosition();
      if (this.playlist != null && this.audioService != null) {
         // A waiting AutoPlayTrack only interrupts a stopped service, or one paused on another
         // playlist; a playing service keeps going and the request is dropped. Example: service
         // paused on this playlist, AutoPlayTrack 4: nothing plays and autoPlayTrack becomes -1.
         if (this.autoPlayTrack >= 0) {
            final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
               this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
         }
         else {
            if (!this.pendingPlaylistRefresh) {
               return;
            }
            // Same rule as above for a pending refresh, starting from row 0.
            final boolean samePlaylist2 = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist2)) {
               this.playTrack(0);
            }
         }
         this.pendingPlaylistRefresh = false;
      }
   }

   /**
    * Mode preferences live in the file com.welronor.com.AudioActivity, apart from getPreferences,
    * which holds the list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.welronor.com.AudioActivity", 0);
   }

   /**
    * The saved preference comes first. readSavedRepeatMode returns OFF when nothing is stored, so
    * the playlist, service and OFF fallbacks apply only when getPrefs returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
      if (repeatMode == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         }
         else if (this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
      if (shuffleMode == null) {
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         }
         else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Redraws both icons from the effective modes.
    */
   private void updateModeIcons() {
      this.updateShuffleIcon(this.getShuffleMode());
      this.updateRepeatIcon(this.getRepeatMode());
   }

   /**
    * Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode.
    */
   private Playlist.RepeatMode readSavedRepeatMode() {
      final SharedPreferences prefs = this.getPrefs();
      Playlist.RepeatMode value = null;
      if (prefs != null) {
         value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      return value;
   }

   /**
    * Same parsing as readSavedRepeatMode, under PLAYLIST_MODE.
    */
   private Playlist.ShuffleMode readSavedShuffleMode() {
      final SharedPreferences prefs = this.getPrefs();
      Playlist.ShuffleMode value = null;
      if (prefs != null) {
         value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      return value;
   }

   /**
    * Scrolls the list to the row saved by saveListPosition, 0 when none was saved.
    */
   private void restoreListPosition() {
      final SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
         final int int1 = preferences.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(int1);
         }
      }
   }

   /**
    * Saves the first fully visible row as listIndex; -1, meaning no row is fully visible, is
    * stored as 0. The playlist's player state and current index are saved with it.
    */
   private void saveListPosition() {
      if (this.layoutManager != null) {
         int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (n == -1) {
            n = 0;
         }
         final SharedPreferences preferences = this.getPreferences(0);
         if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
               edit.putInt("listIndex", n);
               if (this.playlist != null) {
                  edit.putString("playerState", this.playlist.playerState.name());
                  edit.putInt("currentTrack", this.playlist.getCurrentIndex());
               }
               edit.commit();
            }
         }
      }
   }

   /**
    * True only when the bound service holds a playlist that isSameAs accepts as this one.
    * Most controls and broadcasts are gated on this.
    */
   private boolean isPlayingPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Before API 23 writing settings needs no runtime grant, so it counts as allowed.
    */
   private boolean canWriteSettings() {
      boolean b = true;
      if (Build.VERSION.SDK_INT >= 23) {
         b = Settings.System.canWrite(this);
      }
      return b;
   }

   /**
    * True when there is no TelephonyManager or its phone type is not 0, PHONE_TYPE_NONE; ringtone
    * entries and ringtone setting are allowed only then.
    */
   private boolean isPhoneNotGsm() {
      final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * Environment.MEDIA_MOUNTED is the string mounted.
    */
   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Theme hook from the base class: a background other than -1 colors the controls bar, and the
    * foreground goes to applyThemeColors(int), where -1 means derive from the theme.
    */
   @Override
   protected final void applyThemeColors(final int backgroundColor, final int foregroundColor) {
      if (backgroundColor != -1) {
         this.controlsColor = backgroundColor;
         final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if (linearLayout != null) {
            linearLayout.setBackgroundColor(this.controlsColor);
         }
      }
      this.applyThemeColors(foregroundColor);
   }

   @Override
   public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         final AudioItem item = this.playlist.getItem(position);
         // Track info needs an item; without one only the generic header is set, while the sound
         // entries are still added.
         if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (this.ringtoneEnabled && this.isPhoneNotGsm()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public final String[] getActivityClasses() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   @Override
   public final void onItemClick(final int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0) {
         return;
      }
      this.playTrack(position);
      Audioplayer_1595257859_28d5df39cb.getEventName();
      this.getString(R.string.Audioplayer_1595257859_28d5df39cb_activity_title);
   }

   @Override
   protected final String getActivityTitle() {
      return this.getString(R.string.Audioplayer_1595257859_28d5df39cb_activity_title);
   }

   @Override
   protected final boolean shouldShowAds() {
      return Audioplayer_1595257859_28d5df39cb.adHelper.isAllowed(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   public final void loadAds() {
      super.loadAds();
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
      // Return from the system write-settings page. With access granted and a request still
      // pending, the storage step runs; otherwise the request is dropped. Other request codes go
      // only to super.
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingType != -1 && this.pendingIndex != -1) {
               this.checkPermissionAndSet(this.pendingType, this.pendingIndex);
            }
         }
         else {
            this.pendingType = -1;
            this.pendingIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the player bar. Play, pause and stop go to the service as start intents; previous and
    * next go to the service only when it plays this playlist, otherwise they just move this
    * playlist's cursor and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
    * ALL_TRACKS, OFF, each with a toast.
    */
   @Override
   public void onClick(final View view) {
      if (view == null) {
         return;
      }
      final int id = view.getId();
      if (id == R.id.play) {
         if (this.audioService != null) {
            // Play hands this playlist to the service and resumes at its current row, or row 0
            // without a playlist.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int index;
            if (this.playlist != null) {
               index = this.playlist.getCurrentIndex();
            }
            else {
               index = 0;
            }
            intent.putExtra("com.welronor.com.extra.TRACK_INDEX", index);
            intent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audioplayer_1595257859_28d5df39cb.getEventName();
            this.getString(R.string.Audioplayer_1595257859_28d5df39cb_activity_title);
         }
      }
      else if (id == R.id.pause) {
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         }
      }
      else if (id == R.id.stop) {
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
      }
      else if (id == R.id.prev) {
         if (this.isPlayingPlaylist()) {
            this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
            return;
         }
         if (this.playlist != null) {
            this.playlist.previous();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
      else if (id == R.id.next) {
         if (this.isPlayingPlaylist()) {
            this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
            return;
         }
         if (this.playlist != null) {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
            if (adapter2 != null) {
               adapter2.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
      else if (id == R.id.indicator_shuffle) {
         // getShuffleMode reads the saved mode, so the toggle follows what the icon shows.
         if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            return;
         }
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat) {
         switch (this.getRepeatMode()) {
            case OFF: {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            }
            case ONE_TRACK: {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            }
            case ALL_TRACKS: {
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Acts on a long-press entry: the group id picks the action and the item id is the row. Handled
    * groups return true; an item id of -1 and unknown groups go to super.
    */
   @Override
   public boolean onContextItemSelected(final MenuItem menuItem) {
      final int itemId = menuItem.getItemId();
      if (itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }
      final int groupId = menuItem.getGroupId();
      Intent intent = null;
      switch (groupId) {
         case 1: {
            // Sound entries pass two permission steps, write-settings access first and storage
            // second, so either checkPermissionAndSet or requestSettingsPermission gets the type
            // and row.
            if (this.ringtoneEnabled) {
               if (this.canWriteSettings()) {
                  this.checkPermissionAndSet(1, itemId);
                  break;
               }
               this.requestSettingsPermission(1, itemId);
            }
            break;
         }
         case 2: {
            if (this.notificationEnabled) {
               if (this.canWriteSettings()) {
                  this.checkPermissionAndSet(2, itemId);
                  break;
               }
               this.requestSettingsPermission(2, itemId);
            }
            break;
         }
         case 3: {
            if (this.alarmEnabled) {
               if (this.canWriteSettings()) {
                  this.checkPermissionAndSet(3, itemId);
                  break;
               }
               this.requestSettingsPermission(3, itemId);
            }
            break;
         }
         case 4: {
            if (this.shareEnabled) {
               if (this.playlist != null) {
                  final AudioItem item = this.playlist.getItem(itemId);
                  if (item != null) {
                     final String s = this.describeNowPlaying(item);
                     // An item with neither title nor URI yields empty text, so listening_to with
                     // the app name is shared instead.
                     final String text = s.length() == 0 ? this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor)) : s;
                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", text);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, 1).show();
               }
               if (intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         }
         case 6: {
            if (this.playlist != null) {
               final AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  // showDialog(3) opens the progress dialog, and onPrepareDialog then starts the
                  // lookup for trackInfoItem.
                  this.trackInfoItem = item;
                  this.showDialog(3);
               }
            }
            break;
         }
         // Download, then play. The play request goes into a PendingIntent handed to the cache,
         // with a second PendingIntent that reloads this playlist's file; each gets its own
         // IdGenerator request code, so an earlier pending intent with other extras is not reused.
         // Live streams and items that are not downloadable are skipped.
         case 11: {
            if (this.playlist != null) {
               final AudioItem item = this.playlist.getItem(itemId);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  final int requestCode = IdGenerator.next();
                  final Playlist playlist = this.playlist;
                  final String title = item.title;
                  final Intent playIntent = new Intent("com.welronor.com.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.welronor.com.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                     playIntent.putExtra("com.welronor.com.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.welronor.com.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1595257859_28d5df39cb_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.welronor.com.extra.TITLE", title);
                  }
                  final Intent loadIntent = Audioplayer_1595257859_28d5df39cb_PlaylistManager.buildLoadIntent(this, "Audioplayer_1595257859_28d5df39cb_playlist.json");
                  playIntent.putExtra("com.welronor.com.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (service == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                     break;
                  }
                  // A bound cache service takes the request directly; otherwise a DOWNLOAD start
                  // intent with AUTOPLAY carries it.
                  if (this.cacheService != null) {
                     this.cacheService.download(item.uri, false, true, service);
                  }
                  else {
                     intent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.welronor.com.extra.FROM_URI", item.uri);
                     intent.putExtra("com.welronor.com.extra.AUTOPLAY", true);
                     intent.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT", service);
                     this.startService(intent);
                  }
                  Audioplayer_1595257859_28d5df39cb.getEventName();
                  this.getString(R.string.Audioplayer_1595257859_28d5df39cb_activity_title);
               }
            }
            break;
         }
         // Queue a download without playing, with the same bound-or-intent choice as above.
         case 12: {
            if (this.playlist != null) {
               final AudioItem item = this.playlist.getItem(itemId);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  if (this.cacheService == null) {
                     intent = new Intent("com.welronor.com.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.welronor.com.extra.FROM_URI", item.uri);
                     intent.putExtra("com.welronor.com.extra.AUTOPLAY", false);
                     this.startService(intent);
                  }
                  else {
                     this.cacheService.queueDownload(item.uri);
                  }
               }
            }
            break;
         }
         case 13: {
            // Cancelling needs the bound cache service; without it nothing happens.
            if (this.playlist != null && this.cacheService != null) {
               final AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  this.cacheService.cancelDownload(item.uri);
               }
            }
            break;
         }
         // Both groups start the row as a tap would.
         case 14:
         case 15: {
            this.playTrack(itemId);
            Audioplayer_1595257859_28d5df39cb.getEventName();
            this.getString(R.string.Audioplayer_1595257859_28d5df39cb_activity_title);
            break;
         }
         case 16: {
            // Pause applies only when the row is the current track of the service's playlist; stop
            // below has the same rule.
            if (this.audioService != null && this.playlist != null
                  && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoStart(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
         }
         case 17: {
            if (this.audioService != null && this.playlist != null
                  && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoStart(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         }
         // For the track playing now, the service also seeks to 0; with a bound cache,
         // setItemSize(uri, 0) runs for the row either way. The list is redrawn only if one of
         // these ran.
         case 18: {
            if (this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoStart(false);
                  this.audioService.seekTo(0);
                  if (this.cacheService != null) {
                     this.cacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                  }
                  changed = true;
               }
               else if (this.cacheService != null) {
                  this.cacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                  changed = true;
               }
               if (changed) {
                  final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Deleting a cached copy uses the bound service, or a DELETE start intent without it.
         case 19: {
            if (this.playlist != null) {
               final AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  if (this.cacheService == null) {
                     intent = new Intent("com.welronor.com.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.welronor.com.extra.FROM_URI", item.uri);
                     this.startService(intent);
                  }
                  else {
                     this.cacheService.deleteItem(item.uri);
                  }
               }
            }
            break;
         }
         default: {
            return super.onContextItemSelected(menuItem);
         }
      }
      return true;
   }

   /**
    * Builds the screen, restores dialog and menu state and starts getting the playlist. Order
    * matters: the controls stub is inflated before the buttons are looked up, the list is set up
    * before any refresh, and theme colors come last, once all views exist.
    */
   @Override
   public void onCreate(final Bundle bundle) {
      super.onCreate(bundle);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setActivityTitle(R.string.Audioplayer_1595257859_28d5df39cb_activity_title);
      final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         // NO_ID (-1) keeps the id the inflated layout already has.
         viewStub.setInflatedId(-1);
         if (viewStub.inflate() == null) {
            viewStub.setVisibility(8);
         }
      }
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
      if (imageButton2 != null) {
         imageButton2.setOnClickListener(this);
      }
      final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (imageButton3 != null) {
         imageButton3.setOnClickListener(this);
      }
      final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (imageButton4 != null) {
         imageButton4.setOnClickListener(this);
      }
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.themeColor == -1) {
         this.themeColor = ResourceHelper.getThemeId(this);
      }
      boolean showingTrackInfo;
      // After recreation the info dialog state, status text and menu flags come from the bundle; a
      // saved trackInfoItem means a lookup was in progress, which counts as the info dialog
      // showing.
      if (bundle != null) {
         showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         this.infoReady = showingTrackInfo;
         this.errorMessage = bundle.getString("LastBad7Html");
         this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
         if (this.trackInfoItem != null) {
            showingTrackInfo = true;
         }
         this.itemName = bundle.getString("TrackInfoTitle");
         this.album = bundle.getString("TrackInfoAlbum");
         this.artist = bundle.getString("TrackInfoArtist");
         this.year = bundle.getString("TrackInfoYear");
         this.shoutcast = bundle.getString("TrackInfoShoutcast");
         this.url = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }
         this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }
      else {
         showingTrackInfo = false;
      }
      final Intent intent = this.getIntent();
      // The launch intent's AutoPlayTrack is read only on a fresh start, so recreation does not
      // play the track again.
      if (intent != null && bundle == null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      this.pendingPlaylistRefresh = false;
      // While the manager is loading or expanding, its broadcast will deliver the playlist;
      // otherwise one is requested or built here.
      if (!Audioplayer_1595257859_28d5df39cb_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595257859_28d5df39cb_track_types, R.array.Audioplayer_1595257859_28d5df39cb_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // The maximum age is 24 hours, or 0 when the info dialog was showing or a lookup was
            // pending.
            this.loadPlaylistIfStale(!this.infoReady && !showingTrackInfo ? 86400000L : 0L);
         }
         else {
            // A playlist that is not expandable is built straight from the four resource arrays
            // and shown without the manager.
            final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.path = "Audioplayer_1595257859_28d5df39cb/playlist_11";
            final Playlist.PlaylistExpander loaded = playlistExpander.fromResources(this, R.array.Audioplayer_1595257859_28d5df39cb_track_files, R.array.Audioplayer_1595257859_28d5df39cb_track_titles, R.array.Audioplayer_1595257859_28d5df39cb_track_descriptions, R.array.Audioplayer_1595257859_28d5df39cb_track_types);
            loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
            loaded.shuffleMode = this.getShuffleMode();
            loaded.repeatMode = this.getRepeatMode();
            loaded.activityClassName = this.getClass().getName();
            this.playlist = loaded.build();
            this.refreshPlaylistView();
         }
      }
      else {
         // On a fresh start the flags are still computed; after recreation the bundle already had
         // them. A running expansion shows the spinner.
         if (bundle == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595257859_28d5df39cb_track_types, R.array.Audioplayer_1595257859_28d5df39cb_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }
         if (Audioplayer_1595257859_28d5df39cb_PlaylistManager.isExpanding(this)) {
            this.startRefreshSpinner();
         }
      }
      // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
      this.setVolumeControlStream(3);
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if (defaultDisplay != null) {
         this.lastRotation = defaultDisplay.getRotation();
      }
      // -1 derives the colors from the theme.
      this.applyThemeColors(-1);
   }

   /**
    * Dialog 2 shows track info and dialog 3 the lookup progress; other ids go to super. A created
    * dialog is kept, and onPrepareDialog runs on every showDialog, which is where both are filled.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialogInterface, final int which) {
                  // Closing the info dialog either way clears infoReady, so it is not restored
                  // after recreation.
                  Audioplayer_1595257859_28d5df39cb.this.infoReady = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  Audioplayer_1595257859_28d5df39cb.this.infoReady = false;
               }
            }).create();
            break;
         case 3: {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress stops the task and removes dialog 3, so the next
            // showDialog(3) builds a new one and starts a new lookup.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  if (Audioplayer_1595257859_28d5df39cb.this.trackInfoTask != null) {
                     Audioplayer_1595257859_28d5df39cb.this.trackInfoTask.cancel(true);
                     Audioplayer_1595257859_28d5df39cb.this.trackInfoTask = null;
                     Audioplayer_1595257859_28d5df39cb.this.trackInfoItem = null;
                     Audioplayer_1595257859_28d5df39cb.this.removeDialog(3);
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

   /**
    * Share is shown as an action (2, SHOW_AS_ACTION_ALWAYS) only when shareInMenu is set,
    * otherwise removed. The refresh item stays only when needRefreshAction is set, and a spinner
    * remembered before the menu existed starts now.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareInMenu) {
         final MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(2);
            if (item != null) {
               item.setShowAsAction(2);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.startRefreshSpinner();
         }
      }
      else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.createOptionsMenu(menuInflater, menu);
   }

   /**
    * Cancels a running lookup and stops the blink timer so neither runs against a destroyed
    * screen.
    */
   @Override
   public void onDestroy() {
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }
      this.trackInfoItem = null;
      this.audioService = null;
      this.blinkTimer.stop();
      super.onDestroy();
   }

   /**
    * Options menu actions. Refresh saves the list position and expands again; repeat items need a
    * playlist; shuffle items return false, so super also receives them.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem menuItem) {
      boolean b;
      switch (menuItem.getItemId()) {
         // This item always shows the no_current_track toast.
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, 1).show();
            b = true;
            break;
         }
         case R.id.refresh: {
            this.saveListPosition();
            this.expandPlaylist();
            Audioplayer_1595257859_28d5df39cb.getEventName();
            this.getString(R.string.Audioplayer_1595257859_28d5df39cb_activity_title);
            b = true;
            break;
         }
         case R.id.repeat_mode_all: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               b = true;
               break;
            }
            b = false;
            break;
         }
         case R.id.repeat_mode_off: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               b = true;
               break;
            }
            b = false;
            break;
         }
         case R.id.repeat_mode_single: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               b = true;
               break;
            }
            b = false;
            break;
         }
         // Share text: when the service is prepared, its now-playing text wrapped in listening_to
         // plus the URI of a remote current item; otherwise the playlist's current item through
         // describeNowPlaying; if that is empty, listening_to with the app name.
         case R.id.share: {
            String s = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
               final String nowPlaying = this.audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  s = this.getString(R.string.listening_to, nowPlaying);
               }
               final AudioItem item = this.audioService.getCurrentItem();
               if (item != null && item.isRemote()) {
                  if (s.length() > 0) {
                     s = s + " ";
                  }
                  s = s + item.uri;
               }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               s = this.describeNowPlaying(this.playlist.getCurrentItem());
            }
            final String text = s.length() == 0 ? this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor)) : s;
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            this.startActivity(intent);
            b = true;
            break;
         }
         case R.id.shuffle_mode_off: {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            b = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            b = false;
            break;
         }
         case R.id.stop: {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            b = true;
            break;
         }
         default: {
            b = false;
            break;
         }
      }
      return b || super.onOptionsItemSelected(menuItem);
   }

   /**
    * Saving the list position here lets restoreListPosition bring it back on the next refresh.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainingConfig = false;
   }

   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Dialog 2 is filled only once a result has arrived.
      if (id == 2) {
         if (this.infoReady) {
            this.updateTrackView();
         }
      }
      else if (id == 3) {
         final AudioItem trackInfoItem = this.trackInfoItem;
         if (trackInfoItem != null) {
            // Live streams get server metadata instead of file tags. A URI equal to errorMessage
            // skips the fetch and shows the dialog without metadata.
            if (trackInfoItem.type.isLiveStream()) {
               if (this.isNewHtml(trackInfoItem.uri)) {
                  this.trackInfoItem = trackInfoItem;
                  // The listener brings the result back through applyTrackMetadata, or records a
                  // failing status page in errorMessage.
                  final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new TrackMetadataListener(this, trackInfoItem));
                  this.trackInfoTask = metadataFetchTask;
                  metadataFetchTask.execute(new String[] { trackInfoItem.uri });
                  return;
               }
               this.applyTrackMetadata(trackInfoItem, TrackMetadata.empty());
               return;
            }
            // Other items have their tags read in the background: from an asset descriptor for
            // assets, or by URI for files.
            this.trackInfoItem = trackInfoItem;
            final TrackInfoCallback listener = new TrackInfoReceiver(this, trackInfoItem);
            if (trackInfoItem.isAsset()) {
               final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
               this.trackInfoTask = assetInfoTask;
               try {
                  final String uri = trackInfoItem.uri;
                  final String folder = this.playlist != null ? this.playlist.folder : null;
                  // The asset path is the playlist folder plus the URI. Example: folder music and
                  // URI a.mp3 open music/a.mp3; no folder opens a.mp3.
                  final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
               }
               catch (IOException ex) {
                  // If the asset cannot be opened, the dialog is still shown, without tags.
                  ex.printStackTrace();
                  this.trackInfoTask = null;
                  this.trackInfoItem = null;
                  if (this.handler != null) {
                     this.handler.post(new ResetTrackInfoTask(this, trackInfoItem));
                  }
               }
               return;
            }
            final FileInfoTask fileInfoTask = new FileInfoTask(listener);
            this.trackInfoTask = fileInfoTask;
            fileInfoTask.execute(new String[] { trackInfoItem.uri });
            return;
         }
         // When no item is pending, for example after a restore without one, the progress dialog
         // is removed and a toast says so. This is posted so it runs after this prepare call returns.
         if (this.handler != null) {
            this.handler.post(new TrackInfoErrorTask(this));
         }
      }
   }

   /**
    * Checks the submenu entries matching the effective shuffle and repeat modes each time the menu
    * opens; repeat falls back to the OFF entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      final MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         final SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            final MenuItem item2 = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item2 != null) {
               item2.setChecked(true);
            }
         }
      }
      final MenuItem item3 = menu.findItem(R.id.repeat_mode);
      if (item3 != null) {
         final SubMenu subMenu2 = item3.getSubMenu();
         if (subMenu2 != null) {
            int checkedId = R.id.repeat_mode_off;
            switch (this.getRepeatMode()) {
               case ONE_TRACK: {
                  checkedId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  checkedId = R.id.repeat_mode_all;
                  break;
               }
               default:
                  break;
            }
            final MenuItem item4 = subMenu2.findItem(checkedId);
            if (item4 != null) {
               item4.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Finishes a sound request: the request code is the pending type 1, 2 or 3, and a result of 0
    * means granted. The pending request is cleared whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsSound(this.pendingIndex, 1);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsSound(this.pendingIndex, 2);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsSound(this.pendingIndex, 4);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      this.pendingType = -1;
      this.pendingIndex = -1;
   }

   /**
    * Back to an expandable playlist: an EXPANDED status expands again, SAVED loads the file with a
    * 24-hour maximum age, and other states do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.reset();
         final PlaylistStatus status = Audioplayer_1595257859_28d5df39cb_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylistIfStale(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(final Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change; onPause clears it.
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves what onCreate restores. trackInfoItem is written only while a lookup is pending and the
    * scroll offset only while the info dialog shows; the error URI goes under LastBad7Html.
    */
   @Override
   public void onSaveInstanceState(final Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if (this.trackInfoItem != null) {
         bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }
      bundle.putString("LastBad7Html", this.errorMessage);
      bundle.putBoolean("ShowingTrackInfo", this.infoReady);
      if (this.infoReady && this.trackInfoView != null) {
         final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
         if (viewById != null) {
            this.trackInfoScrollY = viewById.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", this.itemName);
      bundle.putString("TrackInfoAlbum", this.album);
      bundle.putString("TrackInfoArtist", this.artist);
      bundle.putString("TrackInfoYear", this.year);
      bundle.putString("TrackInfoShoutcast", this.shoutcast);
      bundle.putString("TrackInfoDescription", this.url);
      bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      bundle.putString("StatusText", this.statusText);
   }

   /**
    * Binds both services and registers the three local receivers, each only if not yet done, then
    * draws the controls. onStop undoes all of it.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceConnected && !this.serviceBinding) {
         this.serviceBinding = true;
         // The bind intent carries the START action and player type 0; flag 1 is BIND_AUTO_CREATE,
         // so binding creates the service if needed.
         final Intent intent = new Intent("com.welronor.com.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioConnection, 1);
      }
      // The cache service is bound too: cancelling a download and resetting a track's position
      // need it.
      if (!this.cacheConnected) {
         this.cacheConnected = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
      }
      if (this.audioServiceReceiver == null) {
         final IntentFilter intentFilter2 = new IntentFilter("com.welronor.com.broadcast.STATE_CHANGED");
         intentFilter2.addAction("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter2.addAction("com.welronor.com.broadcast.POSITION_CHANGED");
         intentFilter2.addAction("com.welronor.com.broadcast.TRACK_CHANGED");
         intentFilter2.addAction("com.welronor.com.broadcast.ERROR");
         // Registered with the local broadcast manager, so only broadcasts sent inside this
         // process reach them.
         intentFilter2.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter2);
         }
      }
      if (this.ringtoneReceiver == null) {
         final IntentFilter intentFilter3 = new IntentFilter("com.welronor.com.SetRingtoneService.RINGTONE_SET");
         intentFilter3.addAction("com.welronor.com.SetRingtoneService.ERROR");
         intentFilter3.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter3);
         }
      }
      if (this.playlistReceiver == null) {
         final IntentFilter intentFilter4 = new IntentFilter("com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter4.addAction("com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter4.addAction("com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter4.addAction("com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter4.addAction("com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.broadcast.ERROR");
         intentFilter4.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
         }
      }
      // Draws the controls at once; they are drawn again when the service connects.
      this.updateControls();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, then unbinds,
    * unregisters and forgets the cached views so the next start finds them again.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audioplayer_1595257859_28d5df39cb_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }
      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }
      // The unbind happens only after a bind was started, since unbinding a connection that
      // was never bound throws.
      if (this.serviceConnected || this.serviceBinding) {
         this.unbindService(this.audioConnection);
         this.serviceConnected = false;
         this.serviceBinding = false;
      }
      if (this.cacheConnected) {
         this.unbindService(this.cacheConnection);
         this.cacheConnected = false;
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
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshSpinner();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Receives RINGTONE_SET and ERROR from SetRingtoneService; the handler reads the action and
    * changes nothing on screen.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if (!"com.welronor.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.welronor.com.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the manager's replies. LOADED and EXPANDED install the new playlist with the
    * effective modes, sync it with the service and redraw; NOT_LOADED starts an expansion from the
    * resources; an ERROR with ERROR_EXPANDING stops the spinner; SAVED needs nothing.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         boolean updateService = true;
         if ("com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided against the old playlist before it is replaced: the service is updated only
            // when bound and holding no playlist or one isSameAs accepts. Example: a service
            // holding a playlist isSameAs rejects gives false.
            if (Audioplayer_1595257859_28d5df39cb.this.audioService == null || (Audioplayer_1595257859_28d5df39cb.this.audioService.getPlaylist() != null && !Audioplayer_1595257859_28d5df39cb.this.audioService.getPlaylist().isSameAs(Audioplayer_1595257859_28d5df39cb.this.playlist))) {
               updateService = false;
            }
            final Playlist.RepeatMode repeatMode = Audioplayer_1595257859_28d5df39cb.this.getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = Audioplayer_1595257859_28d5df39cb.this.getShuffleMode();
            final Playlist loaded = Audioplayer_1595257859_28d5df39cb_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               Audioplayer_1595257859_28d5df39cb.this.playlist = loaded;
               Audioplayer_1595257859_28d5df39cb.this.playlist.repeatMode = repeatMode;
               Audioplayer_1595257859_28d5df39cb.this.playlist.shuffleMode = shuffleMode;
               Audioplayer_1595257859_28d5df39cb.this.syncServicePlaylist(Audioplayer_1595257859_28d5df39cb.this.playlist);
               Audioplayer_1595257859_28d5df39cb.this.refreshPlaylistView();
               Audioplayer_1595257859_28d5df39cb.this.updateModeIcons();
               // The playlist with the modes just applied is written back through the manager.
               Audioplayer_1595257859_28d5df39cb.this.savePlaylist();
               if (updateService) {
                  Audioplayer_1595257859_28d5df39cb.this.audioService.setPlaylist(Audioplayer_1595257859_28d5df39cb.this.playlist);
                  Audioplayer_1595257859_28d5df39cb.this.audioService.startPosition = 0;
               }
               // Redrawn after the service has the playlist; a paused service makes the time blink
               // again.
               Audioplayer_1595257859_28d5df39cb.this.updateControls();
               if (Audioplayer_1595257859_28d5df39cb.this.audioService != null && Audioplayer_1595257859_28d5df39cb.this.isPlayingPlaylist()
                     && Audioplayer_1595257859_28d5df39cb.this.audioService.getState() == AudioService.PlayerState.Paused) {
                  Audioplayer_1595257859_28d5df39cb.this.startBlinking();
               }
            }
            return;
         }
         if ("com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist: build one from the resources.
            Audioplayer_1595257859_28d5df39cb.this.expandPlaylist();
            return;
         }
         if ("com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Audioplayer_1595257859_28d5df39cb.this.audioService == null || (Audioplayer_1595257859_28d5df39cb.this.audioService.getPlaylist() != null && !Audioplayer_1595257859_28d5df39cb.this.audioService.getPlaylist().isSameAs(Audioplayer_1595257859_28d5df39cb.this.playlist))) {
               updateService = false;
            }
            final Playlist.RepeatMode repeatMode2 = Audioplayer_1595257859_28d5df39cb.this.getRepeatMode();
            final Playlist.ShuffleMode shuffleMode2 = Audioplayer_1595257859_28d5df39cb.this.getShuffleMode();
            final Playlist expanded = Audioplayer_1595257859_28d5df39cb_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               Audioplayer_1595257859_28d5df39cb.this.playlist = expanded;
               Audioplayer_1595257859_28d5df39cb.this.playlist.repeatMode = repeatMode2;
               Audioplayer_1595257859_28d5df39cb.this.playlist.shuffleMode = shuffleMode2;
               Audioplayer_1595257859_28d5df39cb.this.syncServicePlaylist(Audioplayer_1595257859_28d5df39cb.this.playlist);
               Audioplayer_1595257859_28d5df39cb.this.refreshPlaylistView();
               Audioplayer_1595257859_28d5df39cb.this.updateModeIcons();
               if (updateService) {
                  Audioplayer_1595257859_28d5df39cb.this.audioService.setPlaylist(Audioplayer_1595257859_28d5df39cb.this.playlist);
                  Audioplayer_1595257859_28d5df39cb.this.audioService.startPosition = 0;
               }
            }
            // The spinner stops even when the manager handed back no playlist.
            Audioplayer_1595257859_28d5df39cb.this.stopRefreshSpinner();
            return;
         }
         if (!"com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.welronor.com.Audioplayer_1595257859_28d5df39cb.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String stringExtra = intent.getStringExtra("com.welronor.com.PlaylistManager.extra.STATUS");
            if (stringExtra != null) {
               // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not
               // know.
               final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
               switch (status) {
                  case ERROR_EXPANDING:
                     Audioplayer_1595257859_28d5df39cb.this.stopRefreshSpinner();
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
      public void onReceive(final Context context, final Intent intent) {
      }
   }

   /**
    * Turns service broadcasts into screen updates. Everything is ignored unless the service plays
    * this playlist, so playback of another playlist leaves these controls alone.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if (!Audioplayer_1595257859_28d5df39cb.this.isPlayingPlaylist()) {
            return;
         }
         if ("com.welronor.com.broadcast.STATE_CHANGED".equals(action)) {
            final String stringExtra = intent.getStringExtra("com.welronor.com.extra.STATE");
            intent.getIntExtra("com.welronor.com.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlayerState.valueOf(stringExtra)) {
               // Preparing: new title, pause button and a 0:00 start.
               case Preparing: {
                  if (Audioplayer_1595257859_28d5df39cb.this.audioService != null) {
                     Audioplayer_1595257859_28d5df39cb.this.setTrackTitle(Audioplayer_1595257859_28d5df39cb.this.audioService.getNowPlayingText());
                  }
                  Audioplayer_1595257859_28d5df39cb.this.updatePlayPauseButtons(true);
                  Audioplayer_1595257859_28d5df39cb.this.showTimeView();
                  if (Audioplayer_1595257859_28d5df39cb.this.seekBar != null) {
                     Audioplayer_1595257859_28d5df39cb.this.seekBar.setProgress(0);
                  }
                  Audioplayer_1595257859_28d5df39cb.this.setCurrentTime("0:00");
                  break;
               }
               // Stopped: rewind, play button, and a blank title unless it already reads no_track.
               case Stopped: {
                  Audioplayer_1595257859_28d5df39cb.this.resetProgress();
                  Audioplayer_1595257859_28d5df39cb.this.updatePlayPauseButtons(false);
                  Audioplayer_1595257859_28d5df39cb.this.showTimeView();
                  if (Audioplayer_1595257859_28d5df39cb.this.statusText != null && !Audioplayer_1595257859_28d5df39cb.this.statusText.equals(Audioplayer_1595257859_28d5df39cb.this.getString(R.string.no_track))) {
                     Audioplayer_1595257859_28d5df39cb.this.setTrackTitle("");
                  }
                  break;
               }
               case Playing: {
                  // Playing: a full redraw, which also restarts the progress updater.
                  Audioplayer_1595257859_28d5df39cb.this.updateControls();
                  Audioplayer_1595257859_28d5df39cb.this.updatePlayPauseButtons(true);
                  Audioplayer_1595257859_28d5df39cb.this.showTimeView();
                  break;
               }
               // Paused: play button and the blinking time.
               case Paused: {
                  Audioplayer_1595257859_28d5df39cb.this.updatePlayPauseButtons(false);
                  Audioplayer_1595257859_28d5df39cb.this.startBlinking();
                  break;
               }
               default:
                  break;
            }
            // The list is redrawn after any state change so the row markers follow.
            final RecyclerView.Adapter adapter = Audioplayer_1595257859_28d5df39cb.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.welronor.com.broadcast.POSITION_CHANGED".equals(action)) {
            if (Audioplayer_1595257859_28d5df39cb.this.seekBar != null) {
               // SEEK_POSITION defaults to 0 when missing.
               final int intExtra2 = intent.getIntExtra("com.welronor.com.extra.SEEK_POSITION", 0);
               Audioplayer_1595257859_28d5df39cb.this.seekBar.setProgress(intExtra2);
               Audioplayer_1595257859_28d5df39cb.this.setCurrentTime(TimeFormatter.format(intExtra2));
            }
         }
         else if ("com.welronor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text;
            // Empty text becomes no_track; a stopped service with a real title blanks it, matching
            // the Stopped case.
            if ((text = intent.getStringExtra("com.welronor.com.extra.NOW_PLAYING_TEXT")) == null || text.length() == 0) {
               text = Audioplayer_1595257859_28d5df39cb.this.getString(R.string.no_track);
            }
            else if (Audioplayer_1595257859_28d5df39cb.this.audioService != null && Audioplayer_1595257859_28d5df39cb.this.audioService.getState() == AudioService.PlayerState.Stopped && Audioplayer_1595257859_28d5df39cb.this.statusText != null && !Audioplayer_1595257859_28d5df39cb.this.statusText.equals(Audioplayer_1595257859_28d5df39cb.this.getString(R.string.no_track))) {
               text = "";
            }
            Audioplayer_1595257859_28d5df39cb.this.setTrackTitle(text);
         }
         else if (!"com.welronor.com.broadcast.TRACK_CHANGED".equals(action) && "com.welronor.com.broadcast.ERROR".equals(action)) {
            // ERROR shows its message as the title; TRACK_CHANGED does nothing.
            final String stringExtra2 = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
            if (stringExtra2 != null) {
               Audioplayer_1595257859_28d5df39cb.this.setTrackTitle(stringExtra2);
            }
         }
      }
   }

   // Brings the cache states of the playlist's tracks in line with the files on disk and the player
   final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
      /**
       * Must be set before execute; doInBackground reads the activity's playlist and services from
       * the worker thread.
       */
      Audioplayer_1595257859_28d5df39cb activity;

      @Override
      protected final Boolean doInBackground(final Void... params) {
         final Playlist playlist = this.activity.playlist;
         boolean changed = false;
         if (playlist != null && this.activity.cacheService != null) {
            // The two cache settings are read once for the whole pass.
            final boolean cacheEnabled = CacheSettings.isCacheEnabled();
            final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
               final boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // When the service plays another playlist, current is AudioItem.empty() and
               // playingThis is false, so the status step at the end of the loop is skipped.
               final AudioItem current = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               final int count = this.activity.playlist.size();
               changed = false;
               // The loop stops early once the task is cancelled.
               for (int i = 0; i < count && !this.isCancelled(); i++) {
                  final AudioItem track = this.activity.playlist.getItem(i);
                  if (track != null) {
                     final String uri = track.uri;
                     final boolean isCurrent = track.isSameAs(current);
                     if (this.activity.cacheService.hasItem(uri)) {
                        final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                        // Matches the cached flag to the disk: a flagged item whose file is gone,
                        // or with caching off, loses the flag; a DOWNLOADED item gains it if its
                        // file exists, or else falls back to NONE.
                        if (cacheItem.cached) {
                           if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                              this.activity.cacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                              this.activity.cacheService.setItemFlag(uri, true);
                           }
                           else {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        final CacheItem.CacheState state = cacheItem.state;
                        // With auto download on, a QUEUED downloadable track that is not a live
                        // stream is queued again; a row marked PLAYING or STREAMING that is not
                        // the current track of this playlist becomes STOPPED.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (track.isDownloadable() && !track.type.isLiveStream()) {
                              this.activity.cacheService.queueDownload(track.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                           this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current track of this playlist takes its state from the service:
                     // STREAMING or PLAYING while playing, PAUSED while paused, and unchanged
                     // otherwise.
                     if (playingThis && isCurrent) {
                        CacheItem.CacheState newState;
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else {
                           if (!this.activity.audioService.isPaused()) {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        this.activity.cacheService.setItemStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            }
            else {
               // Without a playback service only the file matching runs.
               final int count = this.activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !this.isCancelled(); i++) {
                  final AudioItem track = this.activity.playlist.getItem(i);
                  if (track != null) {
                     final String uri = track.uri;
                     if (this.activity.cacheService.hasItem(uri)) {
                        final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                           if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                              continue;
                           }
                           this.activity.cacheService.setItemFlag(uri, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                              this.activity.cacheService.setItemFlag(uri, true);
                           }
                           else {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if (this.activity.playlist != null) {
            final AudioCacheService service = this.activity.cacheService;
         }
         // true makes onPostExecute redraw the list.
         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(final Boolean changed) {
         // A cancelled task leaves the list alone.
         if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
            final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * A live stream's status page was read, or could not be.
    */
   static final class TrackMetadataListener implements MetadataFetchTask.ResultListener {
      final Audioplayer_1595257859_28d5df39cb player;
      final AudioItem item;

      TrackMetadataListener(Audioplayer_1595257859_28d5df39cb player, AudioItem item) {
         this.player = player;
         this.item = item;
      }

      @Override
      public final void onResult(TrackMetadata metadata) {
         // The result goes to applyTrackMetadata, which posts the dialog work.
         player.applyTrackMetadata(item, metadata);
      }

      @Override
      public final void onError(String url, int errorCode) {
         // Only BAD_STATUS_PAGE and NO_STATUS_PAGE record the URL, so later lookups of the same
         // stream skip the fetch; other errors record nothing.
         if (errorCode == MetadataFetchTask.BAD_STATUS_PAGE || errorCode == MetadataFetchTask.NO_STATUS_PAGE) {
            player.errorMessage = url;
         }
      }

   }

   /**
    * No item to look up.
    */
   static final class TrackInfoErrorTask implements Runnable {
      final Audioplayer_1595257859_28d5df39cb player;

      TrackInfoErrorTask(Audioplayer_1595257859_28d5df39cb player) {
         this.player = player;
      }

      @Override
      public final void run() {
         // Removes the progress dialog and shows unable_to_get_track_info as a long toast.
         player.removeDialog(3);
         Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
               .show();
      }
   }
}
