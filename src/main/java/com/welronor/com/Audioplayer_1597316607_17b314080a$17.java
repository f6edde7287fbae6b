/*
 * Callback that fills the owner's track fields from a TrackInfo result, then replaces dialog 3
 * with dialog 2, which shows them.
 */
package com.welronor.com;

final class Audioplayer_1597316607_17b314080a$17 implements TrackInfoCallback {
    final Audioplayer_1597316607_17b314080a owner;
    final AudioItem item;

    Audioplayer_1597316607_17b314080a$17(final Audioplayer_1597316607_17b314080a owner, final AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first; showDialog(2) runs last, after trackInfoLoaded is set and
        // prepareTrackInfo has run on the filled fields.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackTitle = this.item.title;
        // A null result blanks artist, album and year so values from a previous track are not
        // shown.
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackYear = info.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // The comment field is blanked whether or not info arrived, and the title and path always
        // come from the item.
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.uri;
        this.owner.updateTrackInfoView();
        this.owner.trackInfoLoaded = true;
        this.owner.prepareTrackInfo();
        this.owner.showDialog(2);
    }
}
