/*
 * Receives the result of a track info lookup for one audio item, fills the activity's track fields
 * from it, then replaces dialog 3 with dialog 2.
 */
package com.obneno.app;

final class Audioplayer_1582553342_a443e57a2c_TrackInfoHandler
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.finishTrackInfoLookup();
        outer.trackTitle = audioItem.title;
        // A null result still completes the flow: artist, album and genre become empty strings,
        // while title and description always come from the audio item.
        if (trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = audioItem.description;
        outer.applyTrackInfo();
        outer.trackInfoShown = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }

    final Audioplayer_1582553342_a443e57a2c outer;
    final AudioItem audioItem;

    Audioplayer_1582553342_a443e57a2c_TrackInfoHandler(Audioplayer_1582553342_a443e57a2c activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }
}
