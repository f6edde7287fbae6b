package com.welronor.com;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled as an asset; the descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask.TagLookup<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        try (asset) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
    }
}
