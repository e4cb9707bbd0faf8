/*
 * Passes each load result, together with the audio item fixed at construction, to the activity's
 * handleLoadResult. On errors it only records the message, and only for two error codes.
 */
package com.obneno.app;

final class Audioplayer_1582553815_a0f8df8cf4_TrackLoadListener implements ResultLoader.ResultListener {
    final Audioplayer_1582553815_a0f8df8cf4 activity;
    final AudioItem audioItem;

    Audioplayer_1582553815_a0f8df8cf4_TrackLoadListener(Audioplayer_1582553815_a0f8df8cf4 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final LoadResult result) {
        this.activity.handleLoadResult(this.audioItem, result);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only ERROR_NOT_START and ERROR_CACHE store the message as the load error. Other codes are ignored.
        if (code == ResultLoader.ERROR_NOT_START || code == ResultLoader.ERROR_CACHE) {
            // Each matching error replaces any earlier message; nothing in this listener clears
            // it.
            this.activity.loadErrorMessage = msg;
        }
    }
}
