/*
 * Receives a metadata fetch result for one item: a success shows the metadata through
 * owner.showTrackInfo, and an error keeps its text in owner.lastBadHtml only for the
 * BAD_STATUS_PAGE and NO_STATUS_PAGE codes, ignoring others.
 */
package com.welronor.com;

final class TrackDownloadListener implements MetadataFetchTask.ResultListener
{
    final AudioItem item;
    final Audio93861 owner;
    
    TrackDownloadListener(Audio93861 audio93861, AudioItem audioitem)
    {
        owner = audio93861;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == MetadataFetchTask.BAD_STATUS_PAGE || i == MetadataFetchTask.NO_STATUS_PAGE)
        {
            owner.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }
}
