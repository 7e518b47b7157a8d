package com.normerio.Maroon5MemoriesSong;

/**
 * One track of the audio cache: the name of its file in the cache directory, whether that file
 * is cached, and the state of its download.
 */
public class CacheItem
{
	public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String fileName = "";
	public boolean cached;
	public CacheItemStatus status = CacheItemStatus.READY;
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
