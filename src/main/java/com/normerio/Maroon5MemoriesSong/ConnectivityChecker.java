package com.normerio.Maroon5MemoriesSong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the platform has a connected active network. AudioCacheService gives it its
 * Context when it is created.
 */
public class ConnectivityChecker
{
	static Context context;

	public static boolean isAvailable()
	{
		ConnectivityManager manager = (context == null) ? null :
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = (manager == null) ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
