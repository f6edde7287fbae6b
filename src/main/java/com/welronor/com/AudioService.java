package com.welronor.com;

/**
 * Placeholder until issue 5 writes the playback service: only the two static hooks that the
 * playlist managers call, so that they build. Issue 5's AudioService replaces this file.
 */
public class AudioService {
    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
