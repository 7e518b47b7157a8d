package com.normerio.Maroon5MemoriesSong;

import android.content.Intent;

import java.io.File;

/**
 * Records a download that finished under another cache file than the current one: marks the
 * key downloaded in that file's map (registered, or read from the file) and saves the file.
 */
public class AudioCacheUpdater extends AudioCacheTask
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", AudioCacheService.EXTRA_KEY, true);
	}

	@Override
	void handle(Intent request)
	{
		String fileName = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = request.getStringExtra(AudioCacheService.EXTRA_KEY);
		File file = getFileStreamPath(fileName);
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if(map == null)
				map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize())
						: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			if(isCancelled(request) == true)
			{
				broadcast("CANCELLED", request);
				return;
			}
			map.setFileName(key, new File(request.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
			map.write(file);
			broadcast("SAVED", request);
		}
		catch(Exception e)
		{
			broadcast("ERROR", request);
		}
	}
}
