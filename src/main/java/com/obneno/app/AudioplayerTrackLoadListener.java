package com.obneno.app;

   final class AudioplayerTrackLoadListener
     implements ResultLoader.ResultListener
   {
     final AudioplayerActivity activity;
     final AudioItem item;

     AudioplayerTrackLoadListener(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem)
     {
       this.activity = paramAudioplayerActivity;
       this.item = paramAudioItem;

     }

     @Override
     public final void onResult(LoadResult result)
     {
    	 this.activity.handleLoadResult(this.item, result);

     }

     @Override
     public final void onError(String errorText, int errorCode)
     {
       // Only codes -3 and -1 update lastErrorText; any other code keeps the previous text.
       if ((errorCode == -3) || (errorCode == -1)) {
         this.activity.lastErrorText = errorText;
       }

     }
   }
