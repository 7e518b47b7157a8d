package com.normerio.Maroon5MemoriesSong;

/**
 * Forwards track data for one fixed item to the activity.
 */
final class Audioplayer_1582688901_f5a8387085$16
	implements TrackInfoLookup.TrackCallback {

	final Audioplayer_1582688901_f5a8387085 this$0;
	final AudioItem val$item;

    Audioplayer_1582688901_f5a8387085$16(Audioplayer_1582688901_f5a8387085 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

	@Override
	public final void onTrackData(TrackData trackData) {
		this$0.handleTrackData(val$item, trackData);
	}

	@Override
	public final void onStatus(String filepath, int error) {
		// Only error codes -3 and -1 record the path as failed; other codes are ignored.
		if (error == -3 ||
			error == -1)
			this$0.failedTrackPath = filepath;
	}
}
