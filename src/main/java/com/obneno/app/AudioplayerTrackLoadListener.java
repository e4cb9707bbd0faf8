/*
 * Passes ResultLoader's outcome for one track to the player screen: a result goes to
 * handleLoadResult, and an error only records its text.
 */
package com.obneno.app;

   final class AudioplayerTrackLoadListener
     implements ResultLoader.ResultListener
   {
     final AudioplayerActivity activity;
     final AudioItem item;

     AudioplayerTrackLoadListener(AudioplayerActivity activity, AudioItem item)
     {
       this.activity = activity;
       this.item = item;

     }

     @Override
     public final void onResult(LoadResult result)
     {
    	 // The item is the one tapped, fixed when this listener was made.
    	 this.activity.handleLoadResult(this.item, result);

     }

     @Override
     public final void onError(String errorText, int errorCode)
     {
       // Only ERROR_NOT_START and ERROR_CACHE update lastErrorText; any other code keeps the
       // previous text.
       if ((errorCode == ResultLoader.ERROR_NOT_START) || (errorCode == ResultLoader.ERROR_CACHE)) {
         this.activity.lastErrorText = errorText;
       }

     }
   }
