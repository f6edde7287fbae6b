/*
 * Fills Audio96237's track-info fields for one AudioItem from fetched TrackInfo and then shows
 * dialog 2. Title and description always come from the track, while artist, album and year come
 * from trackInfo, or are set empty when it is null. Shoutcast is always set empty, and the album
 * art is cleared before the dialog is shown.
 */
package com.welronor.com;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final AudioItem track;
    private final Audio96237 outer;

    TrackInfoLoadedCallback(Audio96237 audio96237, AudioItem track) {
        outer = audio96237;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfoLoader();
        outer.trackInfoTitle = track.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.installHandler();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoAlbumArt();
        outer.showDialog(2);
    }
}
