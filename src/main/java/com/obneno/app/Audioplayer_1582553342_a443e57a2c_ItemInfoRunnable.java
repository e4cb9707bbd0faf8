/*
 * Shows dialog 2 on the Audioplayer_1582553342_a443e57a2c screen from the item's own data. It
 * closes dialog 3, ends the lookup and drops dialog 2, then writes the screen's track fields,
 * rebuilds the text, sets trackInfoShown and shows dialog 2, which is made anew at that call.
 */
package com.obneno.app;

final class Audioplayer_1582553342_a443e57a2c_ItemInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // This path has no lookup results: only the title and description come from the item, and
        // the other fields are empty.
        outer.removeDialog(3);
        outer.finishTrackInfoLookup();
        // refreshTrackInfo runs here before the fields below are assigned.
        outer.refreshTrackInfo();
        outer.trackTitle = audioItem.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = audioItem.description;
        outer.applyTrackInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final Audioplayer_1582553342_a443e57a2c outer;
    final AudioItem audioItem;

    Audioplayer_1582553342_a443e57a2c_ItemInfoRunnable(Audioplayer_1582553342_a443e57a2c activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }
}
