package com.normerio.Maroon5MemoriesSong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the track URL), in least-recently-used order. Past the
 * capacity the eldest item is dropped and, if it was cached, its file is deleted and the
 * removal listener told. Files live in one directory, which AudioCacheService sets.
 */
public class AudioCacheMap
{
	public interface RemovalListener
	{
		void onRemoved(String id, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	static String directory = "";

	public CacheController.StatusListener statusListener;
	public RemovalListener removalListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int capacity, RemovalListener removalListener)
	{
		this.removalListener = removalListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if(size() <= capacity)
					return false;
				CacheItem item = eldest.getValue();
				if(item.cached == true)
				{
					String path = directory + item.fileName;
					boolean success = new File(path).delete();
					if(AudioCacheMap.this.removalListener != null)
						AudioCacheMap.this.removalListener.onRemoved(eldest.getKey(), path, success);
				}
				return true;
			}
		};
	}
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if(item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}
	public CacheItem.CacheItemStatus getStatus(String key)
	{
		return getItem(key).status;
	}
	/**
	 * Adds the item when the key is unknown. The status listener is told of every change.
	 */
	public void setStatus(String key, CacheItem.CacheItemStatus status)
	{
		synchronized(this)
		{
			CacheItem item = item(key);
			if(item.status == status)
				return;
			item.status = status;
		}
		if(statusListener != null)
			statusListener.onStatusChanged(key, status);
	}
	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}
	public void setProgressAndStatus(String key, int progress, CacheItem.CacheItemStatus status)
	{
		setProgress(key, progress);
		setStatus(key, status);
	}
	public synchronized boolean isCached(String key)
	{
		return getItem(key).cached;
	}
	public synchronized void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
	}
	public synchronized String getFileName(String key)
	{
		return getItem(key).fileName;
	}
	public synchronized void setFileName(String key, String fileName)
	{
		item(key).fileName = fileName;
	}
	public String getDirectory()
	{
		return directory;
	}
	/**
	 * The key's file path, or "" for an item without a file name.
	 */
	public String getFilePath(String key)
	{
		String fileName = getFileName(key);
		return (fileName.length() > 0) ? getDirectory() + fileName : "";
	}
	/**
	 * A file name for the URL: a hash of the whole URL, so that tracks of the same name from other
	 * places do not collide, then its last path segment with only safe characters.
	 * Example: "http://host/a b.mp3" gives the hash in 8 hex digits, then "_a_b.mp3".
	 */
	public String createFileName(String uri)
	{
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return String.format("%08x_%s", uri.hashCode(), name);
	}
	/**
	 * The other map's items are put in this one, replacing any of the same key.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		synchronized(other)
		{
			items.putAll(other.items);
		}
	}

	/**
	 * Reads a map written by write, eldest item first.
	 */
	static AudioCacheMap read(File file, int capacity) throws IOException, JSONException
	{
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		byte[] bytes = new byte[(int)file.length()];
		try
		{
			in.readFully(bytes);
		}
		finally
		{
			in.close();
		}
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
		for(int i = 0; i < array.length(); i++)
		{
			JSONObject object = array.getJSONObject(i);
			CacheItem item = map.item(object.getString("key"));
			item.fileName = object.getString("fileName");
			item.cached = object.getBoolean("cached");
		}
		return map;
	}
	synchronized void write(File file) throws IOException
	{
		JSONArray array = new JSONArray();
		try
		{
			for(Map.Entry<String, CacheItem> entry : items.entrySet())
				array.put(new JSONObject().put("key", entry.getKey())
						.put("fileName", entry.getValue().fileName).put("cached", entry.getValue().cached));
		}
		catch(JSONException e)
		{
			throw new IOException(e);
		}
		OutputStream out = new FileOutputStream(file);
		try
		{
			out.write(array.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}
}
