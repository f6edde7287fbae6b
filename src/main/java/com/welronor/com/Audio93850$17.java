/*
 * Handles a track info lookup result for one item: it closes dialog 3, clears the pending-lookup
 * fields, fills the owner's track info fields and opens dialog 2. The title and description always
 * come from the item.
 */
package com.welronor.com;

final class Audio93850$17 implements TrackInfoCallback
{
    final Audio93850 owner;
    final AudioItem item;
    
    Audio93850$17(final Audio93850 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // The lookup is over, so a recreation does not start it again.
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year blank rather than keeping values from an
        // earlier lookup.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
