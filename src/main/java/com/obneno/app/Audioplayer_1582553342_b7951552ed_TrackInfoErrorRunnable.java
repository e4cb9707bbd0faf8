/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, leaving the
 * owner's info fields as they were.
 */
package com.obneno.app;

import android.widget.Toast;

final class Audioplayer_1582553342_b7951552ed_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1582553342_b7951552ed owner;
  
  Audioplayer_1582553342_b7951552ed_TrackInfoErrorRunnable(Audioplayer_1582553342_b7951552ed activity)
  {
    owner = activity;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
