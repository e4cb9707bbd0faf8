package com.obneno.app;

/**
 * Passes results for item on to the owner. Of the messages, only ERROR_NOT_START and ERROR_CACHE
 * are kept, as the owner's errorMessage.
 */
final class Audioplayer_1582553342_b7951552ed_TrackLoadListener implements ResultLoader.ResultListener
{
  final AudioItem item;
  final Audioplayer_1582553342_b7951552ed owner;
  
  Audioplayer_1582553342_b7951552ed_TrackLoadListener(Audioplayer_1582553342_b7951552ed activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    owner.handleLoadResult(item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    if ((code == ResultLoader.ERROR_NOT_START) || (code == ResultLoader.ERROR_CACHE)) {
      owner.errorMessage = message;
    }
  }
}
