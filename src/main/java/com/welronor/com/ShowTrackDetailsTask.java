/*
 * Fills the owner's track-info fields from the item's title and description, blanking artist,
 * album, year and Shoutcast, then refreshes the views and replaces dialog 3 with dialog 2, marking
 * track info as showing.
 */
package com.welronor.com;

final class ShowTrackDetailsTask implements Runnable
{
	final AudioItem item;
	final Audio93861 owner;
	
    ShowTrackDetailsTask(Audio93861 audio93861, AudioItem audioitem)
    {
        owner = audio93861;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.hideTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
