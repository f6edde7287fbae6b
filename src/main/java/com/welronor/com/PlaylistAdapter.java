/*
 * Builds one row per playlist track and turns taps and long presses into calls on the screen's
 * ItemClickListener. Rows are bound from the shared Playlist, so the count, titles and activated
 * row change only after setPlaylist or a notify call. When the context menu opens, the screen's
 * entries go in first. The adapter then adds playback and download entries chosen from the track's
 * type, whether it is the current index, and its state in the AudioCacheService map for
 * CACHE_FILE.
 */
package com.welronor.com;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen's playlist: each shows its track's title (or address), the current
 * track's row is activated. A tap and the row's context menu go to the screen, which adds its own
 * entries; the adapter adds the playback and download entries (groups 14-17 and 11-13, 18, 19) that
 * fit the track and its state in the audio cache.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The app's screens, as AndromoActivity gives them.
     */
    public interface ClassNamesProvider {
        String[] getActivityClasses();
    }

    /**
     * Positions passed here are adapter positions, so the screen can use them with getItem and the
     * Playlist directly.
     */
    public interface ItemClickListener {
        void onItemClick(int position);

        /**
         * Adds the screen's entries for the row at position; each entry's item id is the position.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache index file every player screen makes current in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * These group ids are how the screen tells the adapter's entries apart in
     * onContextItemSelected. The item id of every entry is the row position, so they must not
     * clash with the groups the screen uses for its own entries.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int PLAY_DOWNLOADED = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESET_POSITION = 18;
    private static final int DELETE_DOWNLOAD = 19;

    private final LayoutInflater inflater;
    private final ItemClickListener listener;
    private final int rowLayout;
    /**
     * May be null; the adapter then reports zero rows and getItem gives null rather than throwing.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener listener, ClassNamesProvider classNamesProvider, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the list and rebinds every row, so titles and the activated row follow the new list
     * at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Never reached with a null playlist, because getItemCount is then 0 and RecyclerView
        // binds nothing.
        AudioItem item = playlist.getItem(position);
        // A track with a null or empty title shows its address instead. For example, the expanded
        // web track with no title shows its full URL.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Exactly the row at the playlist's current index is activated; others are cleared, which
        // matters because holders are recycled between positions.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View row) {
            // The position is passed as RecyclerView reports it at tap time, not the one the row
            // was bound with.
            listener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo menuInfo) {
            // Read at long-press time, so the menu describes the row as it now stands in the
            // adapter.
            int position = getAdapterPosition();
            AudioItem item = getItem(position);
            // With no playlist or no item at that position, the menu gets no entries at all, not
            // even the screen's.
            if (item == null) {
                return;
            }
            // The screen's entries are added before the adapter's, so they come first in the menu.
            listener.onCreateItemContextMenu(menu, position);
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
            // With no cache map loaded, the track counts as not cached and not downloading, the
            // same as CacheItem.empty().
            CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
            // Exactly one play entry appears: play the cached copy when it exists, else play by
            // address.
            if (cached.cached) {
                menu.add(PLAY_DOWNLOADED, position, 0, R.string.audio_context_menu_play_downloaded);
            } else {
                menu.add(PLAY, position, 0, R.string.audio_context_menu_play);
            }
            // Pause and stop are offered only on the current track's row.
            if (playlist.isCurrentIndex(position)) {
                menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if (item.isDownloadable()) {
                // Only downloadable tracks get a download entry, and only one of three forms. A
                // queued or running download offers cancel; a cached copy offers delete; otherwise
                // both download-and-play and download appear.
                if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached.cached) {
                    menu.add(DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Every track but a live stream offers reset position.
            if (!item.type.isLiveStream()) {
                menu.add(RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }
}
