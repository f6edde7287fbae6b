/*
 * Fills the activity's track-info fields for one item from a TrackInfo lookup, then removes dialog
 * 3 and shows dialog 2.
 */
package com.welronor.com;

final class Audio93844$17
	implements TrackInfoCallback
{

	Audio93844$17(Audio93844 nowPlayingActivity, AudioItem audioitem)
	{
		outer = nowPlayingActivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audio93844.access$4900(outer);
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings;
		// the title and description always come from the item.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio93844.access$4700(outer);
		outer.showingTrackInfo = true;
		Audio93844.access$5100(outer);
		outer.showDialog(2);
	}

	private final Audio93844 outer;
	private final AudioItem item;
}
