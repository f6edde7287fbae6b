package com.welronor.com;

import android.media.MediaPlayer;

/**
 * The AudioService's MediaPlayer. It follows the state that the MediaPlayer is in, so that the
 * service asks canExecute before a call that the MediaPlayer refuses in that state, and it hands
 * the MediaPlayer's events on to the service.
 */
class PlaybackControl extends MediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlayerCommand { START, PAUSE, STOP, SEEK_TO, GET_DURATION, GET_POSITION }

    /**
     * In an order that makes the states each command accepts a range.
     */
    private enum Status { IDLE, PREPARING, ERROR, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED }

    private final AudioService service;
    private Status status = Status.IDLE;

    PlaybackControl(AudioService service) {
        this.service = service;
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    boolean canExecute(PlayerCommand command) {
        switch (command) {
            case START:
            case SEEK_TO:
                return isIn(Status.PREPARED, Status.COMPLETED);
            case PAUSE:
                return isIn(Status.STARTED, Status.COMPLETED);
            default:
                return isIn(Status.PREPARED, Status.STOPPED);
        }
    }

    private boolean isIn(Status first, Status last) {
        return status.compareTo(first) >= 0 && status.compareTo(last) <= 0;
    }

    @Override
    public void prepareAsync() {
        // Set first: the player may report that it is prepared before prepareAsync returns.
        status = Status.PREPARING;
        super.prepareAsync();
    }

    @Override
    public void start() {
        super.start();
        status = Status.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        status = Status.PAUSED;
    }

    @Override
    public void stop() {
        super.stop();
        status = Status.STOPPED;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        status = Status.PREPARED;
        service.onPrepared(mediaPlayer);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        status = Status.COMPLETED;
        service.onCompletion(mediaPlayer);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        status = Status.ERROR;
        return service.onError(mediaPlayer, what, extra);
    }
}
