package com.normerio.Maroon5MemoriesSong;

final class Audioplayer_1582688901_f5a8387085$18
	implements Runnable {

	final Audioplayer_1582688901_f5a8387085 this$0;
	final AudioItem val$item;

    Audioplayer_1582688901_f5a8387085$18(Audioplayer_1582688901_f5a8387085 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

	/**
	 * Fallback when there is no metadata: fills the same fields with empty title, artist and
	 * album. Here updateScreen runs before trackInfoAvailable is set.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.updateDataSourceDisplay();
		this$0.trackInfoPath = val$item.file;
		this$0.trackInfoTitle = "";
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoExtra = "";
		this$0.trackInfoDetails = val$item.description;
		this$0.updateScreen();
		this$0.setScreenOrientation();
		this$0.trackInfoAvailable = true;
		this$0.showDialog(2);
	}
}
