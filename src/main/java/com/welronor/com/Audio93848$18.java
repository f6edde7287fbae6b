/*
 * Shows the track-info dialog for one item with only its title and description, and leaves artist,
 * album, year and shoutcast empty.
 */
package com.welronor.com;

final class Audio93848$18
  implements Runnable
{
  final com.welronor.com.Audio93848 audio;
  final AudioItem item;
  
  Audio93848$18(com.welronor.com.Audio93848 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.resetTrackInfoFields();
    // Here the dialog is prepared before the fields are filled, unlike the callback path.
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
