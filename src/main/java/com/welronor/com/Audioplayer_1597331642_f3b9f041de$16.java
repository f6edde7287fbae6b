/*
 * Hands the result of a metadata fetch for one audio item back to the owning player, and records
 * the error message for two status-page error codes.
 */
package com.welronor.com;

final class Audioplayer_1597331642_f3b9f041de$16 implements MetadataFetchTask.ResultListener
{
    final Audioplayer_1597331642_f3b9f041de owner;
    final AudioItem item;

    Audioplayer_1597331642_f3b9f041de$16(Audioplayer_1597331642_f3b9f041de audioplayer_1597331642_f3b9f041de, AudioItem audioitem)
    {
        this.owner = audioplayer_1597331642_f3b9f041de;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        owner.applyTrackMetadata(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code is ignored, which leaves lastMetadataError unchanged.
        if (i == MetadataFetchTask.BAD_STATUS_PAGE || i == MetadataFetchTask.NO_STATUS_PAGE)
        {
            owner.lastMetadataError = s;
        }
    }
}
