/*
 * Runs the same streaming setup as the track info callback for one item when no track info is
 * used, leaving artist, album and year blank.
 */
package com.welronor.com;

final class Audioplayer_1595442847_fd97956348$18 implements Runnable
{
    final Audioplayer_1595442847_fd97956348 owner;
    final AudioItem item;

    Audioplayer_1595442847_fd97956348$18(Audioplayer_1595442847_fd97956348 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopLoadAnimation();
        // Unlike the track info callback, the progress layout is set before the fields are filled.
        owner.setProgressLayout();
        owner.mTitle = item.title;
        owner.mArtist = "";
        owner.mAlbum = "";
        owner.mSimplePrime = "";
        owner.bitrate = "";
        owner.duration = item.description;
        owner.updateForStreaming();
        owner.isStreaming = true;
        owner.showDialog(2);
    }
}
