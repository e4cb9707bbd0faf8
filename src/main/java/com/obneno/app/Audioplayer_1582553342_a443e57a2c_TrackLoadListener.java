package com.obneno.app;

final class Audioplayer_1582553342_a443e57a2c_TrackLoadListener implements ResultLoader.ResultListener
{

    @Override
    public final void onResult(LoadResult loadresult)
    {
        // The item captured at construction is passed along with each result.
        outer.handleLoadResult(audioItem, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // keep the message only for status codes -3 and -1
        if (i == -3 || i == -1)
        {
            outer.statusMessage = s;
        }
    }

    final Audioplayer_1582553342_a443e57a2c outer;
    final AudioItem audioItem;

    Audioplayer_1582553342_a443e57a2c_TrackLoadListener(Audioplayer_1582553342_a443e57a2c audioplayer_1582553342_a443e57a2c, AudioItem audioitem)
    {
        outer = audioplayer_1582553342_a443e57a2c;
        audioItem = audioitem;
    }
}
