/*
 * Drives the player screens under Robolectric against a local TrackServer, and checks what the
 * screens show and download. Each screen test builds an activity and runs the host until the list
 * shows the expected rows and the cache service is set. It then taps rows to read the track-info
 * alert, and long-presses rows to download, cancel or delete cached audio. The constructor starts
 * a fresh server for each test and records the cache service's downloaded and deleted broadcasts,
 * which download and the delete step wait on; stopServer closes the server after each test. The
 * remaining tests call TrackMetadata, TrackInfoLookup and ColumnGridLayoutManager directly,
 * without a screen.
 */
package com.normerio.Maroon5MemoriesSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
	private final Host host;
	private final TrackServer server;
	private final List<Intent> got;

	public PlayerScreenTest() throws Exception
	{
		host = new Host();
		server = new TrackServer();
		// Recording starts in the constructor, before any screen exists, so a broadcast sent while
		// a screen is still being set up is not missed.
		got = host.record(AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_DELETED);
	}
	@After
	public void stopServer()
	{
		// close also counts down the slow-track latch, so a handler still paused inside slow.mp3
		// does not hold the server for up to ten seconds.
		server.close();
	}

	private <T extends Audioplayer> T open(Class<T> screen, int rows) throws Exception
	{
		final T activity = Robolectric.buildActivity(screen).setup().get();
		// setup() alone is not enough: the condition waits for the exact row count and for
		// cacheService to be set. A screen showing more or fewer rows than expected keeps this
		// waiting.
		host.runUntil(() -> activity.list.getChildCount() == rows && activity.cacheService != null);
		return activity;
	}
	/** Opens the screen on a saved playlist of the test server's tracks. */
	private <T extends Audioplayer> T openOnServer(Class<T> screen) throws Exception
	{
		Playlist playlist = new Playlist();
		playlist.tracks.add(new AudioItem("Fast", server.url("track.mp3"), "Whole at once", "audio"));
		playlist.tracks.add(new AudioItem("Slow", server.url("slow.mp3"), "Half, then the rest", "audio"));
		// The playlist is saved under PLAYLIST_FILE before the activity is built, and open then
		// waits for exactly these two rows, not the three shipped ones.
		new Playlist.PlaylistFile(playlist).save(host.app, Audioplayer.PLAYLIST_FILE);
		return open(screen, 2);
	}
	private void download(Audioplayer activity, int row) throws Exception
	{
		// A long press on a row that is not cached starts its download; the wait ends at the next
		// DOWNLOADED broadcast recorded in got.
		activity.list.getChildAt(row).performLongClick();
		host.await(got, "DOWNLOADED");
	}
	/**
	 * Returns the message of the alert that replaces the progress dialog. It returns null when the
	 * progress dialog is still the latest and a toast appeared instead, which the tests treat as
	 * the unreadable-file case.
	 */
	private String tap(Audioplayer activity, int row) throws Exception
	{
		activity.list.getChildAt(row).performClick();
		// The progress dialog must already be showing right after the click, before the host runs
		// any pending work.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog == false
				|| ShadowToast.getLatestToast() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Any latest dialog that is not the progress dialog is cast to AlertDialog, so another
		// dialog type would fail here.
		return (dialog instanceof ProgressDialog) ? null : shadowOf((AlertDialog)dialog).getMessage().toString();
	}

	@Test
	public void opensTheShippedPlaylistAndShowsATrackThatIsNotDownloaded() throws Exception
	{
		Audioplayer_1582686034_43b4a6c728 activity = open(Audioplayer_1582686034_43b4a6c728.class, 3);
		assertEquals("Placeholder Two", ((TextView)activity.list.getChildAt(1)).getText().toString());
		// Waits until the screen has written its playlist file before tapping.
		host.runUntil(() -> host.app.getFileStreamPath(Audioplayer.PLAYLIST_FILE).exists());

		// A track that is not downloaded shows only the title and the URL.
		assertEquals("Placeholder One\nhttp://localhost:8000/track1.mp3", tap(activity, 0));
		assertTrue(activity.trackInfoReady);
	}

	@Test
	public void tapShowsTheTagOfADownloadedTrackOrSaysItsFileIsGone() throws Exception
	{
		Audioplayer_1582686034_43b4a6c728 activity = openOnServer(Audioplayer_1582686034_43b4a6c728.class);
		assertEquals("Fast\n" + server.url("track.mp3"), tap(activity, 0));
		download(activity, 0);
		// Once the track is cached, artist, album and year from the tag in TrackServer.TRACK sit
		// between the title and the URL. The playlist's "Fast" is shown, not the tag's "Tagged".
		assertEquals("Fast\nSome Artist\nSome Album\n1999\n" + server.url("track.mp3"), tap(activity, 0));

		// Deleting the cached file directly makes the next tap fail to read it, so no alert
		// appears and the toast carries unable_to_get_track_info.
		assertTrue(new File(activity.cacheService.getFilePath(server.url("track.mp3"))).delete());
		assertNull(tap(activity, 0));
		assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDownloadsCancelsAndDeletes() throws Exception
	{
		Audioplayer_1582686034_43b4a6c728 activity = openOnServer(Audioplayer_1582686034_43b4a6c728.class);
		final AudioCacheService cache = activity.cacheService;
		download(activity, 0);
		assertTrue(cache.isCached(server.url("track.mp3")));

		// The first long press starts the slow download, which TrackServer pauses after 512 bytes;
		// the second press, made while that download runs, cancels it.
		activity.list.getChildAt(1).performLongClick();
		activity.list.getChildAt(1).performLongClick();
		// A condition that is already true lets the host run its pending work, so both presses
		// take effect before the server sends the rest.
		host.runUntil(() -> true);
		// Releasing the latch lets the paused handler finish, so the download can end and report
		// CANCELLED.
		server.release();
		host.runUntil(() -> cache.getCacheItem(server.url("slow.mp3")).status == CacheItem.CacheItemStatus.CANCELLED);
		assertFalse(cache.isCached(server.url("slow.mp3")));

		// A long press on a row that is already cached deletes the file, which is answered by a
		// DELETED broadcast.
		activity.list.getChildAt(0).performLongClick();
		host.await(got, "DELETED");
		assertFalse(cache.isCached(server.url("track.mp3")));
	}

	@Test
	public void variant64f6ShowsTheTagWithTheDescription() throws Exception
	{
		Audioplayer_1582687347_64f6556a66 activity = openOnServer(Audioplayer_1582687347_64f6556a66.class);
		download(activity, 0);
		// This variant ends the message with the description instead of the URL.
		assertEquals("Fast\nSome Artist\nSome Album\n1999\nWhole at once", tap(activity, 0));
		assertTrue(activity.metadataLoaded);
	}

	@Test
	public void variantF5a8ShowsAnItemOrSaysItsFileIsGone() throws Exception
	{
		Audioplayer_1582688901_f5a8387085 activity = openOnServer(Audioplayer_1582688901_f5a8387085.class);
		// Before any download, this variant shows the URL and then the description, without the
		// title.
		assertEquals(server.url("slow.mp3") + "\nHalf, then the rest", tap(activity, 1));

		download(activity, 0);
		assertTrue(new File(activity.cacheService.getFilePath(server.url("track.mp3"))).delete());
		assertNull(tap(activity, 0));
		assertEquals(activity.cacheService.getFilePath(server.url("track.mp3")), activity.failedTrackPath);
		assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tagIsReadFromTheLast128Bytes()
	{
		// Bytes 1000 to 1127 of TRACK are the 128-byte ID3v1 tag built by TrackServer.track(). The
		// first 128 bytes are zeros with no "TAG" marker, so fromTag returns null for them, as it
		// does for null.
		byte[] tag = Arrays.copyOfRange(TrackServer.TRACK, 1000, 1128);
		TrackMetadata metadata = TrackMetadata.fromTag(tag);
		assertEquals("Tagged", metadata.title);
		assertEquals("Some Artist", metadata.artist);
		assertEquals("Some Album", metadata.album);
		assertEquals("1999", metadata.year);
		assertNull(TrackMetadata.fromTag(Arrays.copyOfRange(TrackServer.TRACK, 0, 128)));
		assertNull(TrackMetadata.fromTag(null));
	}

	@Test
	public void lookupReportsMissingAndUnreadableFiles() throws Exception
	{
		File folder = RuntimeEnvironment.getApplication().getFilesDir();
		File shortFile = new File(folder, "short.mp3");
		try(FileOutputStream out = new FileOutputStream(shortFile))
		{
			out.write(new byte[100]);
		}
		// A missing file reports status -1 and a folder reports status -3, each followed by null
		// data. A null path reports only null data. A 100-byte file, shorter than a tag, reports
		// data with its path and a null tag.
		assertEquals("[status -1, data null]", lookUp(new File(folder, "gone.mp3").getPath()));
		assertEquals("[status -3, data null]", lookUp(folder.getPath()));
		assertEquals("[data null]", lookUp(null));
		assertEquals("[data " + shortFile.getPath() + " null]", lookUp(shortFile.getPath()));
	}
	/**
	 * Runs TrackInfoLookup on the calling thread and returns the callbacks in arrival order, so
	 * each expected string fixes both which callbacks fire and their order.
	 */
	private static String lookUp(String path)
	{
		final List<String> calls = new ArrayList<>();
		new TrackInfoLookup(path, new TrackInfoLookup.TrackCallback()
		{
			@Override
			public void onTrackData(TrackData data)
			{
				calls.add((data == null) ? "data null" : "data " + data.path + " " + Arrays.toString(data.tag));
			}
			@Override
			public void onStatus(String failedPath, int status)
			{
				assertEquals(path, failedPath);
				calls.add("status " + status);
			}
		}).run();
		return calls.toString();
	}

	/**
	 * Lays out a RecyclerView at the given width with a base count of 3, attaches the manager, and
	 * returns the span count the manager then holds.
	 */
	private static int columnsFor(int width)
	{
		RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
		view.setLayoutManager(manager);
		view.layout(0, 0, width, 100);
		manager.onAttachedToWindow(view);
		return manager.getSpanCount();
	}
	@Test
	@Config(qualifiers = "w1200dp-h800dp-large-mdpi")
	public void largeScreenColumnsComeClosestToTheScreenWidthOverTheBaseCount()
	{
		// The comment's example: screen 1200, width 1000, base 3 stays at 3.
		assertEquals(3, columnsFor(1000));
		// The same large screen with a 1600-wide view rises to 4 columns.
		assertEquals(4, columnsFor(1600));
	}
	@Test
	@Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
	public void otherScreensKeepTheBaseCount()
	{
		// With the normal size qualifier, the base count of 3 holds even at width 1600.
		assertEquals(3, columnsFor(1600));
	}
}
