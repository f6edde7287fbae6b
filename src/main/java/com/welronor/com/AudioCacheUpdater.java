package com.welronor.com;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache index AUDIO_CACHE_FILENAME, which is not
 * AudioCacheService's current one: in the map registered under that name, or else in the file
 * itself. Broadcasts SAVED, or ERROR, with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.welronor.com.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.welronor.com.extra.KEY");
        String path = intent.getStringExtra("com.welronor.com.extra.PATH");
        File file = getFileStreamPath(fileName);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) map.readFrom(file);
            }
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.getItem(key).fileName = new File(path).getName();
            map.writeTo(file);
        } catch (IOException x) {
            result = "ERROR";
        }
        AudioCacheLoader.reply(this, "com.welronor.com.AudioCacheUpdater.broadcast." + result, intent);
    }
}
