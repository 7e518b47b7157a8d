package com.normerio.Maroon5MemoriesSong;

/**
 * Takes a track's metadata, or null when its file has no tag.
 */
public interface MetadataCallback
{
	void onMetadata(TrackMetadata metadata);
}
