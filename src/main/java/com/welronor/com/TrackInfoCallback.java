package com.welronor.com;

/**
 * Hears the result of a track's tag lookup (AssetInfoTask, FileInfoTask), on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * The tags read, or null when the track could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
