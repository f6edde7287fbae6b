/*
 * Shows track info for one AudioItem without fetched data: it removes dialog 3, resets the loader,
 * clears the album art, sets the title and description from the track, empties the other fields
 * and shows dialog 2.
 */
package com.welronor.com;

final class TrackInfoUpdater implements Runnable {
    private final AudioItem track;
    private final Audio96237 outer;

    TrackInfoUpdater(Audio96237 audio96237, AudioItem track) {
        outer = audio96237;
        this.track = track;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoLoader();
        outer.clearTrackInfoAlbumArt();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear =
                outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;

        outer.installHandler();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
