/*
 * Passes the result of a metadata fetch for one audio item back to the owning activity.
 */
package com.welronor.com;

final class Audioplayer_1595442847_fd97956348$16 implements MetadataFetchTask.ResultListener
{
    final Audioplayer_1595442847_fd97956348 owner;
    final AudioItem item;

    Audioplayer_1595442847_fd97956348$16(Audioplayer_1595442847_fd97956348 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // The item captured at construction is passed along, so the owner knows which entry the
        // metadata belongs to.
        owner.onTrackMetadata(item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these two error codes store the message on the owner; any other error is ignored.
        if (errorCode == MetadataFetchTask.BAD_STATUS_PAGE || errorCode == MetadataFetchTask.NO_STATUS_PAGE) {
            owner.lastErrorMessage = message;
        }
    }
}
