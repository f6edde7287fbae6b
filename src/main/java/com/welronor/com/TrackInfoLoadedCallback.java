/*
 * Fills the activity's track info fields when a TrackInfo lookup returns. Title and description
 * come from the audio item, and artist, album and year come from the TrackInfo. A null result sets
 * those three to empty strings. Shoutcast is always cleared, showingTrackInfo is set, and dialog 3
 * is removed before dialog 2 is shown.
 */
package com.welronor.com;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	TrackInfoLoadedCallback(final Audio598510 aActivityParam, final AudioItem anAudioItemParam) {
		mActivity = aActivityParam;
		mAudioItem = anAudioItemParam;
	}
	final Audio598510 mActivity;
	final AudioItem mAudioItem;
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		mActivity.removeDialog(3);
		mActivity.primeTrackInfoDialog();
		mActivity.trackInfoTitle = mAudioItem.title;
		if (trackInfo != null) {
			mActivity.trackInfoArtist = trackInfo.artist;
			mActivity.trackInfoAlbum = trackInfo.album;
			mActivity.trackInfoYear = trackInfo.year;
		}
		else {
			mActivity.trackInfoArtist = "";
			mActivity.trackInfoAlbum = "";
			mActivity.trackInfoYear = "";
		}
		mActivity.trackInfoShoutcast = "";
		mActivity.trackInfoDescription = mAudioItem.description;
		mActivity.displayTrackInfoDialog();
		mActivity.showingTrackInfo = true;
		mActivity.displayTrackInfoBegin();
		mActivity.showDialog(2);
	}
}
