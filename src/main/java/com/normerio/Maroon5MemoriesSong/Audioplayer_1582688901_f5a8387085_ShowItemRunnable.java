/*
 * Shows dialog 2 for a track without a cached file: only its URL and description, with the tag
 * fields blank; onLookupDone runs it on the main thread in place of dialog 3.
 */
package com.normerio.Maroon5MemoriesSong;

final class Audioplayer_1582688901_f5a8387085_ShowItemRunnable
	implements Runnable {

	final Audioplayer_1582688901_f5a8387085 player;
	final AudioItem item;

    Audioplayer_1582688901_f5a8387085_ShowItemRunnable(Audioplayer_1582688901_f5a8387085 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

	@Override
	public final void run() {
		player.removeDialog(3);
		player.updateDataSourceDisplay();
		player.trackInfoPath = item.file;
		player.trackInfoTitle = "";
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoExtra = "";
		player.trackInfoDetails = item.description;
		// Fills trackInfoText before dialog 2 is built from it.
		player.updateScreen();
		player.setScreenOrientation();
		player.trackInfoAvailable = true;
		player.showDialog(2);
	}
}
