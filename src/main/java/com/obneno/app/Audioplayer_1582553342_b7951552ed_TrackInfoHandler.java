/*
 * On receiving track info, removes dialog 3 and ends the lookup. Title and file name come from the
 * item; artist, album and genre come from trackInfo, or are empty when it is null; the comment is
 * always cleared. It then marks the info as showing and opens dialog 2.
 */
package com.obneno.app;

final class Audioplayer_1582553342_b7951552ed_TrackInfoHandler implements TrackInfoCallback
{
  final AudioItem item;
  final Audioplayer_1582553342_b7951552ed owner;
  
  Audioplayer_1582553342_b7951552ed_TrackInfoHandler(Audioplayer_1582553342_b7951552ed activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.finishTrackInfoLookup();
    owner.infoTitle = item.title;
    if (trackInfo != null)
    {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoGenre = trackInfo.genre;
    }
    else
    {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    owner.infoComment = "";
    owner.infoFileName = item.fileName;
    owner.applyTrackInfo();
    owner.trackInfoShowing = true;
    owner.refreshTrackInfo();
    owner.showDialog(2);
  }
}
