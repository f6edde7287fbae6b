/*
 * Fills the activity's track-info fields for one item once track info arrives, then removes dialog
 * 3 and shows dialog 2.
 */
package com.welronor.com;

final class Audio93853$17
    implements TrackInfoCallback
{

    final Audio93853 activity;
    final AudioItem item;

    Audio93853$17(Audio93853 audio93853, AudioItem audioitem)
    {
        activity = audio93853;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio93853.access$4900(activity);
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so values from an earlier item do not remain.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and the description comes from the item rather
        // than from the track info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio93853.access$4700(activity);
        activity.showingTrackInfo = true;
        Audio93853.access$5100(activity);
        activity.showDialog(2);
    }
}
