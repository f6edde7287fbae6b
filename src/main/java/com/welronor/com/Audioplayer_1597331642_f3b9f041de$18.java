/*
 * The runnable is bound to one player and one item. It first closes the waiting dialog and drops
 * the track-info fetch task, then fills the edit fields before opening the loaded-info dialog.
 */
package com.welronor.com;

/**
 * Opens the editor without fetched info. Artist, album, year and comment are blank; title and
 * location come from the item.
 */
final class Audioplayer_1597331642_f3b9f041de$18
    implements Runnable
{

    final Audioplayer_1597331642_f3b9f041de owner;
    final AudioItem item;

    Audioplayer_1597331642_f3b9f041de$18(Audioplayer_1597331642_f3b9f041de audioplayer_1597331642_f3b9f041de, AudioItem audioitem)
    {
        this.owner = audioplayer_1597331642_f3b9f041de;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1597331642_f3b9f041de.DIALOG_WAITING_FOR_TRACK_INFO);
        owner.cleanUpFetchTrackInfoTask();
        owner.setFromClipboardButtonStates();
        owner.editTitle = item.title;
        owner.editArtist = "";
        owner.editAlbum = "";
        owner.editYear = "";
        owner.editComment = "";
        owner.editLocation = item.uri;
        owner.setDialogMetadata();
        // This flag is set only after every edit field has been filled and before showDialog runs,
        // so the dialog sees a complete set of values.
        owner.editingTrackInfo = true;
        owner.showDialog(Audioplayer_1597331642_f3b9f041de.DIALOG_TRACK_INFO_LOADED);
    }
}
