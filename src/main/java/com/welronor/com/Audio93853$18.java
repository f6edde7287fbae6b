/*
 * Shows dialog 2 with track info built only from the item: title and description are copied, while
 * artist, album, year and shoutcast are cleared.
 */
package com.welronor.com;

final class Audio93853$18
    implements Runnable
{

    final Audio93853 activity;
    final AudioItem item;

    Audio93853$18(Audio93853 audio93853, AudioItem audioitem)
    {
        activity = audio93853;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, the same order used when track info
        // arrives.
        activity.removeDialog(3);
        Audio93853.access$4900(activity);
        Audio93853.access$5100(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio93853.access$4700(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
