/*
 * Passes a metadata fetch result for one item to the owner to show; on a bad or missing status
 * page it stores the returned HTML in the owner's lastBadHtml.
 */
package com.welronor.com;

final class Audio93847$16 implements MetadataFetchTask.ResultListener {

    final Audio93847 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata tm) {
        owner.showTrackInfo(item, tm);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == MetadataFetchTask.BAD_STATUS_PAGE || errorCode == MetadataFetchTask.NO_STATUS_PAGE) {
            owner.lastBadHtml = html;
        }
    }

    Audio93847$16(Audio93847 audio93847, AudioItem audioitem) {
        super();
        owner = audio93847;
        item = audioitem;
    }
}
