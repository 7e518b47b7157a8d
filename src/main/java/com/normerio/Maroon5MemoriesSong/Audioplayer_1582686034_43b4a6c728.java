package com.normerio.Maroon5MemoriesSong;

import android.content.Intent;

/**
 * The player screen with the 43b4a6c728 playlist manager. Its track info is the title, artist,
 * album, year, comment and file.
 */
public class Audioplayer_1582686034_43b4a6c728 extends Audioplayer
{
	String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackFile;
	boolean trackInfoReady;
	/** The path of a file that the running lookup could not read. */
	volatile String trackInfoError;

	@Override
	String managerPrefix()
	{
		return Audioplayer_1582686034_43b4a6c728_PlaylistManager.getActionPrefix();
	}
	@Override
	Intent createLoadIntent(String fileName)
	{
		return Audioplayer_1582686034_43b4a6c728_PlaylistManager.createLoadIntent(this, fileName);
	}
	@Override
	Playlist currentPlaylist()
	{
		return Audioplayer_1582686034_43b4a6c728_PlaylistManager.getSharedPlaylist();
	}
	@Override
	void setPlaylist(Playlist playlist)
	{
		Audioplayer_1582686034_43b4a6c728_PlaylistManager.setSharedPlaylist(playlist);
	}
	@Override
	TrackInfoLookup.TrackCallback trackCallback(AudioItem item)
	{
		trackInfoError = null;
		return new TrackCallbackForItem(this, item);
	}
	void onTrackDataReceived(AudioItem item, TrackData data)
	{
		onLookupDone(data, trackInfoError, new ToastRunnable(this), new ShowItemRunnable(this, item),
				new MetadataCallbackForItem(this, item));
	}
	void stopTrackInfoLookup()
	{
		stopLookup();
	}
	void refreshControls()
	{
		refreshList();
	}
	void updateTrackInfo()
	{
		trackInfoText = lines(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackFile);
	}
}
