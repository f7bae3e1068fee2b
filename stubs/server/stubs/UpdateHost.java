package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the app's update and image host (updates.example, port 80), which can't be had
 * here: serves the files of one folder over plain HTTP, and 404 for anything else. Plain JDK.
 *
 * Run: java -Djdk.net.hosts.file=stubs/hosts stubs/server/stubs/UpdateHost.java stubs/updates
 */
public class UpdateHost {

	public static HttpServer start(Path folder) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("updates.example"), 80), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			System.out.println("updates.example: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
			if (file.startsWith(root) && Files.isRegularFile(file)) {
				byte[] bytes = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Paths.get(args[0]));
	}
}
