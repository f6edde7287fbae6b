package com.welronor.com;

/**
 * Fills the edit fields from the fetched track info, then opens dialog 2 for editing.
 */
final class Audioplayer_1597331642_f3b9f041de$17 implements TrackInfoCallback
{
    final Audioplayer_1597331642_f3b9f041de owner;
    final AudioItem item;

    Audioplayer_1597331642_f3b9f041de$17(Audioplayer_1597331642_f3b9f041de audioplayer_1597331642_f3b9f041de, AudioItem audioitem)
    {
        this.owner = audioplayer_1597331642_f3b9f041de;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(Audioplayer_1597331642_f3b9f041de.DIALOG_WAITING_FOR_TRACK_INFO);
        owner.cleanUpFetchTrackInfoTask();
        owner.editTitle = item.title;
        // With no info, artist, album and year are blanked so values from an earlier item do not
        // carry over.
        if (trackinfo != null)
        {
            owner.editArtist = trackinfo.artist;
            owner.editAlbum = trackinfo.album;
            owner.editYear = trackinfo.year;
        } else
        {
            owner.editArtist = "";
            owner.editYear = "";
            owner.editAlbum = "";
        }
        // The comment is always cleared. Title and location always come from the item, not from
        // the fetched info.
        owner.editComment = "";
        owner.editLocation = item.uri;
        owner.setDialogMetadata();
        // Set before showDialog(DIALOG_TRACK_INFO_LOADED), after every field has been assigned.
        owner.editingTrackInfo = true;
        owner.setFromClipboardButtonStates();
        owner.showDialog(Audioplayer_1597331642_f3b9f041de.DIALOG_TRACK_INFO_LOADED);
    }
}
