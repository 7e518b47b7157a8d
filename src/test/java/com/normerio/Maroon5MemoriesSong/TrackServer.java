package com.normerio.Maroon5MemoriesSong;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The tests' own audio host on 127.0.0.1: /track.mp3 is a track with an ID3v1 tag, /page.mp3 an
 * HTML page, /slow.mp3 a track whose second half waits for release(), anything else 404.
 */
final class TrackServer implements AutoCloseable
{
	static final byte[] TRACK = track();
	private final HttpServer server;
	private final CountDownLatch slow = new CountDownLatch(1);

	TrackServer() throws IOException
	{
		// Port 0 lets the system choose a free port, which url reads back for each request URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean page = path.equals("/page.mp3");
			if(page == false && path.equals("/track.mp3") == false && path.equals("/slow.mp3") == false)
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			// The full length is declared up front, so the client knows the whole size even while
			// slow.mp3 is paused after 512 bytes.
			exchange.sendResponseHeaders(200, TRACK.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(TRACK, 0, 512);
				out.flush();
				if(path.equals("/slow.mp3") == true)
					slow.await(10, TimeUnit.SECONDS);
				out.write(TRACK, 512, TRACK.length - 512);
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		server.start();
	}

	String url(String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}
	void release()
	{
		// The latch counts down only once, so after release every later slow.mp3 request streams
		// without a pause.
		slow.countDown();
	}
	@Override
	public void close()
	{
		release();
		server.stop(0);
	}

	/** 1000 bytes of audio, then a tag: "Tagged", "Some Artist", "Some Album", "1999". */
	private static byte[] track()
	{
		// ID3v1 layout from byte 1000: "TAG", then a 30-byte title at 1003, artist at 1033, album
		// at 1063 and a 4-byte year at 1093. The unused bytes stay zero.
		byte[] track = new byte[1128];
		byte[] tag = "TAGTagged".getBytes();
		System.arraycopy(tag, 0, track, 1000, tag.length);
		System.arraycopy("Some Artist".getBytes(), 0, track, 1033, 11);
		System.arraycopy("Some Album".getBytes(), 0, track, 1063, 10);
		System.arraycopy("1999".getBytes(), 0, track, 1093, 4);
		return track;
	}
}
