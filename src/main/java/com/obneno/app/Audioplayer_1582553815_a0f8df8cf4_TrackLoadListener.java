package com.obneno.app;

final class Audioplayer_1582553815_a0f8df8cf4_TrackLoadListener implements ResultLoader.ResultListener {
    final Audioplayer_1582553815_a0f8df8cf4 activity;
    final AudioItem audioItem;

    Audioplayer_1582553815_a0f8df8cf4_TrackLoadListener(Audioplayer_1582553815_a0f8df8cf4 audioplayer_1582553815_a0f8df8cf4, AudioItem audioItem) {
        this.activity = audioplayer_1582553815_a0f8df8cf4;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final LoadResult result) {
        // Forwards the result together with the item captured when this listener was created.
        this.activity.handleLoadResult(this.audioItem, result);
    }

    @Override
    public final void onError(String msg, int loadFinished) {
        // Only codes -3 and -1 store the message as the load error. Other codes are ignored.
        if (loadFinished == -3 || loadFinished == -1) {
            this.activity.loadErrorMessage = msg;
        }
    }
}
