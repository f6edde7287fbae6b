/*
 * Receives the outcome of a metadata fetch for one item: a result shows track info for that item
 * on the owner, and a bad-status-page or no-status-page error stores the error text in the owner's
 * lastBadHtml. Other error codes are ignored.
 */
package com.welronor.com;

final class Audio91959$16
    implements MetadataFetchTask.ResultListener
{

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == MetadataFetchTask.BAD_STATUS_PAGE || i == MetadataFetchTask.NO_STATUS_PAGE)
        {
            owner.lastBadHtml = s;
        }
    }

    final Audio91959 owner;
    final AudioItem item;

    Audio91959$16(Audio91959 audio91959, AudioItem audioitem)
    {
        owner = audio91959;
        item = audioitem;
    }
}
