/*
 * Runs on the main thread when a lookup finds no cached file for the track: it closes dialog 3,
 * fills the player's info fields from the item alone and opens dialog 2.
 */
package com.normerio.Maroon5MemoriesSong;

final class Audioplayer_1582687347_64f6556a66_ShowItemRunnable
  implements Runnable
{
  final Audioplayer_1582687347_64f6556a66 player;
  final AudioItem item;

  Audioplayer_1582687347_64f6556a66_ShowItemRunnable(Audioplayer_1582687347_64f6556a66 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Ends in the same state as Audioplayer_1582687347_64f6556a66_MetadataCallbackForItem with null
    // metadata, but stops playback before the fields are filled.
    this.player.removeDialog(3);
    Audioplayer_1582687347_64f6556a66.clearTrackInfo(this.player);
    Audioplayer_1582687347_64f6556a66.stopPlayback(this.player);
    this.player.infoTitle = this.item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoYear = "";
    this.player.infoComment = "";
    this.player.infoDescription = this.item.description;
    // trackInfoText is built from the fields just set, so this call must follow them; dialog 2 is
    // created fresh from that text because lookUpTrackInfo removed the old one.
    Audioplayer_1582687347_64f6556a66.refreshTrackViews(this.player);
    this.player.metadataLoaded = true;
    this.player.showDialog(2);
  }
}
