/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem. A result is passed to
 * Audio89440.access$3100 along with that item, while an error only sets lastError for two codes.
 */
package com.welronor.com;

final class ItemLoadCallback implements MetadataFetchTask.ResultListener
{
    final Audio89440 audio;
    final AudioItem    item;
    
    ItemLoadCallback(Audio89440 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result)
    {
        Audio89440.access$3100(audio, item, result);
    }

    /**
     * Other error codes are dropped, and lastError stays unchanged.
     */
    @Override
    public final void onError(String error, int errorCode)
    {
        // Only these error codes keep their message
        if ((errorCode == MetadataFetchTask.BAD_STATUS_PAGE) || (errorCode == MetadataFetchTask.NO_STATUS_PAGE))
        {
            audio.lastError = error;
        }
    }
}
