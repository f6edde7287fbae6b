package com.welronor.com;

final class TrackDownloadListener implements TrackMetadataDownloader.DownloadListener
{
    final AudioItem item;
    final Audio93861 owner;
    
    TrackDownloadListener(Audio93861 audio93861, AudioItem audioitem)
    {
        owner = audio93861;
        item = audioitem;
    }

    @Override
    public final void a(String s, int i)
    {
        // Only codes -3 and -1 keep s. Any other code is ignored.
        if(i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }

    @Override
    public final void a(TrackMetadata trackmetadata)
    {
        // Passes the metadata and this listener's item on to the owner.
        Audio93861.showTrackInfo(owner, item, trackmetadata);
    }
}
