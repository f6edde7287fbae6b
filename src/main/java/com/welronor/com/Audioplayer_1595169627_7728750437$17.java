/*
 * Callback that fills the outer player's track-info fields from an audio item and the TrackInfo
 * found for it, then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.welronor.com;

final class Audioplayer_1595169627_7728750437$17
  implements TrackInfoCallback
{
  final Audioplayer_1595169627_7728750437 outer;
  final AudioItem item;
  
  Audioplayer_1595169627_7728750437$17(Audioplayer_1595169627_7728750437 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.infoTitle = this.item.title;
    // A null TrackInfo gives empty artist, album and year; the title and path always come from the
    // item.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoYear = trackInfo.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.uri;
    
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
