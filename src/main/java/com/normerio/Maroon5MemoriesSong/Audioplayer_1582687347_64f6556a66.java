package com.normerio.Maroon5MemoriesSong;

import android.content.Intent;

/**
 * The player screen with the 64f6556a66 playlist manager. Its track info is the title, artist,
 * album, year, comment and description.
 */
public class Audioplayer_1582687347_64f6556a66 extends Audioplayer
{
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
	boolean metadataLoaded;
	/** The path of a file that the running lookup could not read. */
	volatile String filePath;

	@Override
	String managerPrefix()
	{
		return Audioplayer_1582687347_64f6556a66_PlaylistManager.getActionPrefix();
	}
	@Override
	Intent createLoadIntent(String fileName)
	{
		return Audioplayer_1582687347_64f6556a66_PlaylistManager.createLoadIntent(this, fileName);
	}
	@Override
	Playlist currentPlaylist()
	{
		return Audioplayer_1582687347_64f6556a66_PlaylistManager.getCurrentPlaylist();
	}
	@Override
	void setPlaylist(Playlist playlist)
	{
		Audioplayer_1582687347_64f6556a66_PlaylistManager.setCurrentPlaylist(playlist);
	}
	@Override
	TrackInfoLookup.TrackCallback trackCallback(AudioItem item)
	{
		filePath = null;
		return new Audioplayer_1582687347_64f6556a66_TrackCallbackForItem(this, item);
	}
	static void onTrackDataLoaded(Audioplayer_1582687347_64f6556a66 player, AudioItem item, TrackData data)
	{
		player.onLookupDone(data, player.filePath, new Audioplayer_1582687347_64f6556a66_ToastRunnable(player),
				new Audioplayer_1582687347_64f6556a66_ShowItemRunnable(player, item),
				new Audioplayer_1582687347_64f6556a66_MetadataCallbackForItem(player, item));
	}
	static void clearTrackInfo(Audioplayer_1582687347_64f6556a66 player)
	{
		player.trackInfoText = "";
	}
	/** No playback is added to the screen: what runs for the track is its lookup. */
	static void stopPlayback(Audioplayer_1582687347_64f6556a66 player)
	{
		player.stopLookup();
	}
	static void refreshTrackViews(Audioplayer_1582687347_64f6556a66 player)
	{
		player.trackInfoText = lines(player.infoTitle, player.infoArtist, player.infoAlbum, player.infoYear,
				player.infoComment, player.infoDescription);
	}
}
