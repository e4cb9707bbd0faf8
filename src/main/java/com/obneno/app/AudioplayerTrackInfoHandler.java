package com.obneno.app;

   final class AudioplayerTrackInfoHandler
     implements TrackInfoCallback
   {
     final AudioplayerActivity activity;
     final AudioItem item;

     AudioplayerTrackInfoHandler(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem)
     {
       this.activity = paramAudioplayerActivity;
       this.item = paramAudioItem;

     }

     @Override
     public final void onTrackInfo(TrackInfo paramTrackInfo)
     {
       // Closes dialog 3 before the info fields are rebuilt and dialog 2 is shown.
       this.activity.removeDialog(3);
       this.activity.finishTrackInfoLookup();
       this.activity.infoItemTitle = this.item.title;
       if (paramTrackInfo != null)
       {
         this.activity.infoTitle = paramTrackInfo.title;
         this.activity.infoArtist = paramTrackInfo.artist;
         this.activity.infoAlbum = paramTrackInfo.album;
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
