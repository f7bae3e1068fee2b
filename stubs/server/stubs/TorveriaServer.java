package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the update-and-crash-report library maker's server, which can't be had here. Plain
 * JDK. Its TLS push listener (push.torveria.com:443) reads each subscriber's JSON line and
 * heartbeats, and pushes {"mt":"0","msg":<md5 of the served APK>} to a subscriber whose installed
 * "hash" differs; its HTTPS side (www.torveria.com:443) serves GET /download, honouring Range, and
 * takes POST /exception. Each line typed on its standard input is pushed to every subscriber.
 *
 * Run: java -Djdk.net.hosts.file=stubs/hosts stubs/server/stubs/TorveriaServer.java APK
 */
public class TorveriaServer {

	private static final Pattern HASH = Pattern.compile("\"hash\":\"([^\"]*)\"");

	/** The exception reports received, each a form field name with its values. */
	public final List<Map<String, List<String>>> reports = new CopyOnWriteArrayList<>();
	/** The Range header of each download request, null where it had none. */
	public final List<String> downloadRanges = new CopyOnWriteArrayList<>();
	public final List<String> subscribeLines = new CopyOnWriteArrayList<>();
	/** The status that POST /exception answers with. */
	public volatile int reportStatus = 200;
	public final byte[] apk;
	public final String apkHash;
	private final List<Writer> subscribers = new CopyOnWriteArrayList<>();
	private SSLServerSocket pushSocket;
	private HttpsServer https;

	public TorveriaServer(byte[] apk) throws Exception {
		this.apk = apk;
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(apk))
			hex.append(String.format("%02x", b));
		this.apkHash = hex.toString();
	}

	public static void main(String[] args) throws Exception {
		TorveriaServer server = new TorveriaServer(Files.readAllBytes(Paths.get(args[0])));
		server.start("stubs/server/server.p12");
		System.out.println("serving " + args[0] + " (md5 " + server.apkHash + ")");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;)
			server.push(line);
	}

	public void start(String keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(keyStore), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		pushSocket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(443, 50,
				InetAddress.getByName("push.torveria.com"));
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket socket = pushSocket.accept();
					new Thread(() -> subscriber(socket)).start();
				}
			} catch (IOException closed) {
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();

		https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.torveria.com"), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/download", this::download);
		https.createContext("/exception", this::exception);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
	}

	public void stop() throws IOException {
		pushSocket.close();
		https.stop(0);
	}

	/** Sends one line to every subscriber. */
	public void push(String line) {
		for (Writer out : subscribers) {
			try {
				send(out, line);
			} catch (IOException gone) {
				subscribers.remove(out);
			}
		}
	}

	private static void send(Writer out, String line) throws IOException {
		synchronized (out) {
			out.write(line + "\n");
			out.flush();
		}
	}

	private void subscriber(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			subscribers.add(out);
			for (String line; (line = in.readLine()) != null;) {
				if (line.isEmpty()) {
					System.out.println("push: heartbeat");
					continue;
				}
				System.out.println("push: subscribe " + line);
				subscribeLines.add(line);
				Matcher hash = HASH.matcher(line);
				if (hash.find() && !hash.group(1).equals(apkHash))
					send(out, "{\"mt\":\"0\",\"msg\":\"" + apkHash + "\"}");
			}
			subscribers.remove(out);
		} catch (IOException e) {
			System.out.println("push: " + e);
		}
	}

	private void download(HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		System.out.println("download: " + exchange.getRequestURI() + (range == null ? "" : " Range " + range));
		downloadRanges.add(String.valueOf(range));
		int from = 0;
		if (range != null && range.matches("bytes=\\d+-"))
			from = Integer.parseInt(range.substring(6, range.length() - 1));
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		if (from > 0 && from < apk.length) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
			exchange.sendResponseHeaders(206, apk.length - from);
		} else {
			from = 0;
			exchange.sendResponseHeaders(200, apk.length);
		}
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(apk, from, apk.length - from);
		}
	}

	private void exception(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, List<String>> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), k -> new ArrayList<>())
						.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		reports.add(form);
		for (Map.Entry<String, List<String>> field : form.entrySet())
			System.out.println("exception: " + field.getKey() + " = "
					+ (field.getKey().equals("screen") ? field.getValue().get(0).length() + " base64 characters" : field.getValue()));
		byte[] answer = "Exception received.".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(reportStatus, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
