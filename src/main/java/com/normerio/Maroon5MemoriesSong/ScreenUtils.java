package com.normerio.Maroon5MemoriesSong;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen that the layout managers size themselves by.
 */
public class ScreenUtils
{
	public static boolean isLargeScreen(Context context)
	{
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
