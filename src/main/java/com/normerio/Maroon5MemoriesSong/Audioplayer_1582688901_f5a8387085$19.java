package com.normerio.Maroon5MemoriesSong;

import android.widget.Toast;

final class Audioplayer_1582688901_f5a8387085$19
	implements Runnable {

	final Audioplayer_1582688901_f5a8387085 this$0;

	Audioplayer_1582688901_f5a8387085$19(Audioplayer_1582688901_f5a8387085 activity) {
        this.this$0 = activity;
    }

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
