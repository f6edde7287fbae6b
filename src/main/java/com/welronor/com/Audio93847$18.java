/*
 * Shows track info for one item from its title and description only: removes dialog 3, resets the
 * owner's fields, leaves artist, album, year and trackInfoShoutcast empty, and shows dialog 2.
 */
package com.welronor.com;

final class Audio93847$18 implements Runnable {

    final Audio93847 owner;
    final AudioItem item;

    @Override
    public final void run() {
    	owner.removeDialog(3);
    	owner.resetTrackInfo();
    	owner.setTrackInfoListener();
        owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.scaleTrackInfoTextSizes();
    	owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio93847$18(Audio93847 audio93847, AudioItem audioitem) {
        super();
        owner = audio93847;
        item = audioitem;
    }
}
