/*
 * Shows the track-info dialog for an item with only its title and description, leaving artist,
 * album, year and comment empty. It dismisses dialog 3 and shows dialog 2. It calls
 * prepareTrackInfoDialog before the fields are filled and before trackInfoShown is set.
 */
package com.welronor.com;

final class Audioplayer_1595585654_98cac4ab82$18 implements Runnable {
	final Audioplayer_1595585654_98cac4ab82 owner;
    final AudioItem playableItem;
    
    Audioplayer_1595585654_98cac4ab82$18(Audioplayer_1595585654_98cac4ab82 owner, AudioItem playableItem) {
    	this.owner = owner;
        this.playableItem = playableItem;
    }
    
    @Override
    public final void run() {
    	owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.infoTitle = playableItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = playableItem.description;
        owner.updateTrackInfoViews();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
