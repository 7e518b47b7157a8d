package com.normerio.Maroon5MemoriesSong;

import java.nio.charset.Charset;

/**
 * A track's ID3v1 tag: "TAG", then title, artist and album in 30 bytes each and the year in 4,
 * in ISO-8859-1, padded with zeros or spaces.
 */
public class TrackMetadata
{
	public final String title, artist, album, year;

	TrackMetadata(String title, String artist, String album, String year)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Null when the bytes are no ID3v1 tag.
	 */
	static TrackMetadata fromTag(byte[] tag)
	{
		if(tag == null || tag.length != 128 || tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G')
			return null;
		return new TrackMetadata(text(tag, 3, 30), text(tag, 33, 30), text(tag, 63, 30), text(tag, 93, 4));
	}
	private static String text(byte[] tag, int offset, int length)
	{
		int end = offset;
		while(end < offset + length && tag[end] != 0)
			end++;
		return new String(tag, offset, end - offset, Charset.forName("ISO-8859-1")).trim();
	}
}
