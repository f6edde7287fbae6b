/*
 * When track info arrives, fills the owner's track-info fields for one item, then dismisses dialog
 * 3 and shows dialog 2. The title and description always come from the item. Artist, album and
 * year come from the info and become empty strings when it is null. The comment is always cleared.
 */
package com.welronor.com;

final class Audioplayer_1595585654_98cac4ab82$17 implements TrackInfoCallback {
	final Audioplayer_1595585654_98cac4ab82 owner;
    final AudioItem playableItem;
    
    Audioplayer_1595585654_98cac4ab82$17(Audioplayer_1595585654_98cac4ab82 owner, AudioItem playableItem) {
    	this.owner = owner;
        this.playableItem = playableItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	owner.removeDialog(3);
    	
    	owner.resetTrackInfo();
        owner.infoTitle = playableItem.title;
        if(trackinfo != null) {
        	owner.infoArtist = trackinfo.artist;
        	owner.infoAlbum = trackinfo.album;
        	owner.infoYear = trackinfo.year;
        }
        else {
        	owner.infoArtist = "";
        	owner.infoAlbum = "";
        	owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoDescription = playableItem.description;
        owner.updateTrackInfoViews();
        // Set before prepareTrackInfoDialog runs, which is the reverse of the order in the fallback path.
        owner.trackInfoShown = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
