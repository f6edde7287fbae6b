package com.welronor.com;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, and the shuffle and repeat modes that choose
 * the next and previous item. Indices are always the list's own order: shuffle only changes the
 * order in which next and previous visit them. PlaylistExpander builds playlists; PlaylistLoader
 * saves them as JSON in an app-private file and reads them back.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * The playlist's path, e.g. "Audio93853/playlist_6". Both builds of a screen's playlist (in
     * place, and by the manager's EXPAND) use the same one.
     */
    public String id;
    public String name;
    /**
     * The asset folder of the ASSET items: "music" and "a.mp3" open the asset "music/a.mp3".
     */
    public String folder;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public String activityClassName;
    /**
     * What the AudioService does with this playlist, which it writes as its state changes.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * The positions in the order that SHUFFLE plays them.
     */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when a screen's track list holds a web playlist, which the playlist manager expands.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.WEB_PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen carries the playing track over to a newly loaded playlist; there is
     * nothing to prepare.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 means no current item.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of the first item that is the same track, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        return uri == null ? -1 : indexOf(new AudioItem(uri, null, null, null));
    }

    /**
     * The same playlist (the same id), whether or not it is the same object.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Draws a new play order for SHUFFLE. The items keep their indices.
     */
    public void shuffle() {
        Collections.shuffle(order);
    }

    /**
     * Moves to the item after the current one, in shuffled order under SHUFFLE. After the last
     * item it wraps to the first unless repeat is OFF, when it stays and answers false. With no
     * current item it moves to the first.
     */
    public boolean next(AdvanceReason reason) {
        return move(1);
    }

    /**
     * Moves to the item before the current one, like next the other way round.
     */
    public boolean previous() {
        return move(-1);
    }

    private boolean move(int step) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        int position = shuffled ? order.indexOf(currentIndex) : currentIndex;
        if (isValidIndex(currentIndex)) {
            position += step;
            if (position < 0 || position >= size) {
                if (repeatMode == null || repeatMode == RepeatMode.OFF) {
                    return false;
                }
                position = (position + size) % size;
            }
        } else {
            position = 0;
        }
        currentIndex = shuffled ? order.get(position) : position;
        return true;
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Writes a playlist to an app-private JSON file with its save time, and reads it back: open
     * reads the file and its timestamp, read then gives the playlist. The playlist manager runs it
     * on its worker thread and cancels it from the main thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file that open read was saved, in ms since the epoch.
         */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader that writes the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when no such file was saved.
         */
        public void open(Context context, String filename) throws IOException {
            end(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                json = new JSONObject(readText(in));
                timestamp = json.getLong("timestamp");
                end(LoaderState.FINISHED);
            } catch (IOException | JSONException e) {
                end(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                JSONArray rows = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    AudioItem item = new AudioItem(row.optString("uri", null), row.optString("title", null),
                            row.optString("description", null), AudioItem.TrackType.valueOf(row.getString("type")));
                    item.artist = row.optString("artist", null);
                    item.album = row.optString("album", null);
                    item.year = row.optString("year", null);
                    items.add(item);
                }
                Playlist read = new Playlist(items);
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.folder = json.optString("folder", null);
                read.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
                read.shuffleMode = json.has("shuffleMode") ? ShuffleMode.valueOf(json.getString("shuffleMode")) : null;
                read.repeatMode = json.has("repeatMode") ? RepeatMode.valueOf(json.getString("repeatMode")) : null;
                read.activityClassName = json.optString("activityClassName", null);
                if (read.shuffleMode == ShuffleMode.SHUFFLE) {
                    read.shuffle();
                }
                return read;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            end(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray rows = new JSONArray();
                for (AudioItem item : playlist.items) {
                    rows.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("expandMode", playlist.expandMode).put("shuffleMode", playlist.shuffleMode)
                        .put("repeatMode", playlist.repeatMode).put("activityClassName", playlist.activityClassName)
                        .put("items", rows);
                out.write(saved.toString().getBytes("UTF-8"));
                end(LoaderState.FINISHED);
            } catch (IOException | JSONException e) {
                end(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private void end(LoaderState ended) {
            if (state != LoaderState.CANCELLED) {
                state = ended;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist. A screen fills it in place from its four track arrays (fromResources); the
     * playlist manager's EXPAND job gives it the same arrays through expand, which replaces each
     * WEB_PLAYLIST row with the tracks that the web playlist lists, fetched over HTTP. A web
     * playlist is plain text: one track address a line (relative ones count from the list's own
     * address); blank lines and lines that start with '#' are skipped.
     */
    public static class PlaylistExpander {
        /**
         * The id of the playlist built, which is also its asset folder.
         */
        public String path;
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String path, String name) {
            this.path = path;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            items.addAll(rows(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId)));
            return this;
        }

        /**
         * On a fetch error, build gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            end(PlaylistLoader.LoaderState.RUNNING);
            try {
                for (AudioItem row : rows(files, titles, descriptions, types)) {
                    if (isCancelled()) {
                        return this;
                    }
                    if (row.type == AudioItem.TrackType.WEB_PLAYLIST) {
                        items.addAll(fetch(row.uri));
                    } else {
                        items.add(row);
                    }
                }
                end(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException e) {
                e.printStackTrace();
                end(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        private static List<AudioItem> rows(String[] files, String[] titles, String[] descriptions, String[] types) {
            List<AudioItem> rows = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                rows.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return rows;
        }

        private static List<AudioItem> fetch(String address) throws IOException {
            URL list = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) list.openConnection();
            try (InputStream in = connection.getInputStream()) {
                List<AudioItem> listed = new ArrayList<>();
                for (String line : readText(in).split("\n")) {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        listed.add(new AudioItem(new URL(list, line).toString(), "", "", AudioItem.TrackType.URL));
                    }
                }
                return listed;
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Null when expand failed.
         */
        public Playlist build() {
            if (hasFailed()) {
                return null;
            }
            Playlist built = new Playlist(items);
            built.id = path;
            built.folder = path;
            built.name = name;
            built.expandMode = expandMode;
            built.shuffleMode = shuffleMode;
            built.repeatMode = repeatMode;
            built.activityClassName = activityClassName;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                built.shuffle();
            }
            return built;
        }

        private void end(PlaylistLoader.LoaderState ended) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = ended;
            }
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        private boolean hasFailed() {
            return state == PlaylistLoader.LoaderState.FAILED;
        }
    }
}
