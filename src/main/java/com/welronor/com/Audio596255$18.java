/*
 * Runnable that removes dialog 3 and calls the owner's access$4900 and access$5100. It then sets
 * the owner's track info to the item's title and description with the other fields empty, calls
 * access$4700, sets showingTrackInfo and shows dialog 2.
 */
package com.welronor.com;

final class Audio596255$18 implements Runnable {
	final Audio596255 owner;
	final AudioItem item;

	Audio596255$18(Audio596255 paramAudio596255, AudioItem paramAudioItem)	{
		this.owner = paramAudio596255;
		this.item = paramAudioItem;
	}

	@Override
	public void run()
	{
		this.owner.removeDialog(3);
		Audio596255.access$4900(this.owner);
		Audio596255.access$5100(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio596255.access$4700(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		
	}

}
