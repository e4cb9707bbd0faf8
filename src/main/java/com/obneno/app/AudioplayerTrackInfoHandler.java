/*
 * Receives the tags read from a downloaded track on the UI thread and turns them into dialog 2. It
 * clears the lookup token, copies title, artist and album, fills comment and location, and builds
 * the text. Only then does it drop and reshow the dialog, so the recreated dialog reads the new
 * text with infoReady set.
 */
package com.obneno.app;

   final class AudioplayerTrackInfoHandler
     implements TrackInfoCallback
   {
     final AudioplayerActivity activity;
     final AudioItem item;

     AudioplayerTrackInfoHandler(AudioplayerActivity activity, AudioItem item)
     {
       this.activity = activity;
       this.item = item;

     }

     @Override
     public final void onTrackInfo(TrackInfo trackInfo)
     {
       // Closes dialog 3 before the info fields are rebuilt and dialog 2 is shown.
       this.activity.removeDialog(3);
       // With the token cleared, dialog 3 is no longer made, even when the activity restores its
       // dialogs.
       this.activity.finishTrackInfoLookup();
       this.activity.infoItemTitle = this.item.title;
       if (trackInfo != null)
       {
         this.activity.infoTitle = trackInfo.title;
         this.activity.infoArtist = trackInfo.artist;
         this.activity.infoAlbum = trackInfo.album;
       }
       else
       {
         // With no track info, empty strings are used so the dialog fields are never null.
         this.activity.infoTitle = "";
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
       }
       this.activity.infoComment = "";
       this.activity.infoLocation = this.item.location;
       this.activity.applyTrackInfo();
       // Set only after every info field, including infoLocation, is filled.
       this.activity.infoReady = true;
       this.activity.refreshTrackInfo();
       this.activity.showDialog(2);
     }
   }
