/*
 * Runs on the main thread when the lookup reported a file it could not read: it closes the loading
 * dialog and shows a long toast instead of dialog 2.
 */
package com.normerio.Maroon5MemoriesSong;

import android.widget.Toast;

final class Audioplayer_1582687347_64f6556a66_ToastRunnable
  implements Runnable
{
  final Audioplayer_1582687347_64f6556a66 player;

  Audioplayer_1582687347_64f6556a66_ToastRunnable(Audioplayer_1582687347_64f6556a66 player)
  {
    this.player = player;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    // Dialog 3 is removed before the message appears.
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
