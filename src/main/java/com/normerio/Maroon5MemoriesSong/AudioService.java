package com.normerio.Maroon5MemoriesSong;

/**
 * The player's side of the playlist managers: it records the playlist that the player was last
 * given.
 */
public class AudioService
{
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}
	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
