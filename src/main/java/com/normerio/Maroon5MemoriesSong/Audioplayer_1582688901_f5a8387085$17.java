package com.normerio.Maroon5MemoriesSong;

final class Audioplayer_1582688901_f5a8387085$17
	implements MetadataCallback {

	final Audioplayer_1582688901_f5a8387085 this$0;
	final AudioItem val$item;

    Audioplayer_1582688901_f5a8387085$17(Audioplayer_1582688901_f5a8387085 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

	/**
	 * Closes dialog 3 and opens dialog 2 with the track info. Missing metadata leaves title,
	 * artist and album empty rather than null.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this$0.removeDialog(3);
		this$0.updateDataSourceDisplay();
		this$0.trackInfoPath = val$item.file;
		if (metadata != null) {
			this$0.trackInfoTitle = metadata.title;
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
		} else {
			this$0.trackInfoTitle = "";
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
		}
		this$0.trackInfoExtra = "";
		this$0.trackInfoDetails = val$item.description;
		this$0.setScreenOrientation();
		// Set before updateScreen and showDialog so both see the info as available.
		this$0.trackInfoAvailable = true;
		this$0.updateScreen();
		this$0.showDialog(2);
	}
}
