package com.normerio.Maroon5MemoriesSong;

/**
 * What a TrackInfoLookup read from a track's cached file: its path and its last 128 bytes, where
 * an ID3v1 tag stands (null when the file is shorter).
 */
public class TrackData
{
	public final String path;
	public final byte[] tag;

	public TrackData(String path, byte[] tag)
	{
		this.path = path;
		this.tag = tag;
	}
}
