/*
 * Extends AudioService as the soundboard player, mapping soundboard action strings in
 * onStartCommand to the inherited process and playback methods. A receiver registered in onCreate
 * and removed in onDestroy turns audio-becoming-noisy broadcasts into a PAUSE intent. Audio focus
 * is requested and abandoned through focusHelper, and focusState tracks the result. On API 26+,
 * focus calls reuse one cached AudioFocusRequest. onPrepared marks the state Playing, updates the
 * notification and starts the player.
 */
package com.welronor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	/**
	 * Built lazily and reused so the abandon call passes the same request object that was used to
	 * gain focus.
	 */
	protected AudioFocusRequest focusRequest = null;
	// Pauses playback when the audio output becomes noisy (e.g. headphones unplugged)
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY"))
			{
				// The intent is handed straight to onStartCommand, not started, so it runs
				// synchronously on the receiver's thread and its component is not used.
				Intent newInt = new Intent("com.welronor.com.soundboard.action.PAUSE", null, context, AudioService.class);
				// This becomes processPause's argument through the PAUSE branch of onStartCommand.
				newInt.putExtra("com.welronor.com.extra.IGNORE_PAUSE_IF_STOPPED", true);
				SoundboardService.this.onStartCommand(newInt, 0, 0);
			}
		}
	};

	@Override
	final void startPlayback(Intent intent)
	{
		// A PLAY while already playing restarts the current track from position 0 when the player
		// supports seeking, then runs the base playback logic.
		if (state == AudioService.PlayerState.Playing && player != null && player.canExecute(PlaybackControl.PlayerCommand.SEEK_TO))
			player.seekTo(0);
		super.startPlayback(intent);
	}

	@Override
	protected final void onPlaybackProgress(String s, long l)
	{
	}

	@Override
	final int getNotificationId()
	{
		return 1;
	}

	@Override
	final int getStreamType()
	{
		return 2;
	}

	@Override
	protected final void onTrackError(String s)
	{
	}

	@Override
	public final String getPlayAction()
	{
		return "com.welronor.com.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.welronor.com.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.welronor.com.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.welronor.com.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.welronor.com.soundboard.action.REWIND";
	}

	@Override
	final AudioFocusRequest buildFocusRequest()
	{
		// AudioFocusRequest exists only from API 26, and the shown callers reach this only in
		// their SDK 26+ branches. Builder(3) is AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, and
		// setWillPauseWhenDucked routes duck events to the listener rather than letting the system
		// lower volume.
		if (focusRequest == null)
			focusRequest =
					new android.media.AudioFocusRequest.Builder(3).setAudioAttributes(getAudioAttributes())
							.setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusHelper).build();
		return focusRequest;
	}

	@Override
	final void abandonAudioFocus()
	{
		if (Build.VERSION.SDK_INT >= 26)
		{
			// focusState drops to NoFocus only if the helper reports success, so a failed abandon
			// leaves it Focused and a later call tries again.
			if (focusState == AudioService.FocusState.Focused && focusHelper != null && focusHelper.abandonFocus(buildFocusRequest()))
				focusState = AudioService.FocusState.NoFocus;
		}
		else
		{
			if (focusState == AudioService.FocusState.Focused && focusHelper != null && focusHelper.abandonFocus())
				focusState = AudioService.FocusState.NoFocus;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			// Registered on the application context so the unregister in onDestroy matches the
			// same context; a failure here is ignored.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
		}
		catch (Exception e)
		{
			// Do nothing
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// If registration had failed, unregistering throws, and that exception is swallowed.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception e)
		{
			// Do nothing
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer)
	{
		// The state is set to Playing before the notification text is built and the player starts.
		setState(AudioService.PlayerState.Playing);
		updateNotification((new StringBuilder()).append(getSongTitle()).append(" (").append(getString(R.string.audio_notification_playing)).append(")").toString());
		startPlayer();
	}

	@Override
	public int onStartCommand(Intent intent, int i, int j)
	{
		// A null intent is ignored, as are unrecognised actions. Returning 2 (START_NOT_STICKY)
		// means the system will not recreate the service after killing it.
		if (intent != null)
		{
			String s = intent.getAction();
			if ("com.welronor.com.soundboard.action.PLAY".equals(s))
				startPlayback(intent);
			else if ("com.welronor.com.soundboard.action.PAUSE".equals(s))
				processPause(intent.getBooleanExtra("com.welronor.com.extra.IGNORE_PAUSE_IF_STOPPED", false));
			else if ("com.welronor.com.soundboard.action.SKIP".equals(s))
				processSkip();
			else if ("com.welronor.com.soundboard.action.STOP".equals(s))
				processStop();
			else if ("com.welronor.com.soundboard.action.REWIND".equals(s))
				processRewind();
			else if ("com.welronor.com.soundboard.action.URL".equals(s))
				processUrl(intent);
			else if ("com.welronor.com.soundboard.action.PAUSE_IF_PLAYING".equals(s))
				pauseIfPlaying();
			else if ("com.welronor.com.soundboard.action.PLAY_IF_PAUSED".equals(s))
				playIfPaused(intent);
		}
		return 2;
	}

	@Override
	protected final void onPlaybackStarted()
	{
	}

	@Override
	protected final void onPlaybackPaused()
	{
	}

	@Override
	protected final void onPlaybackStopped()
	{
	}

	@Override
	protected final void onPlaybackCompleted()
	{
	}

	@Override
	final void requestAudioFocus()
	{
		if (Build.VERSION.SDK_INT >= 26)
		{
			// The request is skipped while already Focused, so repeated calls do not stack
			// requests; the state changes only when the helper reports success.
			if (focusState != AudioService.FocusState.Focused && focusHelper != null && focusHelper.requestFocus(buildFocusRequest()))
				focusState = AudioService.FocusState.Focused;
		}
		else
		{
			if (focusState != AudioService.FocusState.Focused && focusHelper != null && focusHelper.requestFocus(3))
				focusState = AudioService.FocusState.Focused;
		}
	}
}
