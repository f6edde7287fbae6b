/*
 * Shows the track-info dialog using only the item's title and description, leaving the other
 * fields blank. Unlike the callback version, prepareTrackInfo runs before the fields are filled.
 */
package com.welronor.com;

final class Audio91959$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio91959 owner;
    final AudioItem item;

    Audio91959$18(Audio91959 audio91959, AudioItem audioitem)
    {
        owner = audio91959;
        item = audioitem;
    }
}
