/*
 * Runs a background service that keeps an in-memory audio cache map, starts downloads into it and
 * persists it to named files through helper services. Callers reach it through start intents or a
 * binder. Results come back as local broadcasts from FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Four inner receivers apply those results to the current
 * map and re-announce them under the AudioCache broadcast actions. Save replies, and all load
 * replies except LOADED, are matched against the file name recorded when the request went out. A
 * count of active downloads keeps the service in the foreground until the last one ends, and then
 * any unsaved changes are written.
 */
package com.welronor.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance. The InfoLoader setters and the getters
 * near the end forward to whichever AudioCacheMap is current at call time, and they return empty
 * values once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements InfoLoader {

    /** The default cache size of AudioCacheMap instances */
    static int defaultCacheSize() {
        // Used as the size argument for every AudioCacheMap this service creates, both here and in
        // switchFile and onCreate.
        return 1024;
    }

    /**
     * Name of the file the current map belongs to. It stays empty until setCurrentFile is first
     * called, and that emptiness is what lets the first call adopt a file by merging instead of
     * saving.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or null/empty when none is outstanding. startSave skips a repeat
     * request for the same name, and the saver receiver ignores replies that name any other file.
     */
    private String saveFileName;
    /**
     * Name of the plain load in flight, or empty when none is outstanding. loadFile skips a repeat
     * request, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies only count when they
     * match this name.
     */
    private String loadFileName;
    /**
     * A non-empty value is loaded as soon as the outstanding save ends, whether it was saved,
     * cancelled or failed. It is cleared when that load starts or when the file's LOADED reply
     * arrives.
     */
    private String queuedFileName = "";

    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate. Every broadcast sent or received here goes through this manager, so traffic
     * stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * hasPendingChanges compares these two stamps. For example, a change at 1000 followed by a
     * save reply at 1200 leaves nothing pending, but another change at 1500 makes the cache
     * pending again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Raised once by every download call through showForeground and lowered by onDownloadFinished.
     * It is clamped at zero, and reaching zero ends the foreground state.
     */
    private int activeDownloads;

    /**
     * Installed on every map this service makes current. It turns a deletion reported by the map
     * into a DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                String msg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, msg);
            }
        }
    };

    /**
     * The current map. switchFile and mergeCache replace it, and onDestroy sets it to null, which
     * is why most methods below check it first.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Keys of downloads started or reported as downloading. The set is created lazily and dropped
     * back to null when emptied, so null means there are none.
     */
    private Set<String> pendingDownloads;

    /**
     * Installed on every current map. Each status change stamps lastChangeTime, which is how item
     * updates mark the cache as needing a save. It then broadcasts STATUS_CHANGE with the state's
     * enum name and passes the change to listener.
     */
    private InfoLoader.Listener statusListener = new InfoLoader.Listener() {
        @Override
        public void setItemStatus(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.welronor.com.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.welronor.com.extra.STATUS", state.name());
            intent.putExtra("com.welronor.com.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.setItemStatus(key, state);
            }
        }
    };

    /**
     * Receives each status change after the STATUS_CHANGE broadcast, when non-null.
     */
    private InfoLoader.Listener listener;

    /**
     * Static, so it is shared by every instance of this service. startSave fills it before
     * starting the saver, since the saver intent carries only the file name. As a
     * ConcurrentHashMap it can be read and written from several threads without outside locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry for the name. A null or empty name is ignored, and the table is
     * created on first use.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, or before anything has ever
     * been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Stores a persistent flag under "notfound_" plus the name in this service's private
     * preferences. mergeAndDeleteCache checks the flag and stops asking the loader for that file.
     * apply() writes the change in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Returns false for a null or empty name, or when no flag was stored.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Registers the map before starting the saver, so the saver can look it up by name. It is
     * started as a foreground service, which on newer Android versions requires the saver to call
     * startForeground soon after.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // A request repeating the outstanding name does nothing. A different name replaces
            // saveFileName, so replies for the earlier save are then ignored by the saver
            // receiver.
            if (!fileName.equals(saveFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(fileName, cache);
                intent.putExtra("com.welronor.com.extra.FILENAME", fileName);
                saveFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Uses the same de-duplication as startSave, with loadFileName. The reply arrives at
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.welronor.com.extra.FILENAME", fileName);
                loadFileName = fileName;
                startService(intent);
                // Starting the queued file directly here keeps the saver receiver from loading it
                // a second time.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Makes the map for fileName current and records the name. Whichever branch runs, the
     * resulting current map reports to statusListener and this service's deleteCallback.
     */
    private void switchFile(String fileName, boolean loadCache) {
        AudioCacheMap cache = getCacheMap(fileName);
        // If no map is registered for the name, a fresh map becomes current and is registered at
        // once, holding the outgoing entries when loadCache is true, and the file is loaded in the
        // background. When LOADED arrives, switchFile(name, true) merges the current map into
        // whatever map is then registered under that name, if it is a different map.
        if (cache == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            if (loadCache && previous != null) cacheMap.mergeFrom(previous);
            cacheMap.listener = statusListener;
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // A registered map may have been built elsewhere with other callbacks, so this
            // service's callbacks are installed before it becomes current.
            cache.deleteCallback = deleteCallback;
            cache.listener = statusListener;
            if (loadCache) {
                if (cacheMap != null && cache != cacheMap) {
                    cache.mergeFrom(cacheMap);
                }
            }
            cacheMap = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Merges the current cache into the one loaded from the given file, then deletes that file.
     */
    private boolean mergeCache(String fileName) {
        // Refuses the current file name. It also returns false when no loaded map is registered
        // under the name, in which case the LOADED handler broadcasts nothing.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap cache = getCacheMap(fileName);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteCallback = deleteCallback;
                    cache.listener = statusListener;
                    if (cache != cacheMap && cacheMap != null) {
                        cache.mergeFrom(cacheMap);
                    }
                    cacheMap = cache;
                    // The merged map replaces the current cache, so it is registered under the
                    // current name rather than the one it was loaded from.
                    registerCacheMap(currentFileName, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache files are kept. The deletion runs asynchronously.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            // the result is not used
                        }
                    });
                    task.execute(path);
                }
                // Marking the name means later mergeAndDeleteCache calls for it skip the loader,
                // even though the file has just been consumed.
                markNotFound(this, fileName);
                // The loaded map now lives under the current name, so its entry under the old name
                // is dropped.
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the current map under the current name only when a change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            long now = System.currentTimeMillis();
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Starts a download with no overwrite, no autoplay and no autoplay intent, and returns
     * download's result.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * The item broadcasts below share one shape: an AudioCache.broadcast action, the default
     * category, the item key as FROM_URI and the file path as TO_PATH.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welronor.com.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welronor.com.extra.FROM_URI", fromUri);
        intent.putExtra("com.welronor.com.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welronor.com.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welronor.com.extra.FROM_URI", fromUri);
        intent.putExtra("com.welronor.com.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welronor.com.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welronor.com.extra.FROM_URI", fromUri);
        intent.putExtra("com.welronor.com.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is set to an empty string, so receivers reading it get "" rather than null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.welronor.com.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welronor.com.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The item key, not a cache file name, is what the callers here pass as fileName.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.welronor.com.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welronor.com.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.welronor.com.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * CANCELLED and LOADED carry the cache file name under FILENAME, which matches the extra used
     * by the saver and loader requests.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.welronor.com.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welronor.com.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.welronor.com.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welronor.com.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so progress updates change the same ongoing, alert-once notification.
     * It targets the "audio_cache" channel that onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a key that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Setting the field back to null when the set empties lets isPendingDownload stop at its first
     * check.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * Returns false for a null key or when no downloads are pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Every call counts one more active download. The notification id is the same one used for
     * progress updates, so progress replaces this notification's content.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * When the count reaches zero, a changed cache is saved and then the notification is removed
     * along with the foreground state. The clamp absorbs extra finish calls: a stray reply at
     * count 0 gives -1, which is reset to 0.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Keeps the text after the last '/', or after the last backslash when there is no '/'. For
     * example, "/a/b/song.mp3" gives "song.mp3", "x\\y.ogg" gives "y.ogg", a name with no
     * separator is returned unchanged, and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) pos = path.lastIndexOf('\\');
        if (pos >= 0) path = path.substring(pos + 1);
        return path;
    }

    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves the current map, under whatever name is given.
     */
    private void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Used by setCurrentFile before switching away, so the outgoing map is written under its own
     * name.
     */
    private void saveCurrentCache() {
        registerCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    /**
     * Asks AudioCacheUpdater to mark a download as done in a cache file other than the current one.
     */
    private void setDownloaded(String currentFileName, String key, String path, Intent intent) {
        // A request with any null or empty argument is dropped without a reply.
        if (currentFileName == null || currentFileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) return;
        final Intent serviceIntent = new Intent("com.welronor.com.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            // The downloader's extras are copied first so that the explicit extras set next win
            // over keys with the same name. The updater receiver later reads AUTOPLAY and
            // AUTOPLAY_INTENT from its SAVED reply.
            serviceIntent.putExtras(intent.getExtras());
        }
        serviceIntent.putExtra("com.welronor.com.extra.AUDIO_CACHE_FILENAME", currentFileName);
        serviceIntent.putExtra("com.welronor.com.extra.KEY", key);
        serviceIntent.putExtra("com.welronor.com.extra.PATH", path);
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind, and each one wraps this service instance.
        return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
    }

    /**
     * These four forwarders act on the map that is current at call time and do nothing after
     * onDestroy.
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setItemStatus(key, status);
    }

    public final void setItemSize(String key, int size) {
        if (cacheMap != null) cacheMap.setItemSize(key, size);
    }

    public final void updateItem(String key, int size, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.updateItem(key, size, status);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) cacheMap.setItemFlag(key, flag);
    }

    /**
     * Applies a downloader reply to the current map when the reply names the current cache file,
     * or when the current map already holds the key. Otherwise the reply is ignored, except
     * DOWNLOADED for another file, which is handed to AudioCacheUpdater. One intent matches at
     * most one action, so only one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.welronor.com.extra.AUDIO_CACHE_FILENAME");
            // A missing file name never counts as current.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.welronor.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.welronor.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.welronor.com.extra.TO_PATH");
                    // The key is marked pending here as well, so that replies for downloads not
                    // started by this instance still close the foreground count.
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.welronor.com.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.welronor.com.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.welronor.com.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.welronor.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welronor.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.welronor.com.extra.TO_PATH");
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.welronor.com.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.welronor.com.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                // A cancelled PendingIntent is ignored, and handling of the reply
                                // continues.
                                try { pi.send(); } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the key is removed. Replies for the current file always
                        // count as finishing, so with two active downloads (count 2) one
                        // DOWNLOADED lowers the count to 1 and the service stays in the
                        // foreground.
                        boolean wasPendingDownload = (isCurrentFile || isPendingDownload(fromUri));
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPendingDownload) onDownloadFinished();
                    }
                    // This also runs when the branch above handled a key that the current map
                    // happens to hold, so the other file's record is updated too.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.welronor.com.extra.TO_PATH");
                        setDownloaded(fileName, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.welronor.com.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.welronor.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    // Both values default to 0 when absent and are cast to int for setProgress.
                    long progress = intent.getLongExtra("com.welronor.com.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.welronor.com.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.welronor.com.extra.TO_PATH");
                    String msg = toPath != null ? getFileName(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(msg)
                            .setProgress((int)size, (int)progress, false)
                            .build();
                    // Posting under the foreground notification's id updates that notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.welronor.com.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welronor.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // The item is marked CANCELLED even when it was not pending, but the
                        // foreground count only drops for pending keys or for the current file.
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
            if ("com.welronor.com.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.welronor.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errMsg = intent.getStringExtra("com.welronor.com.extra.ERROR_MESSAGE");
                        // A non-empty message is sent with the key as FILE. Otherwise a bare ERROR
                        // with an empty FILE is sent.
                        if (errMsg != null && errMsg.length() > 0) {
                            broadcastErrorMessage(fromUri, errMsg);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that were recorded into a cache file other
     * than the current one. Only keys still pending lower the foreground count, so a second reply
     * for the same key cannot lower it twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welronor.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.welronor.com.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.welronor.com.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.welronor.com.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.welronor.com.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try { pi.send(); } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        // DOWNLOADED is announced even for keys that are not pending, so listeners
                        // hear about every saved record.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.welronor.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.welronor.com.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.welronor.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.welronor.com.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Replies are matched against saveFileName, so a reply for a save that was replaced is
     * ignored. Every outcome clears saveFileName and then starts any queued load, so a pending
     * load never stays blocked behind a finished save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welronor.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.welronor.com.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    // Stamped when the reply arrives, so hasPendingChanges reports false until a
                    // later status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.welronor.com.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.welronor.com.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.welronor.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.welronor.com.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.welronor.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.welronor.com.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies for both kinds of load: plain loads started by loadFile, and merge
     * loads started by mergeAndDeleteCache with MERGE_AND_DELETE set.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welronor.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.welronor.com.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.welronor.com.extra.MERGE_AND_DELETE", false);
                    // A merge load did not go through loadFile, so loadFileName is left alone.
                    // LOADED is broadcast only when mergeCache actually merged.
                    if (merge) {
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName != null && fileName.equals(currentFileName)) {
                        switchFile(fileName, true);
                        if (fileName.equals(queuedFileName)) queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Clearing the name lets a later loadFile for the same file start again.
                        loadFileName = "";
                    }
                }
            } else if ("com.welronor.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.welronor.com.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);
                    loadFileName = "";
                }
            } else if ("com.welronor.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.welronor.com.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.welronor.com.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is recorded so it is not requested again, and no
                // error is broadcast for it.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            } else if ("com.welronor.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.welronor.com.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.welronor.com.extra.MERGE_AND_DELETE", false);
                // Merge failures are silent, and plain-load failures only count when they match
                // the outstanding load.
                if (!merge) {
                    if (fileName != null && fileName.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.welronor.com.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.welronor.com.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.welronor.com.extra.FILENAME");
            // An empty name falls back to the current file. When no file is current either,
            // startSave ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.welronor.com.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last confirmed save.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.welronor.com.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.welronor.com.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.welronor.com.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.welronor.com.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.welronor.com.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.welronor.com.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.welronor.com.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.welronor.com.extra.AUTOPLAY_INTENT");
            // The autoplay PendingIntent may be absent, and download then sends none to the
            // downloader.
            download(fromUri, overwrite, autoplay, pi);
        } else if (action.equals("com.welronor.com.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.welronor.com.extra.FROM_URI");
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * The broadcast manager is obtained before anything can send through it, and on API 26 and
     * later the channel is created before any notification uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer already built a map. It is replaced here only when it is missing
        // or is the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.listener = statusListener;
        // Each receiver's filter includes the default category, which every broadcast handled here
        // carries.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welronor.com.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welronor.com.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welronor.com.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welronor.com.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welronor.com.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welronor.com.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welronor.com.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welronor.com.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Marks that no save or load is outstanding once the matching receiver is in
                // place.
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welronor.com.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welronor.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welronor.com.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welronor.com.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welronor.com.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welronor.com.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welronor.com.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The receivers are unregistered first, so late replies cannot touch the map. Any unsaved
     * changes are then handed to the saver, which finds the map through the static registry.
     * Finally the map's callbacks are cleared, because the registry can keep the map alive after
     * this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind instead of onBind when clients bind again.
        return true;
    }

    /**
     * Returns true when the key is already pending, when its cached file still exists, or when a
     * download was started. It returns false when there is no map, when the key is empty, or when
     * caching is disabled.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a pending key returns before the foreground count is raised, so
        // the count is not raised twice.
        if (isPendingDownload(fromUri)) return true;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // startForeground is called before any check, so every call enters the foreground; the
        // calls that return early below end it again through onDownloadFinished.
        showForeground(notification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // If the recorded file has disappeared, the method falls through and downloads the
            // item again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getItemPath(fromUri);
                File fileToPath = new File(toPath);
                if (fileToPath.exists()) {
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    onDownloadFinished();
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                // The item is marked QUEUED and the cache directory is created when missing; the
                // result of mkdirs is not checked. The temporary path is stored in the map before
                // the downloader starts.
                cacheMap.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(cacheMap.getCacheDirectory());
                cacheDir.mkdirs();
                String toPath = cacheMap.getTempPath(fromUri);
                cacheMap.setTempPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.welronor.com.extra.FROM_URI", fromUri);
                intent.putExtra("com.welronor.com.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                intent.putExtra("com.welronor.com.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.welronor.com.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request, so a reply that arrives after a
                // file switch is routed to AudioCacheUpdater instead of the new map.
                intent.putExtra("com.welronor.com.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.welronor.com.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.welronor.com.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.welronor.com.extra.OVERWRITE", false);
                ArrayList<String> notAcceptableMimeTypes = new ArrayList<>();
                notAcceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.welronor.com.extra.UNACCEPTABLE_MIME_TYPES", notAcceptableMimeTypes);
                startService(intent);
                // The key is marked pending only after the downloader has been started.
                addPendingDownload(fromUri);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * A cancel is sent only for items that are QUEUED or DOWNLOADING. The outcome comes back as
     * the downloader's CANCELLED or another reply, which FileDownloaderReceiver handles.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getItemStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent serviceIntent = new Intent("com.welronor.com.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.welronor.com.extra.FROM_URI", key);
                serviceIntent.putExtra("com.welronor.com.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.welronor.com.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the key is cached, even when its path is empty
     * and nothing is done. An existing file is deleted asynchronously, and the callback either
     * resets the item or broadcasts an error. A missing file resets the item at once, without a
     * broadcast.
     */
    public final boolean deleteItem(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isCacheEnabled() && cacheMap.isCached(key)) {
            final String path = cacheMap.getItemPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setItemFlag(key, false);
                                cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                String msg = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(key, msg);
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cacheMap.setItemFlag(key, false);
                    cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String key) {
        // After onDestroy these getters return CacheItem.empty(), false or "" instead of touching
        // a map.
        return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
    }

    public final boolean hasItem(String key) {
        return (cacheMap != null ? cacheMap.hasItem(key) : false);
    }

    public final boolean isCached(String key) {
        return (cacheMap != null ? cacheMap.isCached(key) : false);
    }

    public final String getCacheDirectory() {
        return (cacheMap != null ? cacheMap.getCacheDirectory() : "");
    }

    public final String getItemPath(String key) {
        return (cacheMap != null ? cacheMap.getItemPath(key) : "");
    }

    public final String getItemName(String key) {
        return (cacheMap != null ? cacheMap.getItemName(key) : "");
    }

    /**
     * The first call adopts the file and merges in whatever the initial map holds. Later calls
     * save the outgoing map under its own name and then switch without merging. Choosing the
     * current file again does nothing. With no map, it switches directly.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) return; // already the current cache file
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchFile(fileName, true);
                    return;
                }
                saveCurrentCache();
            }
            switchFile(fileName, false);
        }
    }

    /**
     * Asks the loader to read another cache file in merge mode, and the LOADED reply merges it
     * through mergeCache. Files that are current, or that were marked not found, are skipped, so a
     * repeated call for a consumed file costs nothing.
     */
    public final void mergeAndDeleteCache(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.welronor.com.extra.FILENAME", fileName);
            intent.putExtra("com.welronor.com.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
}
