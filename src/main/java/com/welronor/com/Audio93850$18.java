/*
 * Shows track info for one item without a lookup result. Like the result callback given null, it
 * closes dialog 3, clears the pending-lookup fields, takes the title and description from the
 * item, blanks the other fields and opens dialog 2.
 */
package com.welronor.com;

final class Audio93850$18 implements Runnable
{
    final Audio93850 owner;
    final AudioItem item;
    
    Audio93850$18(final Audio93850 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The lookup is over, so a recreation does not start it again.
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
