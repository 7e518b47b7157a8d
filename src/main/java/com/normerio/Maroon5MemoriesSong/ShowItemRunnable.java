/*
 * Shows dialog 2 for an item with only its title and file, blanking the other fields. Unlike
 * MetadataCallbackForItem, it calls refreshControls before trackInfoReady becomes true.
 */
package com.normerio.Maroon5MemoriesSong;

final class ShowItemRunnable
   implements Runnable
{

   final Audioplayer_1582686034_43b4a6c728 player;
   final AudioItem item;

   ShowItemRunnable(Audioplayer_1582686034_43b4a6c728 player, AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run()
   {
      player.removeDialog(3);
      player.stopTrackInfoLookup();
      player.refreshControls();
      player.trackTitle = item.title;
      player.trackArtist = "";
      player.trackAlbum = "";
      player.trackYear = "";
      player.trackComment = "";
      player.trackFile = item.file;
      player.updateTrackInfo();
      player.trackInfoReady = true;
      player.showDialog(2);
   }
}
