package com.welronor.com;

/**
 * Keeps the cache state of tracks (AudioCacheService); its Listener hears each state change.
 */
public interface InfoLoader {

    interface Listener {
        void setItemStatus(String key, CacheItem.CacheState state);
    }
}
