/*
 * Fills the player's track fields from the result of a metadata lookup for one audio item, then
 * closes dialog 3 and shows dialog 2 with the new details.
 */
package com.normerio.Maroon5MemoriesSong;

final class MetadataCallbackForItem implements MetadataCallback
{
   final Audioplayer_1582686034_43b4a6c728 player;
   final AudioItem item;

   MetadataCallbackForItem(Audioplayer_1582686034_43b4a6c728 player, AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata)
   {
      player.removeDialog(3);
      player.stopTrackInfoLookup();
      player.trackTitle = item.title;
      // Null metadata blanks the artist, album and year instead of keeping the previous track's
      // values. The title and file always come from the item.
      if (metadata != null)
      {
         player.trackArtist = metadata.artist;
         player.trackAlbum = metadata.album;
         player.trackYear = metadata.year;
      } else
      {
         player.trackArtist = "";
         player.trackAlbum = "";
         player.trackYear = "";
      }
      player.trackComment = "";
      player.trackFile = item.file;
      player.updateTrackInfo();
      // The ready flag is set before refreshControls, so the refresh sees the track info as ready.
      player.trackInfoReady = true;
      player.refreshControls();
      player.showDialog(2);
   }
}
