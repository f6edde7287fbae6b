package com.welronor.com;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME (internal storage) into a new AudioCacheMap and registers it
 * with AudioCacheService under that name, then broadcasts LOADED, or FILE_NOT_FOUND or ERROR. The
 * replies carry the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.welronor.com.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                map.readFrom(file);
                AudioCacheService.registerCacheMap(fileName, map);
            } catch (IOException x) {
                result = "ERROR";
            }
        }
        reply(this, "com.welronor.com.AudioCacheLoader.broadcast." + result, intent);
    }

    /** Broadcasts the action locally with the request's extras, as the cache's services reply. */
    static void reply(Context context, String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }
}
