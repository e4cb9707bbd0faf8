package com.obneno.app;

final class Audioplayer_1582553342_b7951552ed$18
  implements Runnable
{
  final AudioItem item;
  final Audioplayer_1582553342_b7951552ed owner;
  
  Audioplayer_1582553342_b7951552ed$18(Audioplayer_1582553342_b7951552ed activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audioplayer_1582553342_b7951552ed.access$5300(owner);
    Audioplayer_1582553342_b7951552ed.access$5500(owner);
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoFileName = item.fileName;
    Audioplayer_1582553342_b7951552ed.access$5100(owner);
    owner.trackInfoShowing = true;
    owner.showDialog(2);
  }
}
