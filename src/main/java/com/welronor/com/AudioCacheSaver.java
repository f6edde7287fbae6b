package com.welronor.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under FILENAME to that file of
 * internal storage, then broadcasts SAVED, or ERROR. The replies carry FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The cache's savers are started as foreground services, so they show a notification while they run. */
    static void showNotification(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.welronor.com.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        try {
            if (map == null) throw new IOException("No cache registered as " + fileName);
            map.writeTo(getFileStreamPath(fileName));
        } catch (IOException x) {
            result = "ERROR";
        }
        AudioCacheLoader.reply(this, "com.welronor.com.AudioCacheSaver.broadcast." + result, intent);
    }
}
