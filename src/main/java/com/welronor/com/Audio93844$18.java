/*
 * Shows the track-info dialog for one item with only its title and description, leaving the other
 * track-info fields empty.
 */
package com.welronor.com;

final class Audio93844$18
	implements Runnable
{

	Audio93844$18(Audio93844 nowPlayingActivity, AudioItem audioitem)
	{
		outer = nowPlayingActivity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio93844.access$4900(outer);
		// Unlike the TrackInfo callback, access$5100 runs here before the fields are filled.
		Audio93844.access$5100(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio93844.access$4700(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio93844 outer;
	private final AudioItem item;
}
