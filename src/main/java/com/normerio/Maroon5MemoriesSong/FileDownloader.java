/*
 * Runs one download request. It checks the HTTP status and the MIME type, then streams the body
 * into a sibling .part file and broadcasts progress after each chunk. Only then does it rename the
 * part file over the target. On cancellation or any IOException the part file is deleted, so the
 * target path never holds a partial body.
 */
package com.normerio.Maroon5MemoriesSong;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches EXTRA_FROM_URI over HTTP(S) into EXTRA_TO_PATH and says DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR (with EXTRA_ERROR_MESSAGE). An HTTP error or a MIME type on the
 * unacceptable list is an error. The file only takes its name once it is whole.
 */
public class FileDownloader extends AudioCacheTask
{
	public FileDownloader()
	{
		super("FileDownloader", AudioCacheService.EXTRA_FROM_URI, false);
	}

	@Override
	void handle(Intent request)
	{
		File to = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// Example: a target /cache/a.mp3 is written as /cache/a.mp3.part until the copy finishes.
		File part = new File(to.getPath() + ".part");
		broadcast("DOWNLOADING", request);
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(
					request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			String accept = request.getStringExtra("com.normerio.Maroon5MemoriesSong.extra.ACCEPT_HEADER");
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			try
			{
				int code = connection.getResponseCode();
				if(code >= 400)
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				// String.valueOf turns a missing content type into "null", and parameters after
				// ';' are dropped, so "text/html; charset=UTF-8" is compared as "text/html".
				String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
				ArrayList<String> unacceptable = request.getStringArrayListExtra(
						"com.normerio.Maroon5MemoriesSong.extra.UNACCEPTABLE_MIME_TYPES");
				if(unacceptable != null && unacceptable.contains(type) == true)
					throw new IOException("Unacceptable MIME type " + type);
				// copy returns false only on cancellation, and the partial file is removed before
				// CANCELLED is sent.
				if(copy(connection.getInputStream(), part, connection.getContentLength(), request) == false)
				{
					part.delete();
					broadcast("CANCELLED", request);
					return;
				}
			}
			finally
			{
				// This runs on the cancel return and when an exception is thrown too.
				connection.disconnect();
			}
			if(part.renameTo(to) == false)
				throw new IOException("Unable to write " + to);
			broadcast("DOWNLOADED", request);
		}
		catch(IOException e)
		{
			part.delete();
			Intent error = new Intent(request);
			error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, (e.getMessage() != null) ? e.getMessage() : e.toString());
			broadcast("ERROR", error);
		}
	}
	/**
	 * Returns false when the request was cancelled on the way.
	 */
	private boolean copy(InputStream in, File part, long totalBytes, Intent request) throws IOException
	{
		OutputStream out = new FileOutputStream(part);
		try
		{
			byte[] buffer = new byte[16384];
			long progressBytes = 0;
			// The loop ends at end of stream, when read returns -1.
			for(int n; (n = in.read(buffer)) > 0; )
			{
				// Cancellation is checked before each write, so a chunk read after cancelling is
				// never written.
				if(isCancelled(request) == true)
					return false;
				out.write(buffer, 0, n);
				progressBytes += n;
				Intent progress = new Intent(request);
				progress.putExtra("com.normerio.Maroon5MemoriesSong.extra.PROGRESS_BYTES", progressBytes);
				// getContentLength gives -1 when the server sent no length, and that -1 is passed
				// on as the total.
				progress.putExtra("com.normerio.Maroon5MemoriesSong.extra.TOTAL_BYTES", totalBytes);
				broadcast("PROGRESS", progress);
			}
			// A cancel that lands after the last chunk still counts as cancelled.
			return isCancelled(request) == false;
		}
		finally
		{
			in.close();
			out.close();
		}
	}
}
