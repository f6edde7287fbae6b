/*
 * Fallback that shows dialog 2 with only the item's title and uri, leaving the artist, album, year
 * and comment blank.
 */
package com.welronor.com;

final class Audioplayer_1597316607_17b314080a$18 implements Runnable {
    final Audioplayer_1597316607_17b314080a owner;
    final AudioItem item;

    Audioplayer_1597316607_17b314080a$18(final Audioplayer_1597316607_17b314080a owner, final AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Unlike the TrackInfo callback, this calls prepareTrackInfo before the track fields are
        // filled, then shows them through updateTrackInfoView.
        this.owner.prepareTrackInfo();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.uri;
        this.owner.updateTrackInfoView();
        this.owner.trackInfoLoaded = true;
        this.owner.showDialog(2);
    }
}
