package com.welronor.com;

final class Audioplayer_1595442847_fd97956348$18 implements Runnable
{
    final Audioplayer_1595442847_fd97956348 this$0;
    final AudioItem val$item;

    Audioplayer_1595442847_fd97956348$18(Audioplayer_1595442847_fd97956348 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        // This is the fallback when no track info is available: every metadata field is cleared
        // and streaming starts with the item's title and duration.
        this$0.removeDialog(3);
        this$0.stopLoadAnimation();
        this$0.setProgressLayout();
        this$0.mTitle = val$item.title;
        this$0.mArtist = "";
        this$0.mAlbum = "";
        this$0.mSimplePrime = "";
        this$0.bitrate = "";
        this$0.duration = val$item.description;
        this$0.updateForStreaming();
        this$0.isStreaming = true;
        this$0.showDialog(2);
    }
}
