/*
 * Fills the owner's track-info fields when track info arrives for one item, then refreshes the
 * view and switches dialogs, removing dialog 3 and showing dialog 2.
 */
package com.welronor.com;

final class Audio91959$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // With null info, artist, album and year are blanked, but title and description still come
        // from the item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }

    final Audio91959 owner;
    final AudioItem item;

    Audio91959$17(Audio91959 audio91959, AudioItem audioitem)
    {
        owner = audio91959;
        item = audioitem;
    }
}
