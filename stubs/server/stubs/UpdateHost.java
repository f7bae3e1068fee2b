package stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's update and image host (updates.example), which can't be had here: serves
 * the files of one folder over plain HTTP on port 80 and over HTTPS on port 443 (the key in
 * stubs/server/server.p12), and 404 for anything else. Plain JDK.
 *
 * Run: java -Djdk.net.hosts.file=stubs/hosts stubs/server/stubs/UpdateHost.java stubs/updates
 */
public class UpdateHost {

	/** Each request, as "http GET /path" or "https GET /path". */
	public static final List<String> requests = new CopyOnWriteArrayList<>();
	private static final List<HttpServer> servers = new CopyOnWriteArrayList<>();

	public static void start(Path folder) throws Exception {
		Path root = folder.toAbsolutePath().normalize();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream("stubs/server/server.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		InetAddress host = InetAddress.getByName("updates.example");
		HttpsServer https = HttpsServer.create(new InetSocketAddress(host, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));

		for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress(host, 80), 0), https }) {
			server.createContext("/", exchange -> {
				Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
				String request = (exchange instanceof HttpsExchange ? "https " : "http ") + exchange.getRequestMethod()
						+ " " + exchange.getRequestURI();
				System.out.println("updates.example: " + request);
				requests.add(request);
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
			servers.add(server);
		}
	}

	public static void stop() {
		for (HttpServer server : servers)
			server.stop(0);
		servers.clear();
	}

	public static void main(String[] args) throws Exception {
		start(Paths.get(args[0]));
	}
}
