package com.welronor.com;

/**
 * How the player screens play their tracks; PodcastPreferences gives the one chosen.
 */
public enum PlayerType {
    STREAM
}
