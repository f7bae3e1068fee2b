/*
 * Captures crashes and reported exceptions into a persistent queue and later posts them to a
 * remote HTTPS endpoint. uncaughtException goes through sendAsyncException, which also takes a
 * handled flag. On a new thread it gathers the last logcat lines, an optional screenshot and app
 * identity fields, then stores them through the DAO unless the queue is full. sendLazyException
 * later walks the queued entries, sending each with sendSyncException and deleting it only after a
 * 2xx reply. The HTTP client is built on the first send and reused afterwards.
 */
package com.torveria.android;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Configuration configuration;
	private Thread.UncaughtExceptionHandler systemUncaughtExceptionHandler;
	private HashMap<String, String> globalMetadata;
	private HashMap<String, String> exceptionMetadata;
	/**
	 * Ids of queued reports whose send failure has already been logged, so a report that fails on
	 * every pass is logged once; an id leaves the set when its report is finally sent.
	 */
	private Set<String> logOnce = new HashSet<String>();
	private DAO dao;
	private HttpClient httpclient;
	private HashHandler hashHandler;
	private Screenshot screenshot;
	
	/**
	 * The screenshot source is not set here, so until setScreenshot is called no report carries a
	 * screenshot.
	 */
	protected ExceptionHandler(HashHandler hashHandler, Thread.UncaughtExceptionHandler systemUncaughtExceptionHandler, HashMap<String, String> globalMetadata, HashMap<String, String> exceptionMetadata, DAO dao, Configuration configuration) {
		super();
		this.hashHandler = hashHandler;
		this.systemUncaughtExceptionHandler = systemUncaughtExceptionHandler;
		this.globalMetadata = globalMetadata;
		this.exceptionMetadata = exceptionMetadata;
		this.dao = dao;
		this.configuration = configuration;
		
	}
	
	public void setScreenshot(Screenshot screenshot) {
		this.screenshot = screenshot;
	}
	
	/**
	 * Merges the two metadata maps into a fresh map, where exception metadata overrides global
	 * metadata on a shared key. It then blocks until the queueing thread ends, so the report is
	 * stored before the system handler takes over.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		if (configuration.isExceptionNotification()) {
			HashMap<String, String> metaData = new HashMap<String, String>();
			metaData.putAll(globalMetadata);
			metaData.putAll(exceptionMetadata);
			try {
				sendAsyncException(e, metaData, false).join();
			} catch (InterruptedException interrupted) {
				// the system handler runs all the same
			}
		}
		// The system handler is always called, whether or not notification is on, and only once
		// the queueing thread has finished, since it ends the process.
		this.systemUncaughtExceptionHandler.uncaughtException(t, e);
	}
	
	/**
	 * Each entry the DAO returns is posted in turn. On success it is deleted and its id is cleared
	 * from logOnce; on any failure it stays queued for the next call and is logged only the first
	 * time for that id. One failing entry does not stop the others from being tried.
	 */
	protected void sendLazyException() throws IOException, ClassNotFoundException {
		for (DAO.ExceptionMsg oldestExceptionMsg : dao.findOlderExceptionToSend() ) {
			try {
				String response = sendSyncException(oldestExceptionMsg);
				dao.delete(oldestExceptionMsg);
				logOnce.remove(oldestExceptionMsg.getId().toString());
				Log.e("PUSHLINK", response);
			} catch (Throwable e) {
				if (!logOnce.contains(oldestExceptionMsg.getId().toString())) {
					logOnce.add(oldestExceptionMsg.getId().toString());
					Log.e("PUSHLINK", "Exception not sent but queued due to:", e);
				}
			}
		}
	}
	
	/**
	 * Returns the started thread so uncaughtException can join it. A report with handled false
	 * also gets a screenshot when one has been set. When the stored queue already holds the
	 * configured maximum, for example 10 of 10, the new report is dropped with a log line instead
	 * of stored. Any Exception inside is logged and swallowed.
	 */
	protected Thread sendAsyncException(final Throwable throwable, final HashMap<String, String> metaData, final boolean handled) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					if (dao.findExceptionQueueSize() >= configuration.getMaxExceptionQueueSize()) {
						Log.e("PUSHLINK", "Exception not sent and discarded. You have reached the max exception queue size of " + configuration.getMaxExceptionQueueSize() + ".");
					} else {
						ArrayList<String> logcat = new ArrayList<String>();
						fillLogcat(logcat);
						byte[] screenshotBytes = null;
						if (!handled && screenshot != null)
							screenshotBytes = screenshot.screenShot();
						HashMap<String, String> parameters = new HashMap<String, String>();
						parameters.put("package", configuration.getPackageName());
						parameters.put("api_key", configuration.getApiKey());
						parameters.put("hash", hashHandler.getCurrentInstalledApkHash());
						parameters.put("deviceId", configuration.getDeviceId());
						dao.insert(throwable, metaData, logcat, screenshotBytes, handled, parameters);
					}
				} catch (Exception e) {
					Log.e("PUSHLINK", "", e);
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
		return thread;
	}
	
	private String sendSyncException(DAO.ExceptionMsg exceptionMsg) throws Throwable {
		
	    // Timeouts are configured in seconds and converted to milliseconds, so 30 becomes 30000.
	    // Only the https scheme is registered, on the configured port.
	    if (httpclient == null) {
	    	BasicHttpParams params = new BasicHttpParams();
	    	HttpConnectionParams.setConnectionTimeout(params, configuration.getConnectionTimeoutInSeconds() * 1000);
	    	HttpConnectionParams.setSoTimeout(params, configuration.getHttpSocketTimeoutInSeconds() * 1000);
	    	SchemeRegistry registry = new SchemeRegistry();
	    	SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
	    	registry.register(new Scheme("https", socketFactory, configuration.getHttpPort()));
	    	this.httpclient = new DefaultHttpClient(new SingleClientConnManager(params, registry), params);
	    }

	    // Starts from the pairs stored with the report and appends metadata, stack trace lines,
	    // logcat lines, an optional Base64 screenshot and the handled flag, before the list is
	    // form-encoded as UTF-8.
	    List<NameValuePair> parameters = exceptionMsg.getNameValuePairs();
		appendMetadata(exceptionMsg.getMetadata(), parameters);
		appendStackTrace(exceptionMsg.getThrowable(), parameters);
		appendLogCat(exceptionMsg.getLogcat(), parameters);
		if (exceptionMsg.getScreen() != null)
		    parameters.add(new BasicNameValuePair("screen", Base64.encodeToString(exceptionMsg.getScreen(), Base64.DEFAULT)));
		parameters.add(new BasicNameValuePair("handled", String.valueOf(exceptionMsg.isHandled())));
		
		String url = "https://" + configuration.getHttpHost() + ":" + configuration.getHttpPort() + "/exception";
		HttpPost post = new HttpPost(url);
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
		post.setEntity(entity);
		HttpResponse response = httpclient.execute(post);
		// The body is read whatever the status. In the check below, 404 gives 4 and 201 gives 2,
		// so only 2xx statuses count as sent.
		String result = EntityUtils.toString(response.getEntity());
		// An error status is a failed send: the report stays queued.
		if (response.getStatusLine().getStatusCode() / 100 != 2)
			throw new IOException(response.getStatusLine().toString());
		// A 2xx reply with a blank body still yields a message, so the caller has something to
		// log.
		if (result.trim().length() <= 0) {
			result = "Exception sent.";
		}
		return result;        
	}
	
	private void fillLogcat(ArrayList<String> logcat) {
		try {
			String command = "logcat -v time -d";
			Process process = Runtime.getRuntime().exec(command);
			try {
				InputStream inputStream = process.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String line = bufferedReader.readLine();
				LinkedList<String> buffer = new LinkedList<String>();
				while (line != null) {
					buffer.addLast(line);
					if (buffer.size() > 200)
						buffer.removeFirst();
					line = bufferedReader.readLine();
				}
				bufferedReader.close();
				for (String logLine : buffer) {
					logcat.add(logLine);
				}
			} finally {
				// Ends logcat and closes its streams, also when reading throws
				process.destroy();
			}
		} catch (Throwable e) {
			Log.e("PUSHLINK", "Can not read LogCat. ", e);
		}
	}
	
	/**
	 * Each entry becomes two pairs under one indexed name, key first and then value, e.g.
	 * userInfo0[]=user then userInfo0[]=42. The index follows the map's iteration order.
	 */
	private void appendMetadata(Map<String,String> metaData, List<NameValuePair> parameters) {
		int i = 0;
		for(Map.Entry<String, String> md : metaData.entrySet())
		{
			parameters.add(new BasicNameValuePair("userInfo" + i + "[]", md.getKey()));
			parameters.add(new BasicNameValuePair("userInfo" + i + "[]", md.getValue()));
			i++;
		}
	}
	
	/**
	 * Sends the full printed trace, causes included, as one st[] pair per line split on newline
	 * characters.
	 */
	private void appendStackTrace(Throwable throwable, List<NameValuePair> parameters) {
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);
		String stacktrace = result.toString();
		String[] lines = stacktrace.split("\n");
		printWriter.close();
		try {
			result.close();
		} catch (IOException e) {
			//ignore
		}
		for (String line : lines) {
			parameters.add(new BasicNameValuePair("st[]", line));
		}
	}
	
	/**
	 * The lc[] pairs keep logcat order, oldest kept line first.
	 */
	private void appendLogCat(ArrayList<String> logcat, List<NameValuePair> parameters) {
		for (String line : logcat) {
			parameters.add(new BasicNameValuePair("lc[]", line));
		}
	}
	
}
