/*
 * Fills the f5a8387085 player's track fields from a cached file's tag, then replaces loading
 * dialog 3 with dialog 2; onLookupDone runs it on the main thread.
 */
package com.normerio.Maroon5MemoriesSong;

final class Audioplayer_1582688901_f5a8387085_MetadataCallbackForItem
	implements MetadataCallback {

	final Audioplayer_1582688901_f5a8387085 player;
	final AudioItem item;

    Audioplayer_1582688901_f5a8387085_MetadataCallbackForItem(Audioplayer_1582688901_f5a8387085 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		player.removeDialog(3);
		player.updateDataSourceDisplay();
		player.trackInfoPath = item.file;
		if (metadata != null) {
			player.trackInfoTitle = metadata.title;
			player.trackInfoArtist = metadata.artist;
			player.trackInfoAlbum = metadata.album;
		} else {
			player.trackInfoTitle = "";
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
		}
		player.trackInfoExtra = "";
		player.trackInfoDetails = item.description;
		player.setScreenOrientation();
		player.trackInfoAvailable = true;
		// Must precede showDialog(2): dialog 2 is built from trackInfoText, and lookUpTrackInfo
		// removed the old one so it is rebuilt.
		player.updateScreen();
		player.showDialog(2);
	}
}
