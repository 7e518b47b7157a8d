package com.normerio.Maroon5MemoriesSong;

final class Audioplayer_1582687347_64f6556a66$17 implements MetadataCallback {
  final Audioplayer_1582687347_64f6556a66 player;
  final AudioItem item;

  Audioplayer_1582687347_64f6556a66$17(Audioplayer_1582687347_64f6556a66 paramPlayer, AudioItem paramAudioItem)
  {
    this.player = paramPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    // Dialog 3 is removed first. Dialog 2 is shown last, after playback is stopped.
    this.player.removeDialog(3);
    Audioplayer_1582687347_64f6556a66.clearTrackInfo(this.player);
    this.player.infoTitle = this.item.title;
    // Null metadata blanks artist, album and year. Title and description always come from the
    // item.
    if (paramTrackMetadata != null)
    {
      this.player.infoArtist = paramTrackMetadata.artist;
      this.player.infoAlbum = paramTrackMetadata.album;
      this.player.infoYear = paramTrackMetadata.year;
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
