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
        // Shows the same info dialog without lookup data: only the item's title and description
        // are filled.
        this.owner.removeDialog(3);
        Audio93850.access$4900(this.owner);
        Audio93850.access$5100(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio93850.access$4700(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
