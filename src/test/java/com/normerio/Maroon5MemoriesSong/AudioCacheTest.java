/*
 * Robolectric tests of the audio cache as the app drives it: AudioCacheService, its download and
 * load tasks, and AudioCacheMap. Host runs started services and the main looper. Most tests first
 * make their own map file current, then call service methods and wait, through Host.await, for
 * local broadcasts recorded in got. They then check files on disk, cache item states and
 * notifications. Each await removes the broadcast it matched, so a later await for the same action
 * needs a new broadcast.
 */
package com.normerio.Maroon5MemoriesSong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	private final Host host;
	private final AudioCacheService service;
	private final TrackServer server;
	private final List<Intent> got;

	public AudioCacheTest() throws Exception
	{
		host = new Host();
		service = host.cache;
		server = new TrackServer();
		// await matches these by the end of the action name, so "ERROR" or "PROGRESS" picks out
		// the right one.
		got = host.record(AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED,
				AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_DELETED,
				AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED,
				"com.normerio.Maroon5MemoriesSong.FileDownloader.broadcast.PROGRESS");
	}
	@After
	public void stopServer()
	{
		server.close();
	}

	/** Makes the file current in the service; a new file is not found. */
	private void switchToNewFile(String fileName) throws Exception
	{
		service.switchFile(fileName);
		// A file that does not exist yet is expected to end in an ERROR broadcast. Awaiting it
		// here takes it out of got, so later ERROR checks see only their own.
		host.await(got, "ERROR");
	}
	private String download(String name) throws Exception
	{
		String url = server.url(name);
		assertTrue(service.enqueueDownload(url));
		// enqueueDownload must accept the URL, and a DOWNLOADED broadcast for that same URL must
		// follow.
		assertEquals(url, host.await(got, "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		return url;
	}

	@Test
	public void downloadsATrackIntoTheCacheAndSavesTheMap() throws Exception
	{
		switchToNewFile("download.json");
		String url = server.url("slow.mp3");
		assertTrue(service.enqueueDownload(url));
		// The checks below run after the first PROGRESS broadcast and before server.release(),
		// while the item is still DOWNLOADING.
		host.await(got, "PROGRESS");
		Notification progress = shadowOf((NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		assertEquals(TrackServer.TRACK.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(512, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, service.getCacheItem(url).status);

		server.release();
		String path = host.await(got, "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// The DOWNLOADED broadcast's target path must be the service's path for the URL, lie
		// inside the cache directory and hold exactly the served bytes.
		assertEquals(service.getFilePath(url), path);
		assertTrue(path.startsWith(service.getCacheDirectory()));
		assertArrayEquals(TrackServer.TRACK, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem(url).status);

		// The last download's end saves the map.
		assertEquals("download.json", host.await(got, "SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		// Reading the saved file back shows the download was written to disk, not only kept in
		// memory.
		assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("download.json"), 10).isCached(url));
	}

	@Test
	public void refusesCachedUnreachableAndUnacceptableTracks() throws Exception
	{
		switchToNewFile("refuse.json");
		String url = download("track.mp3");
		assertTrue(service.enqueueDownload(url));
		// A second request for a cached URL is accepted but answered with ALREADY_IN_CACHE, and
		// the service leaves the foreground.
		assertEquals(url, host.await(got, "ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(shadowOf(service).isForegroundStopped());

		service.enqueueDownload(server.url("page.mp3"));
		// The expected texts are the IOException messages FileDownloader builds for an
		// unacceptable MIME type and for an HTTP status of 400 or more.
		assertEquals("Unacceptable MIME type text/html", host.await(got, "ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(server.url("page.mp3")).status);
		service.enqueueDownload(server.url("missing.mp3"));
		assertEquals("HTTP 404 Not Found", host.await(got, "ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));

		// With no active network, ConnectivityChecker.isAvailable() is false, so the enqueue is
		// refused, no item is created and the service is out of the foreground.
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.enqueueDownload(server.url("other.mp3")));
		// A condition that is already true runs exactly one pass: start the queued services, then
		// idle the main looper.
		host.runUntil(() -> true);
		assertFalse(service.hasItem(server.url("other.mp3")));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		switchToNewFile("cancel.json");
		String url = server.url("slow.mp3");
		service.enqueueDownload(url);
		host.await(got, "PROGRESS");
		// One Host pass after cancelDownload delivers the cancel before server.release(); the test
		// then waits for the CANCELLED status.
		service.cancelDownload(url);
		host.runUntil(() -> true);
		server.release();
		host.runUntil(() -> service.getCacheItem(url).status == CacheItem.CacheItemStatus.CANCELLED);
		assertFalse(service.isCached(url));
		// Neither the target nor its .part file may remain, which matches FileDownloader deleting
		// the part file on cancel.
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(new File(service.getFilePath(url) + ".part").exists());
	}

	@Test
	public void deletesACachedTrackOrSaysWhyNot() throws Exception
	{
		switchToNewFile("delete.json");
		String url = download("track.mp3");
		String path = service.getFilePath(url);
		assertTrue(service.deleteCached(url));
		assertEquals(path, host.await(got, "DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));

		// A folder with a file in it does not go.
		AudioCacheService.getCache("delete.json").setFileName("http://127.0.0.1/folder", "folder");
		service.setFlag("http://127.0.0.1/folder", true);
		File folder = new File(service.getCacheDirectory(), "folder");
		assertTrue(new File(folder, "inside").mkdirs());
		assertTrue(service.deleteCached("http://127.0.0.1/folder"));
		assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
				host.await(got, "ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertTrue(service.isCached("http://127.0.0.1/folder"));
	}

	@Test
	public void savedCacheLoadsInAFreshServiceAndMergesAnother() throws Exception
	{
		switchToNewFile("saved.json");
		AudioCacheService.getCache("saved.json").setFileName("http://127.0.0.1/a.mp3", "a.mp3");
		service.setFlag("http://127.0.0.1/a.mp3", true);
		host.start(new Intent("com.normerio.Maroon5MemoriesSong.AudioCache.action.SAVE_CACHE", null, host.app,
				AudioCacheService.class));
		host.await(got, "SAVED");

		// The service is destroyed and null is registered for saved.json, so the fresh service has
		// to read saved.json from disk.
		service.onDestroy();
		AudioCacheService.registerCache("saved.json", null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.switchFile("saved.json");
		assertEquals("saved.json", host.await(got, "LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(fresh.isCached("http://127.0.0.1/a.mp3"));
		assertEquals("a.mp3", fresh.getFileName("http://127.0.0.1/a.mp3"));

		// A second map file with only b cached: merging it keeps a, adds b, and the merged file is
		// then deleted from disk.
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setCached("http://127.0.0.1/b.mp3", true);
		other.write(host.app.getFileStreamPath("other.json"));
		fresh.mergeAndDelete("other.json");
		assertEquals("other.json", host.await(got, "LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(fresh.isCached("http://127.0.0.1/b.mp3"));
		assertTrue(fresh.isCached("http://127.0.0.1/a.mp3"));
		host.runUntil(() -> host.app.getFileStreamPath("other.json").exists() == false);
		fresh.mergeAndDelete("other.json");
		assertNull(shadowOf(host.app).getNextStartedService());

		// Switching to a missing file again ends in ERROR, as with the first switch in each test.
		fresh.switchFile("none.json");
		host.await(got, "ERROR");
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
	{
		// The download is enqueued while first.json is current and finishes after the switch to
		// second.json. Its result must be recorded in first.json's file, not in the now-current
		// map.
		switchToNewFile("first.json");
		String url = server.url("track.mp3");
		service.enqueueDownload(url);
		service.switchFile("second.json");
		assertEquals(url, host.await(got, "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertFalse(service.hasItem(url));
		AudioCacheMap first = AudioCacheMap.read(host.app.getFileStreamPath("first.json"), 10);
		assertTrue(first.isCached(url));
		assertEquals(service.getCacheDirectory() + first.getFileName(url), first.getFilePath(url));
	}

	@Test
	public void pastTheCapacityTheEldestCachedFileIsDeleted() throws Exception
	{
		switchToNewFile("capacity.json");
		File eldest = new File(service.getCacheDirectory(), "eldest.mp3");
		assertTrue(eldest.getParentFile().mkdirs() && eldest.createNewFile());
		AudioCacheService.getCache("capacity.json").setFileName("http://127.0.0.1/eldest.mp3", "eldest.mp3");
		service.setFlag("http://127.0.0.1/eldest.mp3", true);
		// With the eldest entry already in, adding getDefaultCacheSize() queued items overflows
		// the map by one, which must evict the eldest entry and delete its file.
		for(int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
			service.setStatus("http://127.0.0.1/" + i, CacheItem.CacheItemStatus.QUEUED);
		assertEquals("http://127.0.0.1/eldest.mp3", host.await(got, "DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertFalse(eldest.exists());
		assertFalse(service.hasItem("http://127.0.0.1/eldest.mp3"));
	}

	@Test
	public void mapKeepsLeastRecentlyUsedOrderAndTellsChanges() throws Exception
	{
		final List<String> told = new ArrayList<>();
		// Capacity 2. b is told once, though it is set QUEUED twice. getStatus("a") makes a the
		// most recent, so adding c evicts b, which is not cached and reports no deletion. Adding d
		// then evicts a, which the deletion listener reports as "a false" before "d ERROR".
		AudioCacheMap map = new AudioCacheMap(2, (id, path, success) -> told.add(id + " " + success));
		map.statusListener = (name, status) -> told.add(name + " " + status);
		map.setCached("a", true);
		map.setStatus("b", CacheItem.CacheItemStatus.QUEUED);
		map.setStatus("b", CacheItem.CacheItemStatus.QUEUED);
		map.getStatus("a");
		map.setStatus("c", CacheItem.CacheItemStatus.QUEUED);
		assertTrue(map.hasItem("a"));
		assertFalse(map.hasItem("b"));
		map.setStatus("d", CacheItem.CacheItemStatus.ERROR);
		assertFalse(map.hasItem("a"));
		assertEquals("[b QUEUED, c QUEUED, a false, d ERROR]", told.toString());

		// For "a b.mp3", generated names end in _a_b.mp3 yet differ between hosts.
		assertTrue(map.createFileName("http://host/a b.mp3").endsWith("_a_b.mp3"));
		assertFalse(map.createFileName("http://host/a b.mp3").equals(map.createFileName("http://other/a b.mp3")));
		assertEquals("", map.getFilePath("unknown"));

		// After the merge, c has the other map's DOWNLOADING status in place of its own QUEUED.
		AudioCacheMap newer = new AudioCacheMap(2, null);
		newer.setStatus("c", CacheItem.CacheItemStatus.DOWNLOADING);
		map.merge(newer);
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, map.getStatus("c"));
	}

	@Test
	public void receiversIgnoreResultsForOtherFiles() throws Exception
	{
		switchToNewFile("current.json");
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
		// Broadcasts naming a file other than the current one must change nothing: got stays
		// empty, no item is created and current.json stays registered.
		broadcasts.sendBroadcast(new Intent("com.normerio.Maroon5MemoriesSong.AudioCacheLoader.broadcast.LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, "stray.json"));
		broadcasts.sendBroadcast(new Intent("com.normerio.Maroon5MemoriesSong.FileDownloader.broadcast.DOWNLOADING")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FROM_URI, "http://127.0.0.1/x")
				.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "stray.json"));
		host.runUntil(() -> true);
		assertTrue(got.isEmpty());
		assertFalse(service.hasItem("http://127.0.0.1/x"));
		assertNotNull(AudioCacheService.getCache("current.json"));

		// A finished load of another file does not stop that file from loading again.
		new AudioCacheMap(10, null).write(host.app.getFileStreamPath("other.json"));
		List<Intent> loaded = host.record("com.normerio.Maroon5MemoriesSong.AudioCacheLoader.broadcast.LOADED");
		Intent load = new Intent("com.normerio.Maroon5MemoriesSong.AudioCache.action.LOAD_CACHE", null, host.app,
				AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FILENAME, "other.json");
		host.start(load);
		host.await(loaded, "LOADED");
		// Once the first load has finished, the same request must start AudioCacheLoader again
		// instead of being treated as still running.
		host.start(load);
		assertEquals(AudioCacheLoader.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}
}
