/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description. It first
 * resets the owner's track-info state and then blanks the artist, album, year and shoutcast
 * fields.
 */
package com.welronor.com;

final class Audio93856$18 implements Runnable {
   final AudioItem item;
   final Audio93856 owner;

   Audio93856$18(Audio93856 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio93856.resetTrackInfo(this.owner);
      Audio93856.clearTrackInfoFields(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // The views are refreshed only after every field is set, so they show the item's text rather
      // than older values.
      Audio93856.updateTrackInfoViews(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
