/*
 * Runnable that shows the track-info dialog for one item with only its title and path filled,
 * leaving artist, album, year and comment empty.
 */
package com.welronor.com;

final class Audioplayer_1595169627_7728750437$18
  implements Runnable
{
  final Audioplayer_1595169627_7728750437 outer;
  final AudioItem item;
  
  Audioplayer_1595169627_7728750437$18(Audioplayer_1595169627_7728750437 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed first, then the fields are reset and set, so no value from an earlier
    // track is shown.
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.prepareTrackInfoDialog();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.uri;
    
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
