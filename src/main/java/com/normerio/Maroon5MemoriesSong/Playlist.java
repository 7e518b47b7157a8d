/*
 * Holds one playlist's fields and tracks, plus two helpers that produce it. PlaylistFile turns a
 * Playlist into a JSON object, or reads that JSON from a private app file, and turns it back into
 * a Playlist. save stamps the JSON with the time it was saved. PlaylistExpander collects
 * AudioItems from parallel arrays, and build copies them with its fields into a new Playlist. Both
 * helpers expose volatile state flags and a cancel switch that another thread can read or set
 * while a load or an expansion runs.
 */
package com.normerio.Maroon5MemoriesSong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its fields, where its tracks came from, and its tracks. PlaylistFile reads and
 * writes one as JSON in the app's private files; PlaylistExpander builds one from string arrays.
 */
public class Playlist
{
	public String id, title, description, author, category, icon, version;
	public String sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes;
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	/**
	 * Loads or saves one playlist file. The file records the time it was saved, lastModified. A
	 * cancelMode of CANCELLED, set from another thread, stops a load between reads.
	 */
	public static class PlaylistFile
	{
		public enum CancelMode { NONE, CANCELLED }

		public volatile CancelMode cancelMode = CancelMode.NONE;
		public long lastModified;
		private JSONObject json;
		/**
		 * These are volatile so that another thread polling isLoading, isSaving or isFailed sees
		 * the latest value.
		 */
		private volatile boolean loading, saving, failed;

		public PlaylistFile()
		{
		}
		public PlaylistFile(Playlist playlist)
		{
			try
			{
				json = new JSONObject();
				// JSONObject.put with a null value removes the key, so null fields are left out of
				// the file and come back null through toPlaylist's optString defaults.
				for(String[] field : fields(playlist))
					json.put(field[0], field[1]);
				JSONArray tracks = new JSONArray();
				for(AudioItem item : playlist.tracks)
					tracks.put(new JSONObject().put("title", item.title).put("file", item.file)
							.put("description", item.description).put("trackType", item.trackType));
				json.put("tracks", tracks);
			}
			catch(JSONException e)
			{
				// A JSONException here is not thrown on; it shows only through isFailed().
				failed = true;
			}
		}
		private static String[][] fields(Playlist p)
		{
			return new String[][] { {"id", p.id}, {"title", p.title}, {"description", p.description},
					{"author", p.author}, {"category", p.category}, {"icon", p.icon}, {"version", p.version},
					{"sourceFiles", p.sourceFiles}, {"sourceTitles", p.sourceTitles},
					{"sourceDescriptions", p.sourceDescriptions}, {"sourceTrackTypes", p.sourceTrackTypes} };
		}

		/**
		 * FileNotFoundException when the file is missing, IOException when it can't be read. A
		 * file that reads but does not parse leaves isFailed() true.
		 */
		public void load(Context context, String name) throws IOException
		{
			loading = true;
			try
			{
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				InputStream in = context.openFileInput(name);
				try
				{
					byte[] buffer = new byte[4096];
					// The loop's update step writes each chunk only after the body has checked for
					// cancellation. A cancelled load therefore returns with json unchanged, failed
					// still false and loading cleared by the finally.
					for(int n; (n = in.read(buffer)) > 0; text.write(buffer, 0, n))
						if(isCancelled() == true)
							return;
				}
				finally
				{
					in.close();
				}
				json = new JSONObject(text.toString("UTF-8"));
				// A parsed file with no "saved" number makes getLong throw, which marks failed
				// even though json was already replaced.
				lastModified = json.getLong("saved");
			}
			catch(JSONException e)
			{
				failed = true;
			}
			finally
			{
				loading = false;
			}
		}
		public void save(Context context, String name) throws IOException
		{
			saving = true;
			try
			{
				// json must already be set, by the Playlist constructor or by a load. The stamp
				// goes into json before writing, so the file and lastModified agree.
				lastModified = System.currentTimeMillis();
				json.put("saved", lastModified);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
			}
			catch(JSONException e)
			{
				// JSON errors reach callers as IOException, so save has one failure type.
				throw new IOException(e);
			}
			finally
			{
				saving = false;
			}
		}
		public Playlist toPlaylist(Context context)
		{
			Playlist playlist = new Playlist();
			// Missing playlist fields become null here, while the track fields below use optString
			// with no default and become "" when absent.
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.category = json.optString("category", null);
			playlist.icon = json.optString("icon", null);
			playlist.version = json.optString("version", null);
			playlist.sourceFiles = json.optString("sourceFiles", null);
			playlist.sourceTitles = json.optString("sourceTitles", null);
			playlist.sourceDescriptions = json.optString("sourceDescriptions", null);
			playlist.sourceTrackTypes = json.optString("sourceTrackTypes", null);
			JSONArray tracks = json.optJSONArray("tracks");
			for(int i = 0; tracks != null && i < tracks.length(); i++)
			{
				JSONObject track = tracks.optJSONObject(i);
				playlist.tracks.add(new AudioItem(track.optString("title"), track.optString("file"),
						track.optString("description"), track.optString("trackType")));
			}
			return playlist;
		}
		public boolean isCancelled()
		{
			return cancelMode == CancelMode.CANCELLED;
		}
		public boolean isFailed()
		{
			return failed;
		}
		public boolean isLoading()
		{
			return loading;
		}
		public boolean isSaving()
		{
			return saving;
		}
	}

	/**
	 * Builds a playlist with one track per entry of the files array. The managers set the fields
	 * that the new playlist copies from its source.
	 */
	public static class PlaylistExpander
	{
		public String description, author, category, icon, version;
		public String sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes;
		private final String id, title;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile boolean pending = true, running, cancelled;

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// pending turns false for good on the first expand; running is true only while this
			// loop runs.
			pending = false;
			running = true;
			// cancel() from another thread stops the loop between tracks, and the tracks already
			// added stay and still go into build().
			for(int i = 0; i < files.length && cancelled == false; i++)
				tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
			running = false;
			return this;
		}
		private static String at(String[] values, int i)
		{
			// Shorter side arrays are padded with "": with 3 files and 1 title, tracks 1 and 2 get
			// the title "".
			return (i < values.length) ? values[i] : "";
		}
		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.icon = icon;
			playlist.version = version;
			playlist.sourceFiles = sourceFiles;
			playlist.sourceTitles = sourceTitles;
			playlist.sourceDescriptions = sourceDescriptions;
			playlist.sourceTrackTypes = sourceTrackTypes;
			// The expander keeps its own list, so build() can be called again, and each playlist
			// gets its own list of the same AudioItem objects.
			playlist.tracks.addAll(tracks);
			return playlist;
		}
		public void cancel()
		{
			cancelled = true;
		}
		public boolean isCancelled()
		{
			return cancelled;
		}
		public boolean isPending()
		{
			return pending;
		}
		public boolean isRunning()
		{
			return running;
		}
	}
}
