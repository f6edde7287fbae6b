/*
 * Pairs each request with its release: AudioService uses the AudioFocusRequest overloads on API 26
 * and up and the stream-type overloads below that, and each pair must be used together.
 */
package com.welronor.com;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus for the AudioService, and hands focus changes to it. Each
 * call answers whether the AudioManager granted it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(AudioService.AUDIO_SERVICE);
    }

    /**
     * The request already names this object as its listener, and abandoning needs this same
     * request object.
     */
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Registers this object as listener for the service's stream, so abandonFocus() releases it by
     * that same listener.
     */
    boolean requestFocus(int durationHint) {
        return audioManager.requestAudioFocus(this, service.getStreamType(), durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.onAudioFocusChange(focusChange);
    }
}
