/*
 * When track info arrives for one item, removes dialog 3, resets and fills the owner's track info
 * fields, then shows dialog 2.
 */
package com.welronor.com;

final class Audio93847$17 implements TrackInfoCallback {

    final Audio93847 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	owner.removeDialog(3);
    	owner.resetTrackInfo();
    	owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year are empty strings; the title and description
        // come from the item in both cases.
        if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        }
        else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.scaleTrackInfoTextSizes();
    	owner.showingTrackInfo = true;
    	owner.setTrackInfoListener();
    	owner.showDialog(2);
    }

    Audio93847$17(Audio93847 audio93847, AudioItem audioitem) {
        super();
        owner = audio93847;
        item = audioitem;
    }
}
