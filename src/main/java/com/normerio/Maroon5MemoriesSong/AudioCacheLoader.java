package com.normerio.Maroon5MemoriesSong;

import android.content.Intent;

import java.io.File;

/**
 * Reads a cache file into an AudioCacheMap and registers it with AudioCacheService before it
 * says LOADED. Answers FILE_NOT_FOUND, CANCELLED or ERROR otherwise.
 */
public class AudioCacheLoader extends AudioCacheTask
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader", AudioCacheService.EXTRA_FILENAME, false);
	}

	@Override
	void handle(Intent request)
	{
		String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = getFileStreamPath(fileName);
		if(file.exists() == false)
		{
			broadcast("FILE_NOT_FOUND", request);
			return;
		}
		try
		{
			AudioCacheMap map = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
			if(isCancelled(request) == true)
				broadcast("CANCELLED", request);
			else
			{
				AudioCacheService.registerCache(fileName, map);
				broadcast("LOADED", request);
			}
		}
		catch(Exception e)
		{
			broadcast("ERROR", request);
		}
	}
}
