/*
 * Listener for a metadata fetch for one item: a result opens the owner's track info dialog, and
 * only the two status-page error codes store the returned HTML in the owner.
 */
package com.welronor.com;

final class Audio93850$16 implements MetadataFetchTask.ResultListener
{
    final Audio93850 owner;
    final AudioItem item;
    
    Audio93850$16(final Audio93850 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.owner.showTrackInfoDialog(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        if (n == MetadataFetchTask.BAD_STATUS_PAGE || n == MetadataFetchTask.NO_STATUS_PAGE) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
