/*
 * Passes a lookup's results to the f5a8387085 player: its data to handleTrackData, its status to
 * failedTrackPath.
 */
package com.normerio.Maroon5MemoriesSong;

final class Audioplayer_1582688901_f5a8387085_TrackCallbackForItem
	implements TrackInfoLookup.TrackCallback {

	final Audioplayer_1582688901_f5a8387085 player;
	final AudioItem item;

    Audioplayer_1582688901_f5a8387085_TrackCallbackForItem(Audioplayer_1582688901_f5a8387085 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

	@Override
	public final void onTrackData(TrackData data) {
		player.handleTrackData(item, data);
	}

	@Override
	public final void onStatus(String path, int status) {
		// Only -3 and -1 store the path; once set, onLookupDone runs the toast instead of showing
		// the track.
		if (status == -3 ||
			status == -1)
			player.failedTrackPath = path;
	}
}
