package com.normerio.Maroon5MemoriesSong;

final class Audioplayer_1582687347_64f6556a66_TrackCallbackForItem implements TrackInfoLookup.TrackCallback {
  final Audioplayer_1582687347_64f6556a66 player;
  final AudioItem item;

  Audioplayer_1582687347_64f6556a66_TrackCallbackForItem(Audioplayer_1582687347_64f6556a66 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackData(TrackData data)
  {
    Audioplayer_1582687347_64f6556a66.onTrackDataLoaded(this.player, this.item, data);
  }

  @Override
  public final void onStatus(String path, int status)
  {
    // Only result codes -3 and -1 store path as the player's filePath. Any other code
    // leaves it unchanged.
    if ((status == -3) || (status == -1))
      this.player.filePath = path;
  }
}
