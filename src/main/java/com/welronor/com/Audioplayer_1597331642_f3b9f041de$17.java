package com.welronor.com;

/**
 * Fills the edit fields from the fetched track info, then opens dialog 2 for editing.
 */
final class Audioplayer_1597331642_f3b9f041de$17 implements TrackInfoCallback
{
    final Audioplayer_1597331642_f3b9f041de this$0;
    final AudioItem val$item;

    Audioplayer_1597331642_f3b9f041de$17(Audioplayer_1597331642_f3b9f041de audioplayer_1597331642_f3b9f041de, AudioItem audioitem)
    {
        this.this$0 = audioplayer_1597331642_f3b9f041de;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.cleanUpFetchTrackInfoTask();
        this$0.editTitle = val$item.title;
        // With no info, artist, album and year are blanked so values from an earlier item do not
        // carry over.
        if (trackinfo != null)
        {
            this$0.editArtist = trackinfo.artist;
            this$0.editAlbum = trackinfo.album;
            this$0.editYear = trackinfo.year;
        } else
        {
            this$0.editArtist = "";
            this$0.editYear = "";
            this$0.editAlbum = "";
        }
        // The comment is always cleared. Title and location always come from the item, not from
        // the fetched info.
        this$0.editComment = "";
        this$0.editLocation = val$item.uri;
        this$0.setDialogMetadata();
        // Set before showDialog(2), after every field has been assigned.
        this$0.editingTrackInfo = true;
        this$0.setFromClipboardButtonStates();
        this$0.showDialog(2);
    }
}
