/*
 * Forwards loader results for one audio item to the activity's load handler; errors only update
 * the activity's status message.
 */
package com.obneno.app;

final class Audioplayer_1582553342_a443e57a2c_TrackLoadListener implements ResultLoader.ResultListener
{

    @Override
    public final void onResult(LoadResult result)
    {
        outer.handleLoadResult(audioItem, result);
    }

    @Override
    public final void onError(String errorText, int errorCode)
    {
        // keep the message only for ERROR_NOT_START and ERROR_CACHE
        if (errorCode == ResultLoader.ERROR_NOT_START || errorCode == ResultLoader.ERROR_CACHE)
        {
            outer.statusMessage = errorText;
        }
    }

    final Audioplayer_1582553342_a443e57a2c outer;
    final AudioItem audioItem;

    Audioplayer_1582553342_a443e57a2c_TrackLoadListener(Audioplayer_1582553342_a443e57a2c activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }
}
