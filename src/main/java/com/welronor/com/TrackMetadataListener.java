package com.welronor.com;

final class TrackMetadataListener implements MetadataFetchTask.ResultListener {
    TrackMetadataListener(Audio93754 activity, AudioItem item) {
        _activity = activity;
        mItem = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        _activity.showTrackInfo(mItem, result);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only error types -3 and -1 record the URL. Other errors leave mLastTrackUrl unchanged.
        if (errorType == -3 || errorType == -1) {
            _activity.mLastTrackUrl = url;
        }
    }

    private final AudioItem mItem;

    private Audio93754 _activity;
}
