/*
 * Shows the same track-info dialog 2 as the TrackInfoCallback path, but with artist, album, year
 * and shoutcast blank, taking only title and description from the AudioItem. Unlike that path,
 * access$5100 runs before the fields are set and before showingTrackInfo becomes true.
 */
package com.welronor.com;

final class Audio93752$18 implements Runnable
{
    Audio93752$18(Audio93752 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio93752.access$4900(activity);
        Audio93752.access$5100(activity);
        activity.trackInfoTitle        = item.title;
        activity.trackInfoArtist       = "";
        activity.trackInfoAlbum        = "";
        activity.trackInfoYear         = "";
        activity.trackInfoShoutcast    = "";
        activity.trackInfoDescription  = item.description;
        Audio93752.access$4700(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Audio93752 activity;
    private final AudioItem item;
}
