/*
 * Keeps an in-memory audio cache map, keyed by source URI, for the current cache file. It starts
 * the downloader, loader, saver and updater worker services and turns their local broadcasts into
 * this service's own broadcasts. Four inner receivers share and update the service's state: the
 * current, loading, saving and queued file names, the pending-download set, and the change and
 * save timestamps. A static registry maps file names to cache maps; saveCache fills it before
 * starting the saver, and switchFile and the merge path read it to swap or combine maps. Each call
 * to download takes a foreground hold counted by foregroundCount. Releasing the last hold saves
 * the map if it changed since the last save, then removes the notification.
 */
package com.normerio.Maroon5MemoriesSong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Handles loader results. A LOADED result flagged merge-and-delete folds that file's map into
	 * the current one. A plain LOADED result for the current file makes its registered map
	 * current. Cancel, not-found and error results only matter for the name in loadingFileName,
	 * and each clears it.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.normerio.Maroon5MemoriesSong.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing or empty name is ignored, so loadingFileName stays set.
				if(fileName != null && fileName.length() > 0)
				{
					if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) == true)
					{
						// mergeLoaded returns false when the name is the current file or has no
						// registered map; then no change time is set and no LOADED broadcast is
						// sent.
						if(mergeLoaded(fileName) == true)
						{
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(fileName);
						}
					}
					else if(fileName.equals(currentFileName))
					{
						// With a map registered under the name, the items of the current
						// placeholder map are merged into it before it becomes current. With none,
						// a fresh map is installed and another load starts.
						switchCache(fileName, true);
						{
							// The queued load is now served, so it is cleared to keep the saver
							// receiver from starting the same load again.
							if(fileName.equals(queuedFileName))
								queuedFileName = "";
						}

						// Bumping the change time makes hasChanges true, so the next saveIfChanged
						// writes the merged result.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);

						loadingFileName = "";
					}
					else if(fileName.equals(loadingFileName))
						loadingFileName = "";
				}
			}
			else if("com.normerio.Maroon5MemoriesSong.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Results for a name other than the one being loaded are stale and dropped without
				// a broadcast.
				if(fileName != null)
				{
					if(fileName.equals(loadingFileName))
					{
						broadcastCancelled(fileName);

						loadingFileName = "";
					}
				}
			}
			else if("com.normerio.Maroon5MemoriesSong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) == true)
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) == true)
				{
					// In merge mode a missing file is only recorded, so mergeAndDelete will not
					// ask the loader for that name again; no error is broadcast.
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if(fileName != null)
					{
						if(fileName.equals(loadingFileName))
						{
							// The error broadcast carries an empty EXTRA_FILE.
							broadcastError();

							loadingFileName = "";
						}
					}
				}
			}
			else if("com.normerio.Maroon5MemoriesSong.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Errors during a merge are ignored: the current map is left unchanged and nothing
				// is broadcast.
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) == false)
				{
					if(fileName != null)
					{
						if(fileName.equals(loadingFileName))
						{
							broadcastError();

							loadingFileName = "";
						}
					}
				}
			}
		}
	}
	/**
	 * Handles saver results, which count only for the name in savingFileName. Every outcome clears
	 * savingFileName and then starts any load that was queued behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.normerio.Maroon5MemoriesSong.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if(fileName != null)
				{
					if(fileName.equals(savingFileName))
					{
						// Only a confirmed save moves lastSaveTime past lastChangeTime. Cancel and
						// error leave hasChanges true, so a later saveIfChanged tries again.
						lastSaveTime = System.currentTimeMillis();

						{
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_SAVED);
							intent2.addCategory(BROADCAST_CATEGORY);
							intent2.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(intent2);
						}

						savingFileName = "";

						// loadCache clears the queue itself when it starts the load. The explicit
						// reset covers the case where loadCache returned early because that name
						// was already loading.
						if(queuedFileName != null && queuedFileName.length() > 0)
						{
							loadCache(queuedFileName);

							queuedFileName = "";
						}
					}
				}
			}
			else if("com.normerio.Maroon5MemoriesSong.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if(fileName != null)
				{
					if(fileName.equals(savingFileName))
					{
						// A cancelled save leaves the map dirty; only the listeners are told.
						broadcastCancelled(fileName);

						savingFileName = "";

						if(queuedFileName != null && queuedFileName.length() > 0)
						{
							loadCache(queuedFileName);

							queuedFileName = "";
						}
					}
				}
			}
			else if("com.normerio.Maroon5MemoriesSong.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if(fileName != null)
				{
					if(fileName.equals(savingFileName))
					{
						// As with cancel, the timestamps are untouched, so the unsaved changes
						// remain pending.
						broadcastError();

						savingFileName = "";

						if(queuedFileName != null && queuedFileName.length() > 0)
						{
							loadCache(queuedFileName);

							queuedFileName = "";
						}
					}
				}
			}
		}
	}
	/**
	 * Handles updater results for downloads made on behalf of another cache file, keyed by item. A
	 * key still pending is removed and the foreground hold its download took is given back.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.normerio.Maroon5MemoriesSong.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);

				if(key != null && key.length() > 0)
				{
					String fileName = intent.getStringExtra(EXTRA_PATH);

					// The autoplay intent is fired before the DOWNLOADED broadcast; a
					// PendingIntent cancelled by its creator is ignored.
					if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false) == true)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						if(pendingIntent != null)
						{
							try {
								pendingIntent.send();
							} catch(PendingIntent.CanceledException e) {}
						}
					}

					{
						// Both branches broadcast DOWNLOADED. Only a key still in the pending set
						// also releases the foreground, so a key the downloader receiver already
						// released is not released twice.
						if(isPending(key) == true)
						{
							removePending(key);

							broadcastDownloaded(key, fileName);

							releaseForeground();
						}
						else
							broadcastDownloaded(key, fileName);
					}
				}
			}
			else if("com.normerio.Maroon5MemoriesSong.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);

				if(key != null && key.length() > 0)
				{
					if(isPending(key) == true)
					{
						removePending(key);

						releaseForeground();
					}
				}
			}
			else if("com.normerio.Maroon5MemoriesSong.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);

				if(key != null && key.length() > 0)
				{
					if(isPending(key) == true)
					{
						removePending(key);

						releaseForeground();
					}
				}
			}
		}
	}
	/**
	 * Handles downloader broadcasts, keyed by source URI. A result tagged with the current cache
	 * file name is applied even if the current map lacks the key. Any other result is applied only
	 * when the current map has the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

			// Example: a download started while the current file was "a", finishing after a switch
			// to "b", gives false here; its status is applied only if b's map also holds the key.
			boolean fromCurrentCache = (audioCacheFileName != null) && (audioCacheFileName.equals(currentFileName) == true);

			if("com.normerio.Maroon5MemoriesSong.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				if(key != null && key.length() > 0)
				{
					// No foreground hold is taken here; download already took one. Adding the key
					// again to the set has no effect if it is already pending.
					if(fromCurrentCache == true || cache.hasItem(key) == true)
					{
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);

						cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);

						addPending(key);

						{
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_DOWNLOADING);
							intent2.addCategory(BROADCAST_CATEGORY);
							intent2.putExtra(EXTRA_FROM_URI, key);
							intent2.putExtra(EXTRA_TO_PATH, filePath);
							broadcastManager.sendBroadcast(intent2);
						}
					}
				}
			}

			// This starts a new if-chain, but the action strings all differ, so at most one branch
			// runs per broadcast.
			if("com.normerio.Maroon5MemoriesSong.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				if(key != null && key.length() > 0)
				{
					if(fromCurrentCache == true || cache.hasItem(key) == true)
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						cache.setCached(key, true);
						cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

						if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false) == true)
						{
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if(pendingIntent != null)
							{
								try {
									pendingIntent.send();
								} catch(PendingIntent.CanceledException e) {}
							}
						}

						{
							// A current-cache download always releases its hold. Another file's
							// download releases only if its key was still pending, e.g. not
							// already released by an updater or cancel result.
							boolean pending = true;

							if(fromCurrentCache == false)
							{
								if(isPending(key) == false)
									pending = false;
							}

							removePending(key);

							broadcastDownloaded(key, path);

							if(pending == true)
								releaseForeground();
						}
					}

					// This runs even when the current map lacks the key. A download for another
					// cache file is handed to AudioCacheUpdater with SET_DOWNLOADED, the original
					// extras, and the cache name, key and path; its outcome comes back to
					// AudioCacheUpdaterReceiver.
					if(fromCurrentCache == false)
					{
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);

						if(audioCacheFileName != null && audioCacheFileName.length() > 0 &&
								key != null && key.length() > 0 && filePath != null && filePath.length() > 0)
						{
							Intent intent2 = new Intent("com.normerio.Maroon5MemoriesSong.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							intent2.putExtras(intent.getExtras());
							intent2.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
							intent2.putExtra(EXTRA_KEY, key);
							intent2.putExtra(EXTRA_PATH, filePath);
							// Started as a foreground service, as the platform requires from API
							// 26 for a start request sent while the app may be in the background.
							ContextCompat.startForegroundService(AudioCacheService.this, intent2);
						}
					}
				}
			}
			else if("com.normerio.Maroon5MemoriesSong.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				if(key != null && key.length() > 0)
				{
					if(fromCurrentCache == true || cache.hasItem(key) == true)
					{
						// Byte counts are narrowed to int for the progress bar, so values above
						// 2147483647 wrap.
						long progressBytes = intent.getLongExtra("com.normerio.Maroon5MemoriesSong.extra.PROGRESS_BYTES", 0l);
						long totalBytes = intent.getLongExtra("com.normerio.Maroon5MemoriesSong.extra.TOTAL_BYTES", 0l);
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						String baseName = "";
						if(filePath != null)
							baseName = baseName(filePath);

						Notification notification = getNotificationBuilder()
								.setContentText(baseName)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						// Uses the same id as the foreground notification, so each update replaces
						// that notification in place instead of adding another.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("com.normerio.Maroon5MemoriesSong.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				if(key != null && key.length() > 0)
				{
					if(fromCurrentCache == true || cache.hasItem(key) == true)
					{
						// The hold is released for a current-cache download, or for another file's
						// download that is still pending.
						cache.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);

						if(fromCurrentCache == true || isPending(key) == true)
						{
							removePending(key);

							releaseForeground();
						}
					}
				}
			}
			else if("com.normerio.Maroon5MemoriesSong.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				if(key != null && key.length() > 0)
				{
					if(fromCurrentCache == true || cache.hasItem(key) == true)
					{
						cache.setStatus(key, CacheItem.CacheItemStatus.ERROR);

						// A message is sent in EXTRA_FILE, not EXTRA_ERROR_MESSAGE; without a
						// message, broadcastError sends an empty EXTRA_FILE.
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if(message != null && message.length() > 0)
						{
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_ERROR);
							intent2.addCategory(BROADCAST_CATEGORY);
							intent2.putExtra(EXTRA_FILE, message);
							broadcastManager.sendBroadcast(intent2);
						}
						else
							broadcastError();

						if(fromCurrentCache == true || isPending(key) == true)
						{
							removePending(key);

							releaseForeground();
						}
					}
				}
			}
		}
	}

	/**
	 * Added to every outgoing broadcast and to every receiver filter registered in onCreate.
	 */
	private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	public static final String ACTION_BROADCAST_STATUS_CHANGED = "com.normerio.Maroon5MemoriesSong.AudioCache." +
			"broadcast.STATUS_CHANGE";

	private static final String NAME = "AudioCacheService";
	/**
	 * Preference key prefix for file names the loader reported missing during a merge, e.g.
	 * "notfound_" + "old.cache".
	 */
	private static final String MERGE_NOT_FOUND_PREFIX = "notfound_";

	public static final String EXTRA_STATUS = "com.normerio.Maroon5MemoriesSong.extra.STATUS";
	private static final String ACTION_START = "com.normerio.Maroon5MemoriesSong.AudioCache.action.START";
	public static final String EXTRA_FILE = "com.normerio.Maroon5MemoriesSong.extra.FILE";
	static final String EXTRA_PATH = "com.normerio.Maroon5MemoriesSong.extra.PATH";

	public static final String ACTION_SAVED = "com.normerio.Maroon5MemoriesSong.AudioCache.broadcast.SAVED";
	private static final String ACTION_SAVE_CACHE = "com.normerio.Maroon5MemoriesSong.AudioCache.action.SAVE_CACHE";
	static final String EXTRA_FILENAME = "com.normerio.Maroon5MemoriesSong.extra.FILENAME";
	private static final String EXTRA_ONLY_IF_CHANGED = "com.normerio.Maroon5MemoriesSong.extra.ONLY_IF_CHANGED";
	private static final String EXTRA_MERGE_AND_DELETE = "com.normerio.Maroon5MemoriesSong.extra.MERGE_AND_DELETE";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.normerio.Maroon5MemoriesSong.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = "com.normerio.Maroon5MemoriesSong.extra.TIMESTAMP";

	public static final String ACTION_CANCELLED = "com.normerio.Maroon5MemoriesSong.AudioCache.broadcast.CANCELLED";

	public static final String ACTION_ERROR = "com.normerio.Maroon5MemoriesSong.AudioCache.broadcast.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.normerio.Maroon5MemoriesSong.extra.ERROR_MESSAGE";

	private static final String ACTION_SET_ITEM = "com.normerio.Maroon5MemoriesSong.AudioCache.action.SET_ITEM";
	public static final String EXTRA_KEY = "com.normerio.Maroon5MemoriesSong.extra.KEY";

	private static final String ACTION_LOAD_CACHE = "com.normerio.Maroon5MemoriesSong.AudioCache.action.LOAD_CACHE";

	public static final String ACTION_LOADED = "com.normerio.Maroon5MemoriesSong.AudioCache.broadcast.LOADED";

	private static final String ACTION_DOWNLOAD = "com.normerio.Maroon5MemoriesSong.AudioCache.action.DOWNLOAD";
	private static final String EXTRA_OVERWRITE = "com.normerio.Maroon5MemoriesSong.extra.OVERWRITE";
	public static final String EXTRA_FROM_URI = "com.normerio.Maroon5MemoriesSong.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.normerio.Maroon5MemoriesSong.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.normerio.Maroon5MemoriesSong.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.normerio.Maroon5MemoriesSong.extra.AUTOPLAY_INTENT";

	public static final String ACTION_ALREADY_IN_CACHE = "com.normerio.Maroon5MemoriesSong.AudioCache.broadcast.ALREADY_IN_CACHE";

	public static final String ACTION_DOWNLOADING = "com.normerio.Maroon5MemoriesSong.AudioCache.broadcast.DOWNLOADING";

	public static final String ACTION_DOWNLOADED = "com.normerio.Maroon5MemoriesSong.AudioCache.broadcast.DOWNLOADED";

	private static final String ACTION_DELETE = "com.normerio.Maroon5MemoriesSong.AudioCache.action.DELETE";

	public static final String ACTION_DELETED = "com.normerio.Maroon5MemoriesSong.AudioCache.broadcast.DELETED";

	/**
	 * The file the in-memory map belongs to; empty until the first switchFile.
	 */
	private String currentFileName = "";
	/**
	 * The name the saver is working on, empty when idle. Null before onCreate, which is harmless
	 * because every comparison calls equals on the other string.
	 */
	private String savingFileName;
	/**
	 * The name the loader is working on, empty when idle; used to drop stale loader results and
	 * duplicate load requests.
	 */
	private String loadingFileName;
	/**
	 * A load deferred until the current save finishes; the saver receiver starts it and then
	 * clears it.
	 */
	private String queuedFileName = "";
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * lastChangeTime moves on status changes and loads, lastSaveTime only on a confirmed save;
	 * hasChanges compares the two.
	 */
	private long lastChangeTime, lastSaveTime;

	/**
	 * Keys whose foreground hold has not yet been released; null instead of empty so no set is
	 * kept while nothing is pending.
	 */
	private Set<String> pendingDownloads;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * The map reports item files it removed. Success becomes a DELETED broadcast; failure becomes
	 * an error naming the file path.
	 */
	private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener()
	{
		@Override
		public final void onRemoved(String id, String path, boolean success)
		{
			if(success == true)
				broadcastDeleted(id, path);
			else
				broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Every status change marks the map dirty, is broadcast with the status as its enum name, and
	 * is then passed to the optional outside listener.
	 */
	private CacheController.StatusListener statusListener = new CacheController.StatusListener() {

		@Override
		public final void onStatusChanged(String name, CacheItem.CacheItemStatus status)
		{
			lastChangeTime = System.currentTimeMillis();

			{
				Intent intent2 = new Intent();
				intent2.setAction(ACTION_BROADCAST_STATUS_CHANGED);
				intent2.addCategory(BROADCAST_CATEGORY);
				intent2.putExtra(EXTRA_STATUS, status.name());
				intent2.putExtra(EXTRA_FILE, name);
				broadcastManager.sendBroadcast(intent2);
			}

			if(listener != null)
				listener.onStatusChanged(name, status);
		}

	};
	LocalBroadcastManager broadcastManager;
	/**
	 * Told after the broadcast; when null it is skipped.
	 */
	private CacheController.StatusListener listener;

	/**
	 * Built when the object is created, before onCreate, with no status listener. onCreate
	 * attaches the listener and replaces the map only if it is null or EMPTY.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
	/**
	 * Holds taken by showForegroundNotification and not yet given back by releaseForeground; never
	 * below zero after a release.
	 */
	private int foregroundCount;
	/**
	 * Static registry shared by all instances, created on first registerCache and kept after the
	 * service is destroyed.
	 */
	private static Map<String, AudioCacheMap> caches;

	static int getDefaultCacheSize()
	{
		// Size passed to each AudioCacheMap this service creates.
		return 1024;
	}
	/**
	 * Each call adds a hold, even when the service is already in the foreground; startForeground
	 * with the same id only updates the shown notification.
	 */
	private void showForegroundNotification(Notification notification)
	{
		foregroundCount++;

		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Registers a map under a file name, or removes the entry when the map is null. An empty or
	 * null name changes nothing.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache)
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(caches == null)
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			if(caches != null)
			{
				if(cache != null)
					caches.put(fileName, cache);
				else
					caches.remove(fileName);
			}
		}
	}
	/**
	 * Returns null for an empty name or before anything has been registered.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && caches != null)
			return caches.get(fileName);
		return null;
	}
	private static void markNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			// The preferences file is named after the service, so the flags survive restarts;
			// apply writes them asynchronously.
			SharedPreferences preferences = context.getSharedPreferences(NAME, MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putBoolean(MERGE_NOT_FOUND_PREFIX + fileName, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * The map is registered under the name before AudioCacheSaver starts, because the saver
	 * receives only the name. A second save of the name already being saved is skipped.
	 */
	private void saveCache(String fileName, AudioCacheMap cache)
	{
		if(fileName != null && fileName.length() > 0 && cache != null)
		{
			if(fileName.equals(savingFileName) == false)
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);

				AudioCacheService.registerCache(fileName, cache);

				intent.putExtra(EXTRA_FILENAME, fileName);

				savingFileName = fileName;

				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	/**
	 * With no registered map for the name, a new empty map is installed and a load is started. The
	 * loader's LOADED result calls back in with mergeCurrent true. Otherwise the registered map
	 * becomes current, and when mergeCurrent is true it first absorbs the current items.
	 */
	private void switchCache(String fileName, boolean mergeCurrent)
	{
		AudioCacheMap registeredCache = AudioCacheService.getCache(fileName);

		if(registeredCache == null)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
			cache.statusListener = statusListener;
			AudioCacheService.registerCache(fileName, cache);

			loadCache(fileName);
		}
		else
		{
			registeredCache.removalListener = removalListener;
			registeredCache.statusListener = statusListener;

			if(mergeCurrent == true)
			{
				// The identity check keeps a map from being merged into itself when the name
				// already maps to the current map.
				if(cache != null && registeredCache != cache)
					registeredCache.merge(cache);
			}

			cache = registeredCache;
		}

		currentFileName = fileName;
	}
	/**
	 * The loaded map of another file absorbs the current items, becomes current, and is
	 * re-registered under the current name. The other file is then deleted, flagged not found, and
	 * removed from the registry. Example: current "main", mergeAndDelete("old") leads here with
	 * "old"; old's map takes main's items and is registered as "main", and "old" is deleted and
	 * flagged. Returns true only when a map was registered under fileName.
	 */
	private boolean mergeLoaded(String fileName)
	{
		boolean cleared = false;

		if(fileName != null && fileName.length() > 0)
		{
			if(fileName.equals(currentFileName) == false)
			{
				AudioCacheMap cache = AudioCacheService.getCache(fileName);

				if(cache != null)
				{
					if(cache != null)
					{
						cache.removalListener = removalListener;
						cache.statusListener = statusListener;

						if(cache != this.cache)
							if(this.cache != null)
								cache.merge(this.cache);

						this.cache = cache;

						AudioCacheService.registerCache(currentFileName, this.cache);
					}

					// getFileStreamPath resolves the name inside the app's private files
					// directory.
					File file = getFileStreamPath(fileName);

					final String filePath = file.getAbsolutePath();

					if(file.exists() == true)
						(new FileDeleter(new AudioCacheServiceDeleteCallback(this, filePath)))
								.execute(filePath);

					// Flagging the name keeps a later mergeAndDelete for the same name from
					// starting the loader again.
					markNotFound(this, fileName);

					if(fileName != null && fileName.length() > 0)
					{
						if(caches != null)
							caches.remove(fileName);
					}

					cleared = true;
				}
			}
		}

		return cleared;
	}
	private void saveIfChanged()
	{
		if(hasChanges() == true)
		{
			saveCache(currentFileName, cache);
		}
	}
	private void broadcastAlreadyCached(String from, String to)
	{
		Intent intent2 = new Intent();
		intent2.setAction(ACTION_ALREADY_IN_CACHE);
		intent2.addCategory(BROADCAST_CATEGORY);
		intent2.putExtra(EXTRA_FROM_URI, from);
		intent2.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent2);
	}
	/**
	 * Example: change 5000 and save 4000 gives true; after a save at 6000 it gives false. Both
	 * start at 0, so a fresh service reports no changes.
	 */
	private boolean hasChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}
	/**
	 * Built once and reused. Each caller overwrites the content text and progress on the shared
	 * builder before building. The "audio_cache" channel is created in onCreate on API 26 and up.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}
	/**
	 * The set is dropped to null once empty; isPending treats null as no pending keys.
	 */
	private void removePending(String key)
	{
		if(pendingDownloads != null)
		{
			pendingDownloads.remove(key);

			if(pendingDownloads.isEmpty() == true)
				pendingDownloads = null;
		}
	}
	/**
	 * Gives back one hold. Example: two downloads make the count 2; the first release leaves 1 and
	 * stays in the foreground; the second reaches 0, saves if changed and removes the
	 * notification. Extra releases clamp back to 0 instead of going negative.
	 */
	private void releaseForeground()
	{
		foregroundCount--;

		if(foregroundCount <= 0)
		{
			foregroundCount = 0;

			saveIfChanged();

			stopForeground(true);
		}
	}
	/**
	 * Returns the text after the last '/', or after the last '\\' when there is no '/'; with
	 * neither, the whole string. Example: "/data/audio/song.mp3" gives "song.mp3". Null gives "".
	 */
	private static String baseName(String uri)
	{
		String name;

		if(uri == null)
			name = "";
		else
		{
			int slash = uri.lastIndexOf('/');
			if(slash < 0)
				slash = uri.lastIndexOf('\\');

			name = uri;
			if(slash >= 0)
				name = uri.substring(slash + 1);
		}

		return name;
	}
	private void saveFile(String name)
	{
		saveCache(name, cache);
	}
	private void addPending(String key)
	{
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}
	/**
	 * loadingFileName is set before the loader starts, so a repeat request for the same name
	 * during the load is ignored.
	 */
	final void loadCache(String fileName)
	{
		if(fileName != null && fileName.length() > 0)
			if(fileName.equals(loadingFileName) == false)
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);

				intent.putExtra(EXTRA_FILENAME, fileName);

				loadingFileName = fileName;

				startService(intent);

				if(fileName.equals(queuedFileName))
					queuedFileName = "";
			}
	}
	/**
	 * These setters forward to the current map and do nothing after onDestroy has cleared it.
	 */
	public final void setProgress2(String key, int progress)
	{
		if(cache != null)
			cache.setProgress(key, progress);
	}
	public final void setProgressStatus(String key, int progress, CacheItem.CacheItemStatus status)
	{
		if(cache != null)
			cache.setProgressAndStatus(key, progress, status);
	}
	public final void setStatus(String key, CacheItem.CacheItemStatus status)
	{
		if(cache != null)
			cache.setStatus(key, status);
	}

	final void broadcastDownloaded(String from, String to)
	{
		Intent intent2 = new Intent();
		intent2.setAction(ACTION_DOWNLOADED);
		intent2.addCategory(BROADCAST_CATEGORY);
		intent2.putExtra(EXTRA_FROM_URI, from);
		intent2.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent2);
	}
	public final void setFlag(String key, boolean flag)
	{
		if(cache != null)
			cache.setCached(key, flag);
	}
	/**
	 * Returns true when the URI is already pending, already cached with an existing file, or newly
	 * queued. Returns false with no map, an empty URI, or no connectivity. A foreground hold is
	 * always taken first and given back at the end unless the URI is now pending. Example: a
	 * cached file that exists, with overwrite false, is set READY, ALREADY_IN_CACHE is broadcast,
	 * and the hold is released at once.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay,
			PendingIntent autoplayIntent)
	{
		boolean started = false;

		if(isPending(fromUri) == true)
			started = true;
		else
		{
			//Always start the foreground service first
			{
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				showForegroundNotification(notification);
			}

			if(cache != null)
			{
				if(fromUri != null && fromUri.length() > 0)
				{
					boolean ok = true;

					// A cached flag whose file is missing falls through to a fresh download.
					if(overwrite == false && cache.isCached(fromUri) == true)
					{
						String filePath = cache.getFilePath(fromUri);

						File file = new File(filePath);
						if(file.exists() == true)
						{
							cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);

							broadcastAlreadyCached(fromUri, filePath);

							ok = false;
							started = true;
						}
					}

					if(ok == true)
					{
						// ConnectivityChecker gets its context in onCreate.
						if(ConnectivityChecker.isAvailable() == true)
						{
							cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

							File dir = new File(cache.getDirectory());

							dir.mkdirs();

							// The file name is stored on the item first, so the getFilePath call
							// below returns the new file's location.
							String fileName = cache.createFileName(fromUri);

							cache.setFileName(fromUri, fileName);

							Intent intent = new Intent(this, FileDownloader.class);
							intent.putExtra(EXTRA_FROM_URI, fromUri);
							intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
							intent.putExtra("com.normerio.Maroon5MemoriesSong.extra.ACCEPT_HEADER", "audio/*");
							intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
							// Results echo this name back, and the receivers compare it with
							// currentFileName to decide fromCurrentCache.
							intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
							intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
							if(autoplayIntent != null)
								intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
							// The overwrite argument only affects the cached check above; the
							// downloader always receives false.
							intent.putExtra(EXTRA_OVERWRITE, false);
							ArrayList<String> list = new ArrayList<String>();
							list.add("text/html");
							intent.putStringArrayListExtra("com.normerio.Maroon5MemoriesSong.extra.UNACCEPTABLE_MIME_TYPES",
									list);
							startService(intent);

							addPending(fromUri);

							started = true;
						}
					}
				}
			}

			// Only a queued download holds the foreground until its result releases it.
			if(isPending(fromUri) == false)
				releaseForeground();
		}

		return started;
	}
	public final String getCacheDirectory()
	{
		String val = "";

		if(cache != null)
			val = cache.getDirectory();

		return val;
	}
	final void broadcastDeleted(String id, String path)
	{
		Intent intent2 = new Intent();
		intent2.setAction(ACTION_DELETED);
		intent2.addCategory(BROADCAST_CATEGORY);
		intent2.putExtra(EXTRA_FROM_URI, id);
		intent2.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent2);
	}
	/**
	 * Generic error broadcast with an empty EXTRA_FILE, as opposed to broadcastErrorMessage.
	 */
	final void broadcastError()
	{
		Intent intent2 = new Intent();
		intent2.setAction(ACTION_ERROR);
		intent2.addCategory(BROADCAST_CATEGORY);
		intent2.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent2);
	}

	/**
	 * Precondition: fileName is not null, since length() is called on it first. Starts the loader
	 * in merge mode unless the name was flagged not found or is the current file; the result
	 * arrives through AudioCacheLoaderReceiver.
	 */
	public final void mergeAndDelete(String fileName)
	{
		if(fileName.length() > 0)
		{
			boolean notFound = false;

			if(fileName.length() > 0)
			{
				SharedPreferences preferences = getSharedPreferences(NAME, MODE_PRIVATE);
				if(preferences != null)
					notFound = preferences.getBoolean(MERGE_NOT_FOUND_PREFIX + fileName, false);
			}

			if(notFound == false && fileName.equals(currentFileName) == false)
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);

				intent.putExtra(EXTRA_FILENAME, fileName);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

				startService(intent);
			}
		}
	}
	final void broadcastErrorMessage(String file, String errorMessage)
	{
		Intent intent2 = new Intent();
		intent2.setAction(ACTION_ERROR);
		intent2.addCategory(BROADCAST_CATEGORY);
		intent2.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent2.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent2);
	}
	/**
	 * Precondition: fileName is not null. The current name gives no change. With a current name
	 * set, the current map is registered and saved under it, then the target is switched to
	 * without merging. With no current name yet, items added before any file was chosen are merged
	 * into the target.
	 */
	public final void switchFile(String fileName)
	{
		if(fileName.length() > 0)
		{
			boolean switchNeeded = true;

			if(cache != null)
			{
				if(fileName.equals(currentFileName) == true)
					switchNeeded = false;

				if(switchNeeded == true)
				{
					if(currentFileName != null && currentFileName.length() > 0)
					{
						AudioCacheService.registerCache(currentFileName, cache);

						// The old map stays registered, so switching back finds it through
						// getCache without a load.
						saveFile(currentFileName);
					}
					else
					{
						//No current file yet, keep the items of the current cache
						switchCache(fileName, true);

						return;
					}
				}
			}

			// Also reached when the map is null, e.g. after onDestroy, switching without a merge.
			if(switchNeeded == true)
				switchCache(fileName, false);
		}
	}
	/**
	 * A null key or no pending set gives false.
	 */
	final boolean isPending(String key)
	{
		boolean found = false;

		if(pendingDownloads != null && key != null)
			if(pendingDownloads.contains(key) == true)
				found = true;

		return found;
	}

	/**
	 * A plain download with no overwrite and no autoplay intent.
	 */
	public final boolean enqueueDownload(String fromUri)
	{
		return download(fromUri, false, false, null);
	}
	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request. The status and pending set here
	 * change only when a CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String key)
	{
		if(cache != null)
		{
			if(key != null && key.length() > 0)
			{
				CacheItem.CacheItemStatus status = cache.getStatus(key);

				if(status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
				{
					Intent intent = new Intent("com.normerio.Maroon5MemoriesSong.FileDownloader.action.CANCEL",
							null, getApplicationContext(), FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, key);
					intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
					intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
					startService(intent);
				}
			}
		}
	}
	/**
	 * Returns true for any cached URI, before an asynchronous delete finishes. A file already gone
	 * is reset at once without a DELETED broadcast. A cached item with an empty path returns true
	 * with no change.
	 */
	public final boolean deleteCached(final String uri)
	{
		boolean ok = false;

		if(cache != null)
		{
			if(uri != null && uri.length() > 0)
			{
				{
					if(cache.isCached(uri) == true)
					{
						final String path = cache.getFilePath(uri);
						if(path != null && path.length() > 0)
						{
							File file = new File(path);
							if(file.exists() == false)
							{
								cache.setCached(uri, false);

								cache.setStatus(uri, CacheItem.CacheItemStatus.READY);
							}
							else
							{
								// Runs after the FileDeleter finishes. The flags are reset and
								// DELETED is broadcast only on success; failure broadcasts an
								// error with the path.
								FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override
									public final void onDeleted(boolean success)
									{
										if(success == true)
										{
											cache.setCached(uri, false);
											cache.setStatus(uri, CacheItem.CacheItemStatus.READY);

											broadcastDeleted(uri, path);
										}
										else
											broadcastErrorMessage(uri,
													getString(R.string.unable_to_delete_file, path));
									}
								});
								deleter.execute(path);
							}
						}

						ok = true;
					}
				}
			}
		}

		return ok;
	}
	/**
	 * With no map, an empty item is returned instead of null.
	 */
	public final CacheItem getCacheItem(String key)
	{
		CacheItem item;
		if(cache != null)
			item = cache.getItem(key);
		else
			item = CacheItem.empty();
		return item;
	}
	public final boolean hasItem(String key)
	{
		boolean b = false;
		if(cache != null)
			b = cache.hasItem(key);
		return b;
	}
	public final boolean isCached(String key)
	{
		boolean b = false;
		if(cache != null)
			b = cache.isCached(key);
		return b;
	}
	public final String getFilePath(String key)
	{
		String path = "";

		if(cache != null)
			path = cache.getFilePath(key);

		return path;
	}
	public final String getFileName(String uri)
	{
		String fileName = "";

		if(cache != null)
			fileName = cache.getFileName(uri);

		return fileName;
	}
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}
	final void broadcastLoaded(String fileName)
	{
		{
			Intent intent2 = new Intent();
			intent2.setAction(ACTION_LOADED);
			intent2.addCategory(BROADCAST_CATEGORY);
			intent2.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(intent2);
		}
	}
	final void broadcastCancelled(String fileName)
	{
		{
			Intent intent2 = new Intent();
			intent2.setAction(ACTION_CANCELLED);
			intent2.addCategory(BROADCAST_CATEGORY);
			intent2.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(intent2);
		}
	}
	/**
	 * Shared statics (ConnectivityChecker.context, AudioCacheMap.directory) are set before any map
	 * use. Each receiver is registered only once, and the saving and loading names are reset to
	 * empty.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityChecker.context = getApplicationContext();
		// The trailing separator lets file names be appended directly to the directory.
		AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath() + File.separator;

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
		cache.statusListener = statusListener;

		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.normerio.Maroon5MemoriesSong.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.normerio.Maroon5MemoriesSong.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.normerio.Maroon5MemoriesSong.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.normerio.Maroon5MemoriesSong.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.normerio.Maroon5MemoriesSong.FileDownloader.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if(saverReceiver == null)
		{
			//Register saver receiver
			IntentFilter filter = new IntentFilter("com.normerio.Maroon5MemoriesSong.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.normerio.Maroon5MemoriesSong.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.normerio.Maroon5MemoriesSong.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);

			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);

				savingFileName = "";
			}
		}

		if(loaderReceiver == null)
		{
			//Register loader receiver
			IntentFilter filter = new IntentFilter("com.normerio.Maroon5MemoriesSong.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.normerio.Maroon5MemoriesSong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.normerio.Maroon5MemoriesSong.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.normerio.Maroon5MemoriesSong.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);

				loadingFileName = "";
			}
		}

		if(updaterReceiver == null)
		{
			//Register updater receiver
			IntentFilter filter = new IntentFilter("com.normerio.Maroon5MemoriesSong.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.normerio.Maroon5MemoriesSong.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.normerio.Maroon5MemoriesSong.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	/**
	 * The intent must carry an action, because action.equals is called on it. START_NOT_STICKY
	 * means the system does not recreate the service after a kill unless start requests are
	 * pending. START and SET_ITEM are accepted and do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		final String action = intent.getAction();
		if(action.equals(ACTION_START) == true)
		{
		}
		else if(action.equals(ACTION_SAVE_CACHE) == true)
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name falls back to the current file; when both are empty, saveCache ignores
			// the request.
			if((fileName == null || fileName.length() == 0) &&
					(currentFileName != null && currentFileName.length() > 0))
				fileName = currentFileName;

			boolean changedOnly = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With ONLY_IF_CHANGED, the save is skipped unless a change came after the last
			// confirmed save.
			if(changedOnly == false || hasChanges() == true)
				saveFile(fileName);
		}
		else if(action.equals(ACTION_LOAD_CACHE) == true)
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if((fileName == null || fileName.length() == 0) &&
					(currentFileName != null && currentFileName.length() > 0))
				fileName = currentFileName;

			loadCache(fileName);
		}
		else if(action.equals(ACTION_SET_ITEM) == true)
		{
		}
		else if(action.equals(ACTION_DOWNLOAD) == true)
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			download(fromUri, intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		else if(action.equals(ACTION_DELETE) == true)
		{
			String key = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(key);
		}

		return START_NOT_STICKY;
	}
	/**
	 * The receivers are unregistered first, so worker results arriving later no longer touch this
	 * instance. The final saveIfChanged still starts the saver, but its SAVED result is not seen
	 * here. Listeners are detached from the map, which may stay in the static registry.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if(cache != null)
		{
			cache.statusListener = null;
			cache.removalListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the platform call onRebind for later binds instead of onBind.
		return true;//Allow rebinding
	}
}
