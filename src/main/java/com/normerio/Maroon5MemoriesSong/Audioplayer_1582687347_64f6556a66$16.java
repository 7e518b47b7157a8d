package com.normerio.Maroon5MemoriesSong;

final class Audioplayer_1582687347_64f6556a66$16 implements TrackInfoLookup.TrackCallback {
  final Audioplayer_1582687347_64f6556a66 player;
  final AudioItem item;

  Audioplayer_1582687347_64f6556a66$16(Audioplayer_1582687347_64f6556a66 paramPlayer, AudioItem paramAudioItem)
  {
    this.player = paramPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackData(TrackData paramTrackData)
  {
    Audioplayer_1582687347_64f6556a66.onTrackDataLoaded(this.player, this.item, paramTrackData);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only result codes -3 and -1 store paramString as the player's filePath. Any other code
    // leaves it unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.player.filePath = paramString;
  }
}
