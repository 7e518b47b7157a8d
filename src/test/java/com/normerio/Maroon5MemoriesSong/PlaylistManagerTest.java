/*
 * Exercises the playlist managers, each a service driven by intents whose action names are built
 * from that manager's own prefix, and checks the broadcasts they send back. record subscribes to
 * the five result broadcasts for a prefix. intent and expandIntent build LOAD, SAVE, CANCEL and
 * EXPAND requests that carry a file name and, for EXPAND, the playlist resource arrays. The tests
 * start a request through the host, wait for a named broadcast, then read its extras and the
 * manager's static playlist, and check that the same playlist reaches AudioService. Other tests
 * call Playlist.PlaylistFile and PlaylistExpander directly, or read the status that a manager
 * keeps in shared preferences.
 */
package com.normerio.Maroon5MemoriesSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extra keys share this one fixed prefix across every manager, while action names use each
	 * manager's own prefix.
	 */
	private static final String EXTRA = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.";
	private final Host host;

	public PlaylistManagerTest() throws Exception
	{
		host = new Host();
	}

	private List<Intent> record(String prefix)
	{
		// Each broadcast action is the manager prefix plus "broadcast." and a suffix; the tests
		// pass only the suffix, such as "PLAYLIST_SAVED", to host.await.
		return host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}
	private Intent intent(String prefix, String action, Class<?> manager, String fileName)
	{
		// The intent is explicit, naming the manager class, so the action string only picks the
		// operation within that manager.
		return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", fileName);
	}
	private Intent expandIntent(String prefix, Class<?> manager, String fileName)
	{
		// SAVE_AFTER_EXPANDING makes the manager also save after expanding, which the expand test
		// sees as a second broadcast, PLAYLIST_SAVED.
		return intent(prefix, "EXPAND", manager, fileName)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}
	private static Playlist playlist(String id, String title)
	{
		Playlist playlist = new Playlist();
		playlist.id = id;
		playlist.title = title;
		return playlist;
	}
	private void writeFile(String name, String text) throws Exception
	{
		try(FileOutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE))
		{
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void saveThenLoadReadsThePlaylistBack() throws Exception
	{
		String prefix = Audioplayer_1582684681_b9b919ca11_PlaylistManager.getPrefix();
		List<Intent> got = record(prefix);
		Playlist playlist = playlist("p1", "First");
		playlist.tracks.add(new AudioItem("Song", "http://127.0.0.1/song.mp3", "A song", "audio"));
		// SAVE writes the manager's current playlist, so it has to be set before the request.
		Audioplayer_1582684681_b9b919ca11_PlaylistManager.setCurrentPlaylist(playlist);

		host.start(intent(prefix, "SAVE", Audioplayer_1582684681_b9b919ca11_PlaylistManager.class, "saved.json"));
		assertEquals("saved.json", host.await(got, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		// Clearing the current playlist before LOAD ensures that the fields checked next come from
		// the file, not from memory.
		Audioplayer_1582684681_b9b919ca11_PlaylistManager.setCurrentPlaylist(null);
		host.start(Audioplayer_1582684681_b9b919ca11_PlaylistManager.createLoadIntent(host.app, "saved.json"));
		Intent loaded = host.await(got, "PLAYLIST_LOADED");
		assertEquals("saved.json", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A successful load leaves the stored status at FRESH.
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1582684681_b9b919ca11_PlaylistManager.getStatus(host.app));
		Playlist read = Audioplayer_1582684681_b9b919ca11_PlaylistManager.getCurrentPlaylist();
		assertEquals("First", read.title);
		assertEquals("http://127.0.0.1/song.mp3", read.tracks.get(0).file);
		assertEquals("A song", read.tracks.get(0).description);
		// The loaded playlist is handed on to AudioService; this check uses equals, while the
		// expand tests require the very same object.
		assertEquals(read, AudioService.playlist);
	}

	@Test
	public void expandBuildsOneTrackPerFileAndSavesItForTheNextLoad() throws Exception
	{
		String prefix = Audioplayer_1582686034_43b4a6c728_PlaylistManager.getActionPrefix();
		List<Intent> got = record(prefix);
		Playlist source = playlist("p2", "Second");
		// sourceFiles must survive both expansion and the save that follows it.
		source.sourceFiles = "shipped files";
		Audioplayer_1582686034_43b4a6c728_PlaylistManager.setSharedPlaylist(source);

		host.start(expandIntent(prefix, Audioplayer_1582686034_43b4a6c728_PlaylistManager.class, "expanded.json"));
		// The id comes from the shared playlist, while the tracks come from the resource arrays:
		// three entries give three tracks.
		assertEquals("p2", host.await(got, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// This second broadcast comes from SAVE_AFTER_EXPANDING; the load below depends on that
		// saved file existing.
		host.await(got, "PLAYLIST_SAVED");
		Playlist expanded = Audioplayer_1582686034_43b4a6c728_PlaylistManager.getSharedPlaylist();
		assertEquals("Second", expanded.title);
		assertSame(expanded, AudioService.playlist);
		assertEquals("shipped files", expanded.sourceFiles);
		assertEquals(3, expanded.tracks.size());
		assertEquals("Placeholder Two", expanded.tracks.get(1).title);
		assertEquals("http://localhost:8000/track2.mp3", expanded.tracks.get(1).file);
		assertEquals("Second placeholder track", expanded.tracks.get(1).description);
		assertEquals("audio", expanded.tracks.get(1).trackType);

		// Another manager reads the saved file back with the same tracks.
		String prefix2 = Audioplayer_1582687347_64f6556a66_PlaylistManager.getActionPrefix();
		List<Intent> got2 = record(prefix2);
		// A different manager with its own prefix reads the file, so the saved format is shared
		// between managers.
		host.start(Audioplayer_1582687347_64f6556a66_PlaylistManager.createLoadIntent(host.app, "expanded.json"));
		assertEquals("p2", host.await(got2, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist read = Audioplayer_1582687347_64f6556a66_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, read.tracks.size());
		assertEquals("Placeholder Three", read.tracks.get(2).title);
		assertEquals("shipped files", read.sourceFiles);
	}

	@Test
	public void loadTellsMissingStaleFailedAndUnnamedFilesApart() throws Exception
	{
		String prefix = Audioplayer_1582688901_f5a8387085_PlaylistManager.getPackagePrefix();
		Class<?> manager = Audioplayer_1582688901_f5a8387085_PlaylistManager.class;
		List<Intent> got = record(prefix);
		// One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
		long day = 86400000L;

		host.start(Audioplayer_1582688901_f5a8387085_PlaylistManager.createLoadIntent(host.app, "none.json"));
		assertEquals("NOT_FOUND", host.await(got, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// The file was saved two days ago and the limit is one day, so the load reports STALE.
		writeFile("old.json", "{\"id\":\"p3\",\"saved\":" + (System.currentTimeMillis() - 2 * day) + "}");
		host.start(intent(prefix, "LOAD", manager, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", day));
		assertEquals("STALE", host.await(got, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// Without an age limit the same file is fresh.
		host.start(Audioplayer_1582688901_f5a8387085_PlaylistManager.createLoadIntent(host.app, "old.json"));
		assertEquals("p3", host.await(got, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A time in the future is stale too, and with no max age given the limit is a day.
		writeFile("future.json", "{\"id\":\"p3\",\"saved\":" + (System.currentTimeMillis() + day) + "}");
		host.start(intent(prefix, "LOAD", manager, "future.json"));
		assertEquals("STALE", host.await(got, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// A file that does not parse is not loaded: a loading error, in each manager.
		writeFile("broken.json", "not a playlist");
		host.start(Audioplayer_1582688901_f5a8387085_PlaylistManager.createLoadIntent(host.app, "broken.json"));
		assertEquals("ERROR_LOADING", host.await(got, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// After a failed load, isLoading is false again, so the status does not stay in progress.
		assertFalse(Audioplayer_1582688901_f5a8387085_PlaylistManager.isLoading(host.app));
		for(Intent load : new Intent[] {Audioplayer_1582684681_b9b919ca11_PlaylistManager.createLoadIntent(host.app, "broken.json"),
				Audioplayer_1582686034_43b4a6c728_PlaylistManager.createLoadIntent(host.app, "broken.json"),
				Audioplayer_1582687347_64f6556a66_PlaylistManager.createLoadIntent(host.app, "broken.json")})
		{
			// Each load action is the manager prefix plus "action.LOAD", so removing that suffix
			// leaves the prefix to record with.
			List<Intent> other = record(load.getAction().replace("action.LOAD", ""));
			host.start(load);
			assertEquals("ERROR_LOADING", host.await(other, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		}

		// An empty file name is reported as an ERROR broadcast with ERROR_LOADING, not as
		// PLAYLIST_NOT_LOADED like the failures above.
		host.start(intent(prefix, "LOAD", manager, ""));
		assertEquals("ERROR_LOADING", host.await(got, "ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	private void expandGivesTheAudioServiceTheResult(String prefix, Class<?> manager, Callable<Playlist> current) throws Exception
	{
		List<Intent> got = record(prefix);
		// Expansion with an empty file name still succeeds, and only PLAYLIST_EXPANDED is awaited
		// before the playlist is read.
		host.start(expandIntent(prefix, manager, ""));
		host.await(got, "PLAYLIST_EXPANDED");
		assertEquals(3, current.call().tracks.size());
		// current is called after the broadcast, so it reads the manager's playlist after the
		// expansion.
		assertSame(current.call(), AudioService.playlist);
	}
	@Test
	public void eachManagerGivesTheAudioServiceTheExpandedPlaylist() throws Exception
	{
		// Each manager needs a current playlist before EXPAND;
		// expandAndSaveWithoutAPlaylistAreErrors shows that expanding without one fails.
		Audioplayer_1582684681_b9b919ca11_PlaylistManager.setCurrentPlaylist(playlist("p7", "Seventh"));
		expandGivesTheAudioServiceTheResult(Audioplayer_1582684681_b9b919ca11_PlaylistManager.getPrefix(),
				Audioplayer_1582684681_b9b919ca11_PlaylistManager.class, Audioplayer_1582684681_b9b919ca11_PlaylistManager::getCurrentPlaylist);
		Audioplayer_1582687347_64f6556a66_PlaylistManager.setCurrentPlaylist(playlist("p7", "Seventh"));
		expandGivesTheAudioServiceTheResult(Audioplayer_1582687347_64f6556a66_PlaylistManager.getActionPrefix(),
				Audioplayer_1582687347_64f6556a66_PlaylistManager.class, Audioplayer_1582687347_64f6556a66_PlaylistManager::getCurrentPlaylist);
		Audioplayer_1582688901_f5a8387085_PlaylistManager.setCurrentPlaylist(playlist("p7", "Seventh"));
		expandGivesTheAudioServiceTheResult(Audioplayer_1582688901_f5a8387085_PlaylistManager.getPackagePrefix(),
				Audioplayer_1582688901_f5a8387085_PlaylistManager.class, Audioplayer_1582688901_f5a8387085_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void expandAndSaveWithoutAPlaylistAreErrors() throws Exception
	{
		String prefix = Audioplayer_1582687347_64f6556a66_PlaylistManager.getActionPrefix();
		Class<?> manager = Audioplayer_1582687347_64f6556a66_PlaylistManager.class;
		List<Intent> got = record(prefix);
		Audioplayer_1582687347_64f6556a66_PlaylistManager.setCurrentPlaylist(null);

		host.start(expandIntent(prefix, manager, "x.json"));
		// Without a current playlist, EXPAND fails with an ERROR broadcast whose status is
		// ERROR_EXPANDING.
		assertEquals("ERROR_EXPANDING", host.await(got, "ERROR").getStringExtra(EXTRA + "STATUS"));
		host.start(intent(prefix, "SAVE", manager, "x.json"));
		assertEquals("ERROR_SAVING", host.await(got, "ERROR").getStringExtra(EXTRA + "STATUS"));
		// A playlist with no file name to save to.
		Audioplayer_1582687347_64f6556a66_PlaylistManager.setCurrentPlaylist(playlist("p4", "Fourth"));
		host.start(intent(prefix, "SAVE", manager, ""));
		assertEquals("ERROR_SAVING", host.await(got, "ERROR").getStringExtra(EXTRA + "STATUS"));
		// The failure is also stored: readStatus returns ERROR_SAVING afterwards, and the manager
		// no longer counts as saving or expanding.
		assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1582687347_64f6556a66_PlaylistManager.readStatus(host.app));
		assertFalse(Audioplayer_1582687347_64f6556a66_PlaylistManager.isSavingOrExpanding(host.app));
	}

	@Test
	public void cancelStopsLoadsAndExpansions() throws Exception
	{
		String prefix = Audioplayer_1582686034_43b4a6c728_PlaylistManager.getActionPrefix();
		Class<?> manager = Audioplayer_1582686034_43b4a6c728_PlaylistManager.class;
		List<Intent> got = record(prefix);
		Audioplayer_1582686034_43b4a6c728_PlaylistManager.setSharedPlaylist(playlist("p5", "Fifth"));

		// One CANCEL, sent with a null file name before any work starts, makes both the next LOAD
		// and the next EXPAND end as cancelled.
		host.start(intent(prefix, "CANCEL", manager, null));
		host.start(intent(prefix, "LOAD", manager, "any.json"));
		assertEquals("CANCELLED_LOADING", host.await(got, "ERROR").getStringExtra(EXTRA + "STATUS"));
		host.start(expandIntent(prefix, manager, "any.json"));
		Intent cancelled = host.await(got, "ERROR");
		assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
		// The cancelled expansion still reports the id of the shared playlist.
		assertEquals("p5", cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void playlistFileAndExpanderStopWhenCancelled() throws Exception
	{
		writeFile("one.json", "{\"id\":\"p6\",\"saved\":1}");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		// With cancelMode set before load, the existing file is not read: load marks itself
		// cancelled and lastModified stays 0.
		file.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		file.load(host.app, "one.json");
		assertTrue(file.isCancelled());
		assertEquals(0L, file.lastModified);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p6", "Sixth");
		// A new expander is pending. After cancel, expand on two file names reports cancelled and
		// build returns a playlist with no tracks.
		assertTrue(expander.isPending());
		expander.cancel();
		assertTrue(expander.expand(new String[] {"a", "b"}, new String[0], new String[0], new String[0]).isCancelled());
		assertTrue(expander.build().tracks.isEmpty());

		try
		{
			// A missing file throws FileNotFoundException from PlaylistFile.load rather than
			// reporting a status.
			new Playlist.PlaylistFile().load(host.app, "missing.json");
			throw new AssertionError("loaded a missing file");
		}
		catch(FileNotFoundException expected)
		{
		}
	}

	@Test
	public void staticStatusChecksReadTheStoredStatus() throws Exception
	{
		// Writes STATUS straight into this manager's preferences file, named by package, screen
		// and ".PlaylistManager", without going through the manager.
		host.app.getSharedPreferences("com.normerio.Maroon5MemoriesSong.Audioplayer_1582688901_f5a8387085.PlaylistManager",
				Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		// For this manager, a stored EXPANDING status makes isExpanding, isLoading and isSaving
		// all true.
		assertTrue(Audioplayer_1582688901_f5a8387085_PlaylistManager.isExpanding(host.app));
		assertTrue(Audioplayer_1582688901_f5a8387085_PlaylistManager.isLoading(host.app));
		assertTrue(Audioplayer_1582688901_f5a8387085_PlaylistManager.isSaving(host.app));
		// A different manager reads its own preferences file, where no status was written, so
		// readStatus returns UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1582686034_43b4a6c728_PlaylistManager.readStatus(host.app));
	}
}
