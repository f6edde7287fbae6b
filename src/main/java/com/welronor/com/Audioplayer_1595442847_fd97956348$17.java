/*
 * Receives track information for one audio item and fills the owning activity's display fields
 * before switching it into streaming mode.
 */
package com.welronor.com;

final class Audioplayer_1595442847_fd97956348$17 implements TrackInfoCallback
{
    final Audioplayer_1595442847_fd97956348 owner;
    final AudioItem item;

    Audioplayer_1595442847_fd97956348$17(Audioplayer_1595442847_fd97956348 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the load animation stopped before the fields change, and dialog
        // 2 is shown last, once the fields are set.
        owner.removeDialog(3);
        owner.stopLoadAnimation();
        owner.mTitle = item.title;
        if (trackInfo != null) {
            owner.mArtist = trackInfo.artist;
            owner.mAlbum = trackInfo.album;
            owner.mSimplePrime = trackInfo.year;
        }
        else {
            owner.mArtist = "";
            owner.mAlbum = "";
            owner.mSimplePrime = "";
        }
        owner.bitrate = "";
        // The item's description is what is shown as the duration.
        owner.duration = item.description;
        owner.updateForStreaming();
        owner.isStreaming = true;
        owner.setProgressLayout();
        owner.showDialog(2);
    }
}
