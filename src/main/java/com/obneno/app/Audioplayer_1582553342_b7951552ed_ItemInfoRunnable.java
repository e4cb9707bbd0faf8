/*
 * Fills the owner's track-info fields from the item alone, taking its title and file name and
 * blanking the rest. It first removes dialog 3 and ends the lookup, then marks the info as showing
 * and opens dialog 2.
 */
package com.obneno.app;

final class Audioplayer_1582553342_b7951552ed_ItemInfoRunnable
  implements Runnable
{
  final AudioItem item;
  final Audioplayer_1582553342_b7951552ed owner;
  
  Audioplayer_1582553342_b7951552ed_ItemInfoRunnable(Audioplayer_1582553342_b7951552ed activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.finishTrackInfoLookup();
    owner.refreshTrackInfo();
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoFileName = item.fileName;
    owner.applyTrackInfo();
    owner.trackInfoShowing = true;
    owner.showDialog(2);
  }
}
