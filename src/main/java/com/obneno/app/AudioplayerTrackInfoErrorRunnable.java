/*
 * Ends a failed track info lookup on the UI thread: it closes progress dialog 3 and shows a long
 * toast instead of dialog 2.
 */
package com.obneno.app;

import android.widget.Toast;

   final class AudioplayerTrackInfoErrorRunnable
     implements Runnable
   {
     final AudioplayerActivity activity;

     AudioplayerTrackInfoErrorRunnable(AudioplayerActivity activity)
     {
       this.activity = activity;
     }

     @Override
     public final void run()
     {
       this.activity.removeDialog(3);
       Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
   }
