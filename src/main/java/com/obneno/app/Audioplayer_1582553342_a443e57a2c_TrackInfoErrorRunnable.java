/*
 * Reports a failed track info lookup on the given activity: it dismisses dialog 3, the same id the
 * success handler removes, then shows a long toast.
 */
package com.obneno.app;

import android.widget.Toast;

final class Audioplayer_1582553342_a443e57a2c_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1582553342_a443e57a2c outer;

    Audioplayer_1582553342_a443e57a2c_TrackInfoErrorRunnable(Audioplayer_1582553342_a443e57a2c activity)
    {
        outer = activity;
    }
}
