package com.welronor.com;

/**
 * Bound to one AudioItem so the fetched metadata is shown for that item.
 */
final class Audio93847$16 implements MetadataFetchTask.ResultListener {

    final Audio93847 this$0;
    final AudioItem val$ai;

    @Override
    public final void onMetadata(TrackMetadata tm) {
        this$0.showTrackInfo(val$ai, tm);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Keeps the HTML only for error codes -3 and -1; other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = html;
        }
    }

    Audio93847$16(Audio93847 audio93847, AudioItem audioitem) {
        super();
        this$0 = audio93847;
        val$ai = audioitem;
    }
}
