package com.welronor.com;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: a CacheItem per source URI (the key), least recently used first. Past its
 * capacity the least recently used entry is dropped, and its downloaded file is deleted and
 * reported to the DeleteCallback. Each change to an entry is reported to the listener. The service
 * changes the map on the main thread while AudioCacheSaver writes it on its own, so every method
 * holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public InfoLoader.Listener listener;
    public DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                CacheItem item = eldest.getValue();
                if (item.cached) {
                    String path = getCacheDirectory() + "/" + item.fileName;
                    boolean deleted = new File(path).delete();
                    if (deleteCallback != null) deleteCallback.onDeleted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /** Takes over every entry of the other map; its entries replace those with the same key. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** The entry for the key, created when absent with a file name made from the key. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (listener != null) listener.setItemStatus(key, item.state);
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheState state) {
        updateItem(key, item(key).size, state);
    }

    public synchronized void setItemSize(String key, int size) {
        updateItem(key, size, item(key).state);
    }

    public synchronized void updateItem(String key, int size, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.size = size;
        item.state = state;
        changed(key, item);
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        CacheItem item = item(key);
        item.cached = flag;
        changed(key, item);
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** The full path of a key's file, or of a file name that is not a key (as a CacheItem's fileName). */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return getCacheDirectory() + "/" + (item != null ? item.fileName : key);
    }

    public String getCacheDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** Where a download of the key is written until it is complete (HttpDownloader writes there). */
    public String getTempPath(String key) {
        return getItemPath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        return getItem(key).state;
    }

    /** The entry itself, so its fields follow later changes; an empty item when the key is absent. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemName(String key) {
        return getItem(key).fileName;
    }

    /** Adds the entries that writeTo wrote, in their order. */
    synchronized void readFrom(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.size = in.readInt();
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }

    /** Writes the entries to a new file that then replaces the given one. */
    synchronized void writeTo(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                out.writeInt(item.size);
            }
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) throw new IOException("Unable to replace " + file);
    }
}
