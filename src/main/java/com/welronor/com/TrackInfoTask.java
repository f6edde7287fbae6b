package com.welronor.com;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the lookups behind a player screen's track-info dialog (MetadataFetchTask, AssetInfoTask,
 * FileInfoTask). A screen keeps the one running in a field of this type to cancel it; the result
 * reaches the task's listener on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * A lookup of a track's tags, which reads them from a MediaMetadataRetriever that the subclass
     * points at the track.
     */
    abstract static class TagLookup<Params> extends TrackInfoTask<Params, TrackInfo> {
        private final TrackInfoCallback callback;

        TagLookup(TrackInfoCallback callback) {
            this.callback = callback;
        }

        /**
         * Points the retriever at the track; throws when the track cannot be read.
         */
        abstract void setDataSource(MediaMetadataRetriever retriever, Params track) throws IOException;

        @Override
        protected TrackInfo doInBackground(Params... tracks) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, tracks[0]);
                TrackInfo info = new TrackInfo();
                info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                return info;
            } catch (IOException | RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // nothing is left to free
                }
            }
        }

        private static String tag(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            return value != null ? value : "";
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            callback.onTrackInfo(trackInfo);
        }
    }
}
