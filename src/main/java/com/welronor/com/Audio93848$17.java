/*
 * Fills the track-info fields for one item from a lookup result, then removes dialog 3, refreshes
 * the views and shows dialog 2.
 */
package com.welronor.com;

final class Audio93848$17
  implements TrackInfoCallback
{
  final com.welronor.com.Audio93848 audio;
  final AudioItem item;
  
  Audio93848$17(com.welronor.com.Audio93848 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.resetTrackInfoFields();
    audio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with empty artist, album and year.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Views are refreshed before showingTrackInfo is set and the dialog is prepared.
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
