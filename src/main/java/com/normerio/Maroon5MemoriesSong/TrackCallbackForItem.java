package com.normerio.Maroon5MemoriesSong;

final class TrackCallbackForItem implements TrackInfoLookup.TrackCallback
{
   final Audioplayer_1582686034_43b4a6c728 player;
   final AudioItem item;

   TrackCallbackForItem(Audioplayer_1582686034_43b4a6c728 player, AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackData(TrackData data)
   {
      player.onTrackDataReceived(item, data);
   }

   @Override
   public final void onStatus(String path, int status)
   {
      // Only statuses -3 and -1 store the path as the player's trackInfoError. Every other status is
      // ignored.
      if (status == -3 || status == -1)
         player.trackInfoError = path;
   }
}
