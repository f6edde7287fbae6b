package com.welronor.com;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private Audio93754 _activity;
    private final AudioItem mItem;

    TrackInfoLoadedCallback(Audio93754 activity, AudioItem item) {
        _activity = activity;
        mItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and old fields cleared before the new values are filled in.
        _activity.removeDialog(3);
        _activity.clearTrackInfo();
        _activity.mTrackInfoTitle = mItem.title;
        // A null info still opens the dialog, with artist, album and year set blank rather than
        // kept from the previous track.
        if (info != null) {
            _activity.mTrackInfoArtist = info.artist;
            _activity.mTrackInfoAlbum = info.album;
            _activity.mTrackInfoYear = info.year;
        } else {
            _activity.mTrackInfoArtist = "";
            _activity.mTrackInfoAlbum = "";
            _activity.mTrackInfoYear = "";
        }
        _activity.mTrackInfoShoutcast = "";
        _activity.mTrackInfoDescription = mItem.description;
        // All fields are set before the layout update and showDialog, so dialog 2 shows the new
        // values.
        _activity.updateTrackInfoLayout();
        _activity.mShowingTrackInfo = true;
        _activity.prepareTrackInfoView();
        _activity.showDialog(2);
    }
}
