package com.obneno.app;

import android.widget.Toast;

   final class AudioplayerTrackInfoErrorRunnable
     implements Runnable
   {
     final AudioplayerActivity activity;

     AudioplayerTrackInfoErrorRunnable(AudioplayerActivity paramAudioplayerActivity)
     {
       this.activity = paramAudioplayerActivity;
     }

     @Override
     public final void run()
     {
       this.activity.removeDialog(3);
       // Duration 1 is Toast.LENGTH_LONG.
       Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
     }
   }
