package com.normerio.Maroon5MemoriesSong;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a track's cached file on its own thread and hands the callback what it found: track data
 * for a file it read, null data for a track that has no cached file (path null). A cached file
 * that is gone is status -1, one that can't be read is status -3; each is followed by null data.
 * A cancelled lookup calls back no more.
 */
public class TrackInfoLookup extends Thread
{
	public interface TrackCallback
	{
		void onTrackData(TrackData data);
		void onStatus(String path, int status);
	}

	private final String path;
	private final TrackCallback callback;
	private volatile boolean cancelled;

	public TrackInfoLookup(String path, TrackCallback callback)
	{
		this.path = path;
		this.callback = callback;
	}
	public void cancel()
	{
		cancelled = true;
	}
	@Override
	public void run()
	{
		TrackData data = null;
		if(path != null)
		{
			if(new File(path).exists() == false)
				status(-1);
			else
				try
				{
					data = new TrackData(path, readTag());
				}
				catch(IOException e)
				{
					status(-3);
				}
		}
		if(cancelled == false)
			callback.onTrackData(data);
	}
	private void status(int status)
	{
		if(cancelled == false)
			callback.onStatus(path, status);
	}
	private byte[] readTag() throws IOException
	{
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try
		{
			if(file.length() < 128)
				return null;
			byte[] tag = new byte[128];
			file.seek(file.length() - 128);
			file.readFully(tag);
			return tag;
		}
		finally
		{
			file.close();
		}
	}
}
