package com.normerio.Maroon5MemoriesSong;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches the screen named by -Dscreen as Android launches a launcher activity, with
 * the host's part done by Host, prints the rows that it shows and writes target/&lt;screen&gt;.png.
 * Its name keeps it out of the test run; start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
	@Test
	public void start() throws Exception
	{
		String screen = System.getProperty("screen", "Audioplayer_1582686034_43b4a6c728");
		Host host = new Host();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(host.app, "com.normerio.Maroon5MemoriesSong." + screen);
		final Audioplayer activity = (Audioplayer)Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Audioplayer.class), launch).setup().get();
		host.runUntil(() -> activity.list.getChildCount() > 0);

		System.out.println(screen + " shows:");
		for(int i = 0; i < activity.list.getChildCount(); i++)
			System.out.println("  " + ((TextView)activity.list.getChildAt(i)).getText());

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", screen + ".png");
		try(OutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
