package com.welronor.com;

final class Audio93847$17 implements TrackInfoCallback {

    final Audio93847 this$0;
    final AudioItem val$ai;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
    	this$0.removeDialog(3);
    	this$0.resetTrackInfo();
    	this$0.trackInfoTitle = val$ai.title;
        // With no track info, artist, album and year become empty strings instead of keeping
        // values from an earlier item.
        if (trackInfo != null) {
        	this$0.trackInfoArtist = trackInfo.artist;
        	this$0.trackInfoAlbum = trackInfo.album;
        	this$0.trackInfoYear = trackInfo.year;
        }
        else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$ai.description;
    	this$0.scaleTrackInfoTextSizes();
    	this$0.showingTrackInfo = true;
    	// The listener is set before dialog 2 is shown.
    	this$0.setTrackInfoListener();
    	this$0.showDialog(2);
    }

    Audio93847$17(Audio93847 audio93847, AudioItem audioitem) {
        super();
        this$0 = audio93847;
        val$ai = audioitem;
    }
}
