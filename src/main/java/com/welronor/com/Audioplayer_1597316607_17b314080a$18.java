package com.welronor.com;

final class Audioplayer_1597316607_17b314080a$18 implements Runnable {
    final Audioplayer_1597316607_17b314080a this$0;
    final AudioItem val$item;

    Audioplayer_1597316607_17b314080a$18(final Audioplayer_1597316607_17b314080a owner, final AudioItem audioItem) {
        this.this$0 = owner;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Path taken without track info: only title and path come from the item.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfo();
        this.this$0.trackTitle = this.val$item.title;
        // The other fields are blanked so dialog 2 shows nothing left over from an earlier track.
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$item.uri;
        this.this$0.updateTrackInfoView();
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
