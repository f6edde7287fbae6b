/*
 * Handles the outcome of a metadata fetch for one item. A result shows track info for that item,
 * and a bad-status-page or no-status-page error stores the returned HTML in lastBadHtml.
 */
package com.welronor.com;

final class Audio93848$16
  implements MetadataFetchTask.ResultListener
{
  final com.welronor.com.Audio93848 audio;
  final AudioItem item;
  
  Audio93848$16(com.welronor.com.Audio93848 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata trackMetadata)
  {
    audio.showTrackInfo(item, trackMetadata);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Other error codes do nothing and leave lastBadHtml unchanged.
    if ((errorCode == MetadataFetchTask.BAD_STATUS_PAGE) || (errorCode == MetadataFetchTask.NO_STATUS_PAGE)) {
      audio.lastBadHtml = html;
    }
  }
}
