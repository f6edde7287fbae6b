/*
 * Resets the given activity's track-info fields to the item's title and description, rebuilds the
 * layout and shows dialog 2 after removing dialog 3.
 */
package com.welronor.com;

final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(Audio93754 activity, AudioItem item) {
        _activity = activity;
        mItem = item;
    }

    @Override
    public final void run() {
        _activity.removeDialog(3);
        _activity.clearTrackInfo();
        _activity.prepareTrackInfoView();
        _activity.mTrackInfoTitle = mItem.title;
        // The item supplies no artist, album, year or shoutcast value, so these are blanked.
        _activity.mTrackInfoArtist = "";
        _activity.mTrackInfoAlbum = "";
        _activity.mTrackInfoYear = "";
        _activity.mTrackInfoShoutcast = "";
        _activity.mTrackInfoDescription = mItem.description;
        _activity.updateTrackInfoLayout();
        _activity.mShowingTrackInfo = true;
        _activity.showDialog(2);
    }

    private final AudioItem mItem;

    private Audio93754 _activity;
}
