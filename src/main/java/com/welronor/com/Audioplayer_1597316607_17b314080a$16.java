/*
 * Metadata listener for one audio item that hands fetched metadata to the owner's postTrackInfo
 * and keeps the message from some errors.
 */
package com.welronor.com;

final class Audioplayer_1597316607_17b314080a$16 implements MetadataFetchTask.ResultListener {
    final Audioplayer_1597316607_17b314080a owner;
    final AudioItem item;

    Audioplayer_1597316607_17b314080a$16(final Audioplayer_1597316607_17b314080a owner, final AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.owner.postTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only the BAD_STATUS_PAGE and NO_STATUS_PAGE codes store the message in metadataMessage;
        // other error codes are dropped.
        if (code == MetadataFetchTask.BAD_STATUS_PAGE || code == MetadataFetchTask.NO_STATUS_PAGE) {
            this.owner.metadataMessage = message;
        }
    }
}
