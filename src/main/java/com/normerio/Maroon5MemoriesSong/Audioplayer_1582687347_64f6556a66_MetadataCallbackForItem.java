/*
 * Updates the player's track info fields when metadata for an item arrives: the title and
 * description come from the item, and artist, album and year come from the metadata, or are empty
 * strings when it is null. It then refreshes the views, marks the metadata as loaded, stops
 * playback and replaces dialog 3 with dialog 2.
 */
package com.normerio.Maroon5MemoriesSong;

final class Audioplayer_1582687347_64f6556a66_MetadataCallbackForItem implements MetadataCallback {
  final Audioplayer_1582687347_64f6556a66 player;
  final AudioItem item;

  Audioplayer_1582687347_64f6556a66_MetadataCallbackForItem(Audioplayer_1582687347_64f6556a66 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.player.removeDialog(3);
    // The old track info is cleared first, so no field from the previous track stays behind.
    Audioplayer_1582687347_64f6556a66.clearTrackInfo(this.player);
    this.player.infoTitle = this.item.title;
    if (metadata != null)
    {
      this.player.infoArtist = metadata.artist;
      this.player.infoAlbum = metadata.album;
      this.player.infoYear = metadata.year;
    }
    else
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoYear = "";
    }
    this.player.infoComment = "";
    this.player.infoDescription = this.item.description;
    Audioplayer_1582687347_64f6556a66.refreshTrackViews(this.player);
    this.player.metadataLoaded = true;
    Audioplayer_1582687347_64f6556a66.stopPlayback(this.player);
    this.player.showDialog(2);
  }
}
