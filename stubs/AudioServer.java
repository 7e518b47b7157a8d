/*
 * Stand-in for the app's audio host: a small HTTP file server on this machine that serves the
 * placeholder tracks in stubs/audio/ at http://localhost:8000/<name>.mp3, the URLs of the shipped
 * playlist. Start it from the project's folder with: java stubs/AudioServer.java [port]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AudioServer
{
	public static void main(String[] args) throws Exception
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8000;
		File folder = new File("stubs/audio");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			if(file.isFile() == false || file.getName().endsWith(".mp3") == false)
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, file.length());
			try(OutputStream out = exchange.getResponseBody())
			{
				Files.copy(file.toPath(), out);
			}
		});
		server.start();
		System.out.println("Serving " + folder.getAbsolutePath() + " at http://localhost:" + port + "/");
	}
}
