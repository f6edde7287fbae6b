/*
 * Receives the result of a metadata fetch for one AudioItem and passes it to the owner. Success
 * shows the track info. Only the two status-page error codes keep the message in lastStatusHtml;
 * other errors are dropped.
 */
package com.welronor.com;

final class Audio93856$16 implements MetadataFetchTask.ResultListener {
   final AudioItem item;
   final Audio93856 owner;

   Audio93856$16(Audio93856 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      this.owner.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String message, int code) {
      if(code == MetadataFetchTask.BAD_STATUS_PAGE || code == MetadataFetchTask.NO_STATUS_PAGE) {
         this.owner.lastStatusHtml = message;
      }

   }
}
