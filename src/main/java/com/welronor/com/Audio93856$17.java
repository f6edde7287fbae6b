/*
 * Callback that, once a track-info lookup for one AudioItem ends, clears the owner's lookup
 * fields, copies the result into its trackInfo fields and shows dialog 2. A null info blanks the
 * artist, album and year. The title and description always come from the item, and the shoutcast
 * field is always empty.
 */
package com.welronor.com;

final class Audio93856$17 implements TrackInfoCallback {
   final AudioItem item;
   final Audio93856 owner;

   Audio93856$17(Audio93856 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.owner.removeDialog(3);
      // The lookup is over, as in the owner's showTrackInfo.
      this.owner.infoTask = null;
      this.owner.pendingInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // onPrepareDialog fills the dialog's views from these fields, from the top.
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
