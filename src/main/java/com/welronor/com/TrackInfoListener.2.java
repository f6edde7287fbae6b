package com.welronor.com;

final class TrackInfoListener implements TrackInfoCallback
{
	final AudioItem item;
	final Audio93861 owner;
	
    TrackInfoListener(Audio93861 audio93861, AudioItem audioitem)
    {
        owner = audio93861;
        item = audioitem;
    }

    @Override
    public final void a(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
        // year, so values from an earlier track do not linger.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.c;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.c;
            owner.trackInfoAlbum = trackinfo.d;
            owner.trackInfoYear = trackinfo.e;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.d;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;

        owner.hideTrackInfo();

        owner.showDialog(2);
    }
}
