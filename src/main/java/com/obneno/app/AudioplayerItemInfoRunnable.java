/*
 * Shows dialog 2 for a track with no downloaded file, built from the item alone, after closing any
 * progress dialog and ending any running lookup.
 */
package com.obneno.app;

   final class AudioplayerItemInfoRunnable
     implements Runnable
   {
     final AudioplayerActivity activity;
     final AudioItem item;

     AudioplayerItemInfoRunnable(AudioplayerActivity activity, AudioItem item)
     {
       this.activity = activity;
       this.item = item;

     }

     @Override
     public final void run()
     {
       this.activity.removeDialog(3);
       this.activity.finishTrackInfoLookup();
       // Unlike the track-info callback, refreshTrackInfo runs here before the info fields are
       // filled and before infoReady is set.
       this.activity.refreshTrackInfo();
       this.activity.infoItemTitle = this.item.title;
       // Title, artist and album are always blank on this path; only the item title and location
       // are kept.
       this.activity.infoTitle = "";
       this.activity.infoArtist = "";
       this.activity.infoAlbum = "";
       this.activity.infoComment = "";
       this.activity.infoLocation = this.item.location;
       // The new text still shows: dialog 2 was dropped above and is made again only at
       // showDialog(2), after applyTrackInfo has set the text and infoReady is true.
       this.activity.applyTrackInfo();
       this.activity.infoReady = true;
       this.activity.showDialog(2);
     }
   }
