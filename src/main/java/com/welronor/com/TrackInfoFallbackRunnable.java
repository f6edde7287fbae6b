/*
 * Shows the track info dialog using only the audio item's own title and description, with artist,
 * album, year and shoutcast set to empty strings; dialog 3 is removed and dialog 2 shown.
 */
package com.welronor.com;

final class TrackInfoFallbackRunnable implements Runnable {
	TrackInfoFallbackRunnable(final Audio598510 aActivityParam, final AudioItem anAudioItemParam) {
		mActivity = aActivityParam;
		mAudioItem = anAudioItemParam;
	}
	final Audio598510 mActivity;
	final AudioItem mAudioItem;
	@Override
	public final void run()
	{
		mActivity.removeDialog(3);
		mActivity.primeTrackInfoDialog();
		// Here displayTrackInfoBegin runs before the fields are filled, while
		// TrackInfoLoadedCallback calls it after displayTrackInfoDialog.
		mActivity.displayTrackInfoBegin();
		mActivity.trackInfoTitle = mAudioItem.title;
		mActivity.trackInfoArtist = "";
		mActivity.trackInfoAlbum = "";
		mActivity.trackInfoYear = "";
		mActivity.trackInfoShoutcast = "";
		mActivity.trackInfoDescription = mAudioItem.description;
		mActivity.displayTrackInfoDialog();
		mActivity.showingTrackInfo = true;
		mActivity.showDialog(2);
	}  //run
} //  runnable class
