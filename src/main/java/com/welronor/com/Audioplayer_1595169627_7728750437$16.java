/*
 * Receives the result of a metadata fetch for one audio item: a result shows the item's track info
 * on the outer player, while errors only record a message.
 */
package com.welronor.com;

final class Audioplayer_1595169627_7728750437$16
  implements MetadataFetchTask.ResultListener
{
  final Audioplayer_1595169627_7728750437 outer;
  final AudioItem item;
  
  Audioplayer_1595169627_7728750437$16(Audioplayer_1595169627_7728750437 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this.outer.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 keep their message.
    if ((code == MetadataFetchTask.BAD_STATUS_PAGE) || (code == MetadataFetchTask.NO_STATUS_PAGE)) {
      // Any other error code leaves metadataError as it was.
      this.outer.metadataError = message;
    }
  }
}
