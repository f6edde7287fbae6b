/*
 * Handles the result of a metadata fetch for one audio item: fetched metadata goes back to the
 * activity with that item, and only some errors keep their text.
 */
package com.welronor.com;

final class Audio93853$16
    implements MetadataFetchTask.ResultListener
{

    final Audio93853 activity;
    final AudioItem item;

    Audio93853$16(Audio93853 audio93853, AudioItem audioitem)
    {
        activity = audio93853;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackmetadata)
    {
        Audio93853.access$3100(activity, item, trackmetadata);
    }

    @Override
    public final void onFetchError(String s, int i)
    {
        // Other error codes are dropped; only the two status-page codes store the returned text in
        // lastBadHtml.
        if (i == MetadataFetchTask.BAD_STATUS_PAGE || i == MetadataFetchTask.NO_STATUS_PAGE)
        {
            activity.lastBadHtml = s;
        }
    }
}
