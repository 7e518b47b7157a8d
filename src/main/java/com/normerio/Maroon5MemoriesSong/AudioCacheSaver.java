package com.normerio.Maroon5MemoriesSong;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file, then says
 * SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheTask
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver", AudioCacheService.EXTRA_FILENAME, true);
	}

	@Override
	void handle(Intent request)
	{
		String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		try
		{
			if(map == null)
				throw new IOException("No cache registered as " + fileName);
			if(isCancelled(request) == true)
			{
				broadcast("CANCELLED", request);
				return;
			}
			map.write(getFileStreamPath(fileName));
			broadcast("SAVED", request);
		}
		catch(IOException e)
		{
			broadcast("ERROR", request);
		}
	}
}
