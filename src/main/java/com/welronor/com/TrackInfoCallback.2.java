/*
 * Handles a tag lookup result for one AudioItem. It removes dialog 3, sets the Audio89440 info
 * fields from the item's title and URL and from the TrackInfo tags, then sets showingTrackInfo and
 * shows dialog 2.
 */
package com.welronor.com;

final class TrackInfoCallback implements TrackInfoListener
{
    final Audio89440   audio;
    final AudioItem    item;

    TrackInfoCallback(Audio89440 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);

        Audio89440.access$4900(audio);

        audio.infoTitle = item.title;

        // A null TrackInfo leaves album, artist and genre as empty strings, never null.
        if (trackInfo != null)
        {
            audio.infoAlbum = trackInfo.album;
            audio.infoArtist = trackInfo.artist;
            audio.infoGenre = trackInfo.genre;
        }
        else
        {
            audio.infoAlbum = "";
            audio.infoArtist = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoUrl = item.url;

        Audio89440.access$4700(audio);

        audio.showingTrackInfo = true;

        // Here access$5100 runs after showingTrackInfo is set, later than in ItemSelectRunnable.
        Audio89440.access$5100(audio);

        audio.showDialog(2);
    }
}
