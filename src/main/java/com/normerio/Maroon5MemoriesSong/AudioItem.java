package com.normerio.Maroon5MemoriesSong;

/**
 * One track of a playlist. file is the track's URL, which is also its key in the audio cache.
 */
public class AudioItem
{
	public final String title;
	public final String file;
	public final String description;
	public final String trackType;

	public AudioItem(String title, String file, String description, String trackType)
	{
		this.title = title;
		this.file = file;
		this.description = description;
		this.trackType = trackType;
	}
}
