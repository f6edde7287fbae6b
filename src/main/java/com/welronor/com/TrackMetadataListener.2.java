/*
 * Passes a successful metadata result for one AudioItem to Audio96237.showTrackInfo. Errors with
 * the codes BAD_STATUS_PAGE or NO_STATUS_PAGE store their error string in lastHtml, and all other
 * errors are ignored.
 */
package com.welronor.com;

final class TrackMetadataListener implements MetadataFetchTask.ResultListener {
    private final AudioItem item;
    private final Audio96237 outer;

    TrackMetadataListener(Audio96237 audio96237, AudioItem item) {
        outer = audio96237;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        if (errorCode == MetadataFetchTask.BAD_STATUS_PAGE || errorCode == MetadataFetchTask.NO_STATUS_PAGE) {
            outer.lastHtml = error;
        }
    }
}
