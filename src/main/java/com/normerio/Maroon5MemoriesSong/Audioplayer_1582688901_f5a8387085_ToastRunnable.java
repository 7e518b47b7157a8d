/*
 * When run, removes the player's dialog 3 and then shows a long toast saying the track info could
 * not be got, using the player as the toast's Context.
 */
package com.normerio.Maroon5MemoriesSong;

import android.widget.Toast;

final class Audioplayer_1582688901_f5a8387085_ToastRunnable
	implements Runnable {

	final Audioplayer_1582688901_f5a8387085 player;

	Audioplayer_1582688901_f5a8387085_ToastRunnable(Audioplayer_1582688901_f5a8387085 player) {
        this.player = player;
    }

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
