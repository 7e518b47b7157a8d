package com.normerio.Maroon5MemoriesSong;

final class TrackCallbackForItem implements TrackInfoLookup.TrackCallback
{
   final Audioplayer_1582686034_43b4a6c728 player;
   final AudioItem item;

   TrackCallbackForItem(Audioplayer_1582686034_43b4a6c728 player, AudioItem audioitem)
   {
      this.player = player;
      item = audioitem;
   }

   @Override
   public final void onTrackData(TrackData trackdata)
   {
      player.onTrackDataReceived(item, trackdata);
   }

   @Override
   public final void onStatus(String s, int i)
   {
      // Only statuses -3 and -1 store s as the player's error text. Every other status is ignored.
      if (i == -3 || i == -1)
         player.trackInfoError = s;
   }
}
