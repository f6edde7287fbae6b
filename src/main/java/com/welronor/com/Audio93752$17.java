/*
 * Fills the track-info fields of an Audio93752 activity when a TrackInfoCallback reply arrives,
 * then swaps dialog 3 for dialog 2. Title and description come from the AudioItem, while artist,
 * album and year come from the TrackInfo. The shoutcast field is always cleared, and
 * showingTrackInfo is set before access$5100 runs and dialog 2 is shown.
 */
package com.welronor.com;

final class Audio93752$17 implements TrackInfoCallback
{
    Audio93752$17(Audio93752 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo info)
    {
        activity.removeDialog(3);
        Audio93752.access$4900(activity);
        activity.trackInfoTitle        = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year as empty strings.
        if (info != null)
        {
            activity.trackInfoArtist       = info.artist;
            activity.trackInfoAlbum        = info.album;
            activity.trackInfoYear         = info.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast    = "";
        activity.trackInfoDescription  = item.description;
        Audio93752.access$4700(activity);
        activity.showingTrackInfo = true;
        Audio93752.access$5100(activity);
        activity.showDialog(2);
    }

    private final Audio93752 activity;
    private final AudioItem item;
}
