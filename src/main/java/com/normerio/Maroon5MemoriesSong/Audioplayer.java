package com.normerio.Maroon5MemoriesSong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen that the three variants share: a grid of the current playlist's tracks. The
 * playlist comes from the variant's own PlaylistManager, expanded from the shipped arrays and
 * saved on the first run. A tap looks the track's info up while dialog 3 waits, then dialog 2
 * shows the variant's track fields; a long press downloads, cancels or deletes the track in the
 * bound AudioCacheService.
 */
public abstract class Audioplayer extends Activity
{
	static final String PLAYLIST_FILE = "playlist.json";
	static final String CACHE_FILE = "audio_cache.json";
	private static final String EXTRA = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.";

	final List<AudioItem> tracks = new ArrayList<AudioItem>();
	RecyclerView list;
	AudioCacheService cacheService;
	TrackInfoLookup lookup;
	/**
	 * Dialog 2's text, which the variants write from their track fields.
	 */
	String trackInfoText = "";

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().endsWith("PLAYLIST_NOT_LOADED") == true)
				expandShippedPlaylist();
			else
				showPlaylist();
		}
	};
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
			cacheService.switchFile(CACHE_FILE);
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	/** The variant's own PlaylistManager's action and broadcast prefix. */
	abstract String managerPrefix();
	abstract Intent createLoadIntent(String fileName);
	abstract Playlist currentPlaylist();
	abstract void setPlaylist(Playlist playlist);
	/** The variant's own callback for a lookup of the item. */
	abstract TrackInfoLookup.TrackCallback trackCallback(AudioItem item);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		list = (RecyclerView)findViewById(R.id.tracks);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		list.setAdapter(new TrackAdapter());

		IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		startService(createLoadIntent(PLAYLIST_FILE));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}
	@Override
	protected void onDestroy()
	{
		stopLookup();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	private void expandShippedPlaylist()
	{
		Playlist playlist = new Playlist();
		playlist.id = getString(R.string.playlist_id);
		playlist.title = getString(R.string.playlist_title);
		setPlaylist(playlist);
		Intent intent = createLoadIntent(PLAYLIST_FILE).setAction(managerPrefix() + "action.EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}
	private void showPlaylist()
	{
		tracks.clear();
		if(currentPlaylist() != null)
			tracks.addAll(currentPlaylist().tracks);
		refreshList();
	}
	final void refreshList()
	{
		list.getAdapter().notifyDataSetChanged();
	}

	/**
	 * A tap: dialog 3 shows while the item's cached file, if any, is read.
	 */
	final void lookUpTrackInfo(AudioItem item)
	{
		stopLookup();
		removeDialog(2);
		showDialog(3);
		String path = (cacheService != null && cacheService.isCached(item.file) == true) ?
				cacheService.getFilePath(item.file) : null;
		lookup = new TrackInfoLookup(path, trackCallback(item));
		lookup.start();
	}
	final void stopLookup()
	{
		if(lookup != null)
			lookup.cancel();
		lookup = null;
	}
	/**
	 * Goes on from a lookup's data, on the main thread: to the toast when the lookup failed, to
	 * the item's own fields when it has no cached file, else to the metadata in the file's tag.
	 */
	final void onLookupDone(final TrackData data, String failedPath, Runnable toast, Runnable showItem,
			final MetadataCallback metadataCallback)
	{
		Runnable next;
		if(failedPath != null)
			next = toast;
		else if(data == null)
			next = showItem;
		else
			next = () -> metadataCallback.onMetadata(TrackMetadata.fromTag(data.tag));
		runOnUiThread(next);
	}
	/**
	 * The non-empty fields, a line each.
	 */
	static String lines(String... fields)
	{
		List<String> lines = new ArrayList<String>();
		for(String field : fields)
			if(TextUtils.isEmpty(field) == false)
				lines.add(field);
		return TextUtils.join("\n", lines);
	}

	/**
	 * A long press: cancels a queued or running download, else deletes a cached track, else
	 * downloads it.
	 */
	final void toggleDownload(AudioItem item)
	{
		if(cacheService == null)
			return;
		CacheItem.CacheItemStatus status = cacheService.getCacheItem(item.file).status;
		if(status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
			cacheService.cancelDownload(item.file);
		else if(cacheService.deleteCached(item.file) == false)
			cacheService.enqueueDownload(item.file);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if(id == 3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			return dialog;
		}
		if(id == 2)
			return new AlertDialog.Builder(this).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
	{
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			TextView view = new TextView(parent.getContext());
			view.setPadding(16, 24, 16, 24);
			view.setTextSize(18);
			return new TrackHolder(view);
		}
		@Override
		public void onBindViewHolder(TrackHolder holder, int position)
		{
			holder.item = tracks.get(position);
			((TextView)holder.itemView).setText(holder.item.title);
		}
		@Override
		public int getItemCount()
		{
			return tracks.size();
		}
	}
	private final class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener
	{
		AudioItem item;

		TrackHolder(TextView view)
		{
			super(view);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}
		@Override
		public void onClick(View view)
		{
			lookUpTrackInfo(item);
		}
		@Override
		public boolean onLongClick(View view)
		{
			toggleDownload(item);
			return true;
		}
	}
}
