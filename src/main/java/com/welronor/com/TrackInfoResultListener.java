/*
 * Passes a metadata result for one item to showTrackInfoOrRequestIt.
 */
package com.welronor.com;

final class TrackInfoResultListener implements TrackMetadataFetcher.ResultListener {
    
    final Audio89447 activity;
    final AudioItem  item;
    
    TrackInfoResultListener(final Audio89447 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackMetadata md) {
        activity.showTrackInfoOrRequestIt(item, md);
    }
    
    @Override
    public final void onError(final String html, final int errCode) {
        // Only these two codes keep the returned HTML in lastBadHtml. Other errors leave it
        // unchanged and show nothing.
        if (errCode == MetadataFetchTask.BAD_STATUS_PAGE || errCode == MetadataFetchTask.NO_STATUS_PAGE) {
            activity.lastBadHtml = html;
        }
    }
    
}
