package com.welronor.com;

/**
 * One entry of the audio cache index (AudioCacheMap), which keys it by the track's source URI.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        /** The player's states of the track that plays (from the cache, or streamed). */
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;

    /** True while the downloaded file is kept in the cache. */
    public boolean cached;

    /** The file's name in the cache directory; AudioCacheService.getItemPath gives its full path. */
    public String fileName = "";

    /** The number stored by setItemSize and updateItem; the player screens keep the resume position in it. */
    public int size;

    /** Where a download of the item is written before it is complete. Not saved with the index. */
    String tempPath;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
