/*
 * Handles the result of a MetadataFetchTask for one AudioItem of an Audio93752 activity: success
 * passes the item and metadata to Audio93752.access$3100, and error codes -3 and -1 store the
 * message in the activity's lastBadHtml field.
 */
package com.welronor.com;

final class Audio93752$16 implements MetadataFetchTask.ResultListener
{
    Audio93752$16(Audio93752 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackMetadata metadata)
    {
        Audio93752.access$3100(activity, item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Any other error code leaves the activity unchanged.
        switch (errorCode)
        {
            case -3:
            case -1:
            {
                activity.lastBadHtml = message;
                break;
            }
        }
    }

    private final Audio93752 activity;
    private final AudioItem item;
}
