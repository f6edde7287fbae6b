package com.welronor.com;

/**
 * Opens the editor without fetched info. Artist, album, year and comment are blank; title and
 * location come from the item.
 */
final class Audioplayer_1597331642_f3b9f041de$18
    implements Runnable
{

    final Audioplayer_1597331642_f3b9f041de this$0;
    final AudioItem val$item;

    Audioplayer_1597331642_f3b9f041de$18(Audioplayer_1597331642_f3b9f041de audioplayer_1597331642_f3b9f041de, AudioItem audioitem)
    {
        this.this$0 = audioplayer_1597331642_f3b9f041de;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.cleanUpFetchTrackInfoTask();
        // Unlike the track info callback, this runs before the fields are assigned.
        this$0.setFromClipboardButtonStates();
        this$0.editTitle = val$item.title;
        this$0.editArtist = "";
        this$0.editAlbum = "";
        this$0.editYear = "";
        this$0.editComment = "";
        this$0.editLocation = val$item.uri;
        this$0.setDialogMetadata();
        this$0.editingTrackInfo = true;
        this$0.showDialog(2);
    }
}
