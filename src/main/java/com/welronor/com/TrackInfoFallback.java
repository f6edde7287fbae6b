/*
 * Opens the track-info dialog from the item's own title and description alone. It blanks artist,
 * album, year and the shoutcast field after closing dialog 3 and the progress indicators.
 */
package com.welronor.com;

final class TrackInfoFallback implements Runnable {
    
    final Audio89447 activity;
    final AudioItem  item;
    
    TrackInfoFallback(final Audio89447 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        activity.hideProgress();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showAlbumArtOrWebImage();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
}
