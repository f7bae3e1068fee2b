/*
 * Keeps one TLS connection to the configured host and port. After connecting, it writes a JSON
 * subscribe line describing the device, app and metadata, then reads newline-terminated update
 * hashes from the server. Heartbeats are single newlines, and the subscribe line is sent again
 * whenever the shared metadata map has changed since the last send. The fields socket, reader and
 * handshakePackageSent form the connection state. Any error closes and forgets the socket, so the
 * next getNewHash call reconnects and subscribes again.
 */
package com.torveria.android;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

class TcpHandler {

	/**
	 * A single fair permit; connectionClear uses tryAcquire, so a concurrent clear is skipped
	 * rather than waiting.
	 */
	private final Semaphore semaphore = new Semaphore(1, true);
	/**
	 * True once the subscribe line has been written on the current socket; heartbeats are only
	 * sent after that.
	 */
	private boolean handshakePackageSent = false;
	private Socket socket;
	private BufferedReader reader;
	/**
	 * Copy of the metadata last sent, compared with globalMetadata on each heartbeat.
	 */
	protected HashMap<String, String> lastMetadataSent = new HashMap<String, String>();
	private HashHandler hashHandler;
	private HashMap<String, String> globalMetadata;
	private Configuration configuration;

	public TcpHandler(Configuration configuration, HashHandler hashHandler, HashMap<String, String> globalMetadata) {
		this.configuration = configuration;
		this.hashHandler = hashHandler;
		this.globalMetadata = globalMetadata;
	}

	/**
	 * Blocks until one line arrives. Returns null when the stream ends or any error occurs, after
	 * clearing the connection.
	 */
	protected String getNewHash() {

		String newHash = null;

		try {
			connectionHandshake();
			if (reader != null) {
				newHash = reader.readLine();
				if (newHash == null) {
					connectionClear(new Exception("Connection reseted by server"));
				}
			}
		} catch (Throwable t) {
			connectionClear(t);
		}

		return newHash;
	}

	protected void sendHeartbeatAndMetadata() {

		try {
			if (this.socket != null && this.handshakePackageSent) {

				// An empty line serves as the heartbeat.
				this.socket.getOutputStream().write("\n".getBytes());
				this.socket.getOutputStream().flush();

				if (!isMapEquals(lastMetadataSent, globalMetadata)) {

					this.socket.getOutputStream().write(getSubscribeMessage().getBytes("UTF-8"));
					this.socket.getOutputStream().flush();
					// Taking a copy lets later changes to globalMetadata show up as differences.
					lastMetadataSent = new HashMap<String, String>(globalMetadata);
				}
			}
		} catch (Throwable t) {
			connectionClear(t);
		}
	}

	private void connectionHandshake() throws Throwable {

		if (this.socket == null || this.socket.isClosed()) {

			this.handshakePackageSent = false;

			SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
			socket = sslSocket;

			// The timeout is configured in seconds, so 30 becomes 30000 ms.
			this.socket.connect(new InetSocketAddress(configuration.getTcpHost(), configuration.getTcpPort()), configuration.getConnectionTimeoutInSeconds() * 1000);

			sslSocket.startHandshake();
			// A plain SSLSocket does not check the host name itself. A mismatch throws here, and
			// getNewHash then clears the connection.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(configuration.getTcpHost(), sslSocket.getSession())) {
				throw new SSLPeerUnverifiedException("Host name verification failed for " + configuration.getTcpHost());
			}

			InputStream stream = socket.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(stream, "UTF-8");
			this.reader = new BufferedReader(inputStreamReader);
		}

		// Sent once per connection; connectionClear resets the flag so a new socket subscribes
		// again.
		if (!this.handshakePackageSent) {
			this.socket.getOutputStream().write(getSubscribeMessage().getBytes("UTF-8"));
			this.socket.getOutputStream().flush();
			this.handshakePackageSent = true;
		}
	}

	private void connectionClear(Throwable t) {

		if (this.semaphore.tryAcquire()) {

			try {
				if (this.socket != null) {
					try {
						// Close errors are ignored because the socket is dropped anyway.
						this.socket.close();
					} catch (IOException e) {
					}
				}

				this.socket = null;
				this.handshakePackageSent = false;
				Log.d("PUSHLINK", "TcpHandler", t);
			} finally {
				this.semaphore.release();
			}
		}
	}

	private String getSubscribeMessage() throws JSONException {

		JSONObject object = new JSONObject();
		object.put("deviceId", configuration.getDeviceId());
		object.put("apiKey", configuration.getApiKey());
		object.put("package", configuration.getPackageName());
		object.put("hash", hashHandler.getCurrentInstalledApkHash());
		object.put("plVersion", configuration.getPushLinkVersion());
		object.put("pid", String.valueOf(android.os.Process.myPid()));
		// Reads this.socket, so it must only be called after a socket has been assigned.
		object.put("localAdress", this.socket.getLocalSocketAddress());
		object.put("brand", Build.BRAND);
		object.put("model", Build.MODEL);
		object.put("buildId", Build.ID);
		object.put("osVersion", Build.VERSION.RELEASE);
		object.put("androidId", configuration.getAndroidId());
		object.put("metadata", new JSONObject(globalMetadata));
		object.put("heartbeatIntervalInSeconds", configuration.getHeartbeatIntervalInSeconds());
		object.put("lastDownloadHash", hashHandler.getLastDownloadHash());
		object.put("currentStrategy", configuration.getCurrentStrategy().toString());

		// The trailing newline ends the message on the line-based stream.
		return object.toString() + "\n";
	}

	private boolean isMapEquals(Map<String, String> map1, Map<String, String> map2) {
		// A key missing from map2 counts as a null value there. For example, {a=1} against {a=2}
		// has equal sizes but differs at key "a", so the result is false.
		boolean isEqual = map1.size() == map2.size();
		if (isEqual) {
			for (String key : map1.keySet()) {
				if (map1.get(key) == null && map2.get(key) == null)
					continue;
				else if (map1.get(key) == null && map2.get(key) != null) {
					isEqual = false;
					break;
				} else if (map1.get(key) != null && map2.get(key) == null) {
					isEqual = false;
					break;
				} else if (!map1.get(key).equals(map2.get(key))) {
					isEqual = false;
					break;
				}
			}
		}
		return isEqual;
	}
}
