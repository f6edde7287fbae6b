/*
 * Fills the activity's track-info fields from a TrackInfo result, closes dialog 3 and the progress
 * indicators, then opens dialog 2.
 */
package com.welronor.com;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    
    final Audio89447 activity;
    final AudioItem  item;
    
    TrackInfoDialogCallback(final Audio89447 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and the title
        // and description taken from the item.
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showAlbumArtOrWebImage();
        activity.showingTrackInfo = true;
        activity.hideProgress();
        activity.showDialog(2);
    }
    
}
