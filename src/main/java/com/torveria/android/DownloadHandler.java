package com.torveria.android;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class DownloadHandler {

	// Handler
	private HashHandler hashHandler;
	
	// Configuration
	private Configuration configuration;

	// Context
	private Context context;

	// HTTP connection
	private HttpClient httpclient;

	// State
	protected boolean isStarted;

	public DownloadHandler(Context c, HashHandler hh, Configuration cfg) {
		context = c;
		hashHandler = hh;
		configuration = cfg;
	}

	protected void download(String hash) {
		try {
			// Initializing pushlink communication
			if (httpclient == null) {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, configuration.getConnectionTimeoutInSeconds() * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, configuration.getHttpSocketTimeoutInSeconds() * 1000);

				// We use HTTPS to transfer data securely
				SchemeRegistry registry = new SchemeRegistry();

				SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
				registry.register(new Scheme("https", socketFactory, configuration.getHttpPort()));

				ClientConnectionManager manager = new SingleClientConnManager(httpParams, registry);
				httpclient = new DefaultHttpClient(manager, httpParams);
			}

			// Configuring download connection parameters
			StringBuilder url = new StringBuilder();
			url.append("https://" + configuration.getHttpHost() + ":" + configuration.getHttpPort() + "/download?");
			url.append("package=" + URLEncoder.encode(configuration.getPackageName(), "UTF-8"));
			url.append("&api_key=" + URLEncoder.encode(configuration.getApiKey(), "UTF-8"));
			url.append("&hash=" + URLEncoder.encode(hashHandler.getCurrentInstalledApkHash(), "UTF-8"));
			url.append("&pid=" + String.valueOf(android.os.Process.myPid()));
			url.append("&deviceId=" + URLEncoder.encode(configuration.getDeviceId(), "UTF-8"));
			url.append("&plVersion=" + URLEncoder.encode(configuration.getPushLinkVersion(), "UTF-8"));
			url.append("&androidId=" + URLEncoder.encode(configuration.getAndroidId(), "UTF-8"));

			url.append("&lastDownloadHash=" + URLEncoder.encode(hashHandler.getLastDownloadHash(), "UTF-8"));

			HttpGet httpG = new HttpGet(url.toString());

			// Downloading the APK from PushLink platform
			Log.e("PUSHLINK", "Trying to download the APK...");

			// The APK is stored in the internal memory, named after its hash
			String apkName = hash + ".apk";

			int fileSize = 0;
			File checkFile = new File(context.getFilesDir(), apkName);
			if (checkFile.exists()) {
				fileSize = (int) checkFile.length();
			}

			// Marking the file size to get remaining bytes if file exists
			if (fileSize > 0) {
				httpG.addHeader("Range", "bytes=" + fileSize + "-");
			}
			// Requesting a file download
			HttpResponse httpResponse = httpclient.execute(httpG);
			HttpEntity entity = httpResponse.getEntity();

			// Does the server allow partial download?
			boolean canRange = (httpResponse.getHeaders("Content-Range").length > 0);
			
			// Private file on API 24 and later, world-readable before
			int writeMode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE);

			// If file is not complete, we will append the remaining bytes.
			if(fileSize > 0 && canRange) {
				Log.e("PUSHLINK", "Resuming download. Remaining " + entity.getContentLength() + " bytes.");
				writeMode |= Context.MODE_APPEND;
			}
			
			if (entity != null && entity.getContentType() != null) {
				if (entity.getContentType().toString().contains("application/vnd.android.package-archive")) {
					// The response is in the what expected (APK file), so we write the file content on internal memory
					this.writeFile(entity.getContent(), context.openFileOutput(apkName, writeMode));

					// Checking final file hash
					String downloadHash;
					downloadHash = hashHandler.md5(context.openFileInput(apkName));

					// Verifying hash
					if (hash.equals(downloadHash)) {
						hashHandler.setLastDownloadHash(downloadHash);
						Log.e("PUSHLINK", "Download successfully performed!");

						// Clearing older versions stored
						clearOldFiles(downloadHash);
					} else {
						context.deleteFile(apkName);
						Log.e("PUSHLINK", "Hash mismatch. Old file deleted. Trying a new download from beginning...");
					}
				} else {
					// Unexpected response, its body is logged
					Log.e("PUSHLINK", EntityUtils.toString(entity));
				}
			}
		} catch (SocketTimeoutException ste) {
			// Timeouts are ignored
		} catch (Throwable e) {
			Log.d("PUSHLINK", "DownloadHandler", e);
		} finally {
			// Cleaning the flag to allow a new download after exception
			isStarted = false;
		}
	}

	private void clearOldFiles(String currentDownloadedHash) {
		try {
			Log.i("PUSHLINK", "Cleaning old apk files...");
			File packageDirectory = context.getFilesDir();
			for (File file : packageDirectory.listFiles()) {
				String filename = file.getName();
				if ((filename.length() == 36) && (filename.endsWith(".apk")) && (!filename.contains(currentDownloadedHash))) {
					Log.i("PUSHLINK", "Removing " + file.getAbsolutePath());
					file.delete();
				}
			}
		} catch (Throwable t) {
			Log.e("PUSHLINK", "DownloadHandler - clearOldFiless", t);
		}
	}

	private void writeFile(InputStream source, OutputStream output) throws Throwable {
		byte[] bytes = new byte[1024];
		int count;

		try {
			while ((count = source.read(bytes)) != -1) {
				output.write(bytes, 0, count);
				output.flush();
			}
		} finally {
			try {
				source.close();
			} finally {
				output.close();
			}
		}
	}
}
