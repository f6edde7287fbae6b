package com.welronor.com;

final class Audioplayer_1595442847_fd97956348$17 implements TrackInfoCallback
{
    final Audioplayer_1595442847_fd97956348 this$0;
    final AudioItem val$item;

    Audioplayer_1595442847_fd97956348$17(Audioplayer_1595442847_fd97956348 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.stopLoadAnimation();
        this$0.mTitle = val$item.title;
        // Without track info, artist, album and mSimplePrime are cleared so values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            this$0.mArtist = trackInfo.artist;
            this$0.mAlbum = trackInfo.album;
            this$0.mSimplePrime = trackInfo.year;
        }
        else {
            this$0.mArtist = "";
            this$0.mAlbum = "";
            this$0.mSimplePrime = "";
        }
        // Bitrate is always cleared, and duration comes from the item rather than the track info.
        this$0.bitrate = "";
        this$0.duration = val$item.description;
        this$0.updateForStreaming();
        this$0.isStreaming = true;
        this$0.setProgressLayout();
        this$0.showDialog(2);
    }
}
