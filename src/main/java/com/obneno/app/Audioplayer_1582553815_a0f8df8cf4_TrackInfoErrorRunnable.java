/*
 * Removes dialog 3 on the activity and shows a long toast saying that track info could not be
 * fetched; no item data is needed.
 */
package com.obneno.app;

import android.widget.Toast;

final class Audioplayer_1582553815_a0f8df8cf4_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1582553815_a0f8df8cf4 activity;

    Audioplayer_1582553815_a0f8df8cf4_TrackInfoErrorRunnable(Audioplayer_1582553815_a0f8df8cf4 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
