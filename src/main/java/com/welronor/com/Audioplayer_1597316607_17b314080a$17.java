package com.welronor.com;

final class Audioplayer_1597316607_17b314080a$17 implements TrackInfoCallback {
    final Audioplayer_1597316607_17b314080a this$0;
    final AudioItem val$item;

    Audioplayer_1597316607_17b314080a$17(final Audioplayer_1597316607_17b314080a owner, final AudioItem audioItem) {
        this.this$0 = owner;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackTitle = this.val$item.title;
        // A null result blanks artist, album and year so values from a previous track are not
        // shown.
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The comment is always cleared, whether or not track info came back.
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$item.uri;
        this.this$0.updateTrackInfoView();
        // Every field is filled before dialog 2 is shown.
        this.this$0.trackInfoLoaded = true;
        this.this$0.prepareTrackInfo();
        this.this$0.showDialog(2);
    }
}
