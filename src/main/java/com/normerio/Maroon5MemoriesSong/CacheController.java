package com.normerio.Maroon5MemoriesSong;

/**
 * What owns an audio cache: its items' status changes are told to a StatusListener.
 */
public interface CacheController
{
	interface StatusListener
	{
		void onStatusChanged(String name, CacheItem.CacheItemStatus status);
	}
}
