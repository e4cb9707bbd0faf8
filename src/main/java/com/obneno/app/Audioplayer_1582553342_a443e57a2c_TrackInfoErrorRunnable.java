package com.obneno.app;

import android.widget.Toast;

final class Audioplayer_1582553342_a443e57a2c_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // The lookup dialog is closed, and no track info dialog follows.
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1582553342_a443e57a2c outer;

    Audioplayer_1582553342_a443e57a2c_TrackInfoErrorRunnable(Audioplayer_1582553342_a443e57a2c audioplayer_1582553342_a443e57a2c)
    {
        outer = audioplayer_1582553342_a443e57a2c;
    }
}
