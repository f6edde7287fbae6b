/*
 * Removes dialog 3 and fills the Audio89440 info fields from the AudioItem's title and URL alone,
 * clearing album, artist, genre and comment to empty strings, then sets showingTrackInfo and shows
 * dialog 2.
 */
package com.welronor.com;

final class ItemSelectRunnable implements Runnable
{
    final AudioItem item;
    final Audio89440 audio;

    ItemSelectRunnable(Audio89440 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);

        Audio89440.access$4900(audio);

        Audio89440.access$5100(audio);

        audio.infoTitle = item.title;
        audio.infoAlbum = "";
        audio.infoArtist = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoUrl = item.url;

        Audio89440.access$4700(audio);

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
