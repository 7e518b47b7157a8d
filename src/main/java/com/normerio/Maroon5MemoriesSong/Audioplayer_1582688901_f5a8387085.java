package com.normerio.Maroon5MemoriesSong;

import android.content.Intent;
import android.content.pm.ActivityInfo;

/**
 * The player screen with the f5a8387085 playlist manager. Its track info is the title, artist,
 * album, extra, path and details.
 */
public class Audioplayer_1582688901_f5a8387085 extends Audioplayer
{
	String trackInfoPath, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoExtra, trackInfoDetails;
	boolean trackInfoAvailable;
	/** The path of a file that the running lookup could not read. */
	volatile String failedTrackPath;

	@Override
	String managerPrefix()
	{
		return Audioplayer_1582688901_f5a8387085_PlaylistManager.getPackagePrefix();
	}
	@Override
	Intent createLoadIntent(String fileName)
	{
		return Audioplayer_1582688901_f5a8387085_PlaylistManager.createLoadIntent(this, fileName);
	}
	@Override
	Playlist currentPlaylist()
	{
		return Audioplayer_1582688901_f5a8387085_PlaylistManager.getCurrentPlaylist();
	}
	@Override
	void setPlaylist(Playlist playlist)
	{
		Audioplayer_1582688901_f5a8387085_PlaylistManager.setCurrentPlaylist(playlist);
	}
	@Override
	TrackInfoLookup.TrackCallback trackCallback(AudioItem item)
	{
		failedTrackPath = null;
		return new Audioplayer_1582688901_f5a8387085_TrackCallbackForItem(this, item);
	}
	void handleTrackData(AudioItem item, TrackData data)
	{
		onLookupDone(data, failedTrackPath, new Audioplayer_1582688901_f5a8387085_ToastRunnable(this),
				new Audioplayer_1582688901_f5a8387085_ShowItemRunnable(this, item),
				new Audioplayer_1582688901_f5a8387085_MetadataCallbackForItem(this, item));
	}
	void updateDataSourceDisplay()
	{
		refreshList();
	}
	void updateScreen()
	{
		trackInfoText = lines(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoExtra, trackInfoPath,
				trackInfoDetails);
	}
	/** Keeps the screen in its orientation while dialog 2 shows. */
	void setScreenOrientation()
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}
}
