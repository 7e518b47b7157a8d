/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * player as the context.
 */
package com.normerio.Maroon5MemoriesSong;

import android.widget.Toast;

final class ToastRunnable
   implements Runnable
{

   final Audioplayer_1582686034_43b4a6c728 player;

   ToastRunnable(Audioplayer_1582686034_43b4a6c728 player)
   {
      this.player = player;
   }

   @Override
   public final void run()
   {
      player.removeDialog(3);
      Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
