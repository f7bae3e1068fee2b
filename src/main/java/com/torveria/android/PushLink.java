package com.torveria.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Static facade over one shared state: start sets up the handlers and background tasks once per
 * process, and every other entry point reads the same static fields.
 */
public final class PushLink {
	private static Context staticContext;
	private static Runnable threadPush = null;
	private static Runnable threadHeartbeatAndException = null;
	private static String newVersionHash;
	private static ExceptionHandler exceptionHandler;
	private static HashHandler hashHandler;
	private static DownloadHandler downloadHandler;
	private static TcpHandler tcpHandler;
	private static DAO dao;
	private static Handler notifyHandler;
	private static Screenshot screenshot;
	private static Configuration configuration;
	private static HashMap<String, String> globalMetadata = new HashMap<String, String>();
	private static HashMap<String, String> exceptionMetadata = new HashMap<String, String>();

	static {
		// No Context exists yet in a static initializer, so the default status-bar strategy is
		// built with null; start later gives it the application name.
		configuration = new Configuration(
				Strategy.createStrategy(StrategyEnum.STATUS_BAR, null));

		// Each scheduled body catches Throwable because a ScheduledExecutorService stops all later
		// runs of a task once one run throws.
		threadPush = new Runnable() {
			public void run() {
				try {
					Thread.currentThread().setName("PushLink-PushListener");
					waitPush();
				} catch (Throwable t) {
					Log.e("PUSHLINK", "", t);
				}
			}
		};

		threadHeartbeatAndException = new Runnable() {
			public void run() {
				try {
					Thread.currentThread().setName("PushLink-Heartbeat");
					// Runs before the heartbeat so a hash received by the push listener starts its
					// download or notification in the same cycle.
					verifyHashAndDownloadNewApk();
					tcpHandler.sendHeartbeatAndMetadata();

					if (exceptionHandler != null)
						exceptionHandler.sendLazyException();

				} catch (Throwable t) {
					Log.e("PUSHLINK", "", t);
				}
			}
		};
	}

	private PushLink() {
	}

	/**
	 * Metadata. Metadata is used to indicate something about your application. eg. 
	 * ID of the current logged in user. The metadata will be included on every 
	 * heartbeat and on every exception.
	 * 
	 * @param parameter
	 * @param value
	 */
	public static void addMetadata(String parameter, String value) {
		if (parameter != null)
			globalMetadata.put(parameter, value);
		else
			Log.e("PUSHLINK", "Not allowed map key == null in addMetadata");
	}

	/**
	 * Metadata. Metadata is used to indicate something about your application. eg. 
	 * ID of the current logged in user. The metadata will only be included on exceptions. 
	 * These parameters will be included in addition to the parameters defined at global
	 * 
	 * @see methods enableExceptionNotification and addMetadata
	 * 
	 * @param parameter
	 * @param value
	 */
	public static void addExceptionMetadata(String parameter, String value) {
		if (parameter != null)
			exceptionMetadata.put(parameter, value);
		else
			Log.e("PUSHLINK",
					"Not allowed map key == null in addExceptionMetadata");
	}

	/**
	 * Disabling alert notification when an exception occurs.
	 */
	public static void disableExceptionNotification() {
		configuration.setExceptionNotification(false);
	}

	/**
	 * Enabling alert notification when an exception occurs.
	 */
	public static void enableExceptionNotification() {
		configuration.setExceptionNotification(true);
	}

	/**
	 * Returns current strategy when push notifies an update
	 * 
	 * @return this can be:
	 * 
	 * @see StrategyEnum.NINJA: No update notification when new version is available
	 *      StrategyEnum.STATUS_BAR: New version are available via StatusBar
	 *      StrategyEnum.FRIENDLY_POPUP: New version are available via AlertDialog friendly way.
	 *      StrategyEnum.ANNOYING_POPUP: Notifies the user via PopUp notification.
	 *      StrategyEnum.CUSTOM: Custom notification
	 * 
	 */
	public static Strategy getCurrentStrategy() {
		return configuration.getCurrentStrategy();
	}

	/**
	 * Misspelled alias of hasPendingUpdate.
	 * 
	 * @see method hasPendingUpdate
	 */
	@Deprecated
	public static boolean hasPengingUpdate() {
		return hasPendingUpdate();
	}

	/**
	 * Notifies the user through the current strategy if a downloaded new
	 * version is waiting to be installed.
	 * 
	 * @return this boolean indicates if there are a new version available to
	 *         upgrade.
	 */
	public static boolean hasPendingUpdate() {

		// A null hashHandler means start has not run. An update is pending only when the announced
		// hash has been downloaded and differs from the installed one.
		if (hashHandler != null) {
			if (newVersionHash != null
					&& newVersionHash.equals(hashHandler
							.getLastDownloadHash())
					&& !newVersionHash.equals(hashHandler
							.getCurrentInstalledApkHash())) {
				notifyUser();
				return true;
			}
		} else {
			Log.e("PUSHLINK",
					"Method not fired. You must call PushLink.start before calling PushLink.hasPendingUpdate.");
		}
		return false;
	}

	/**
	 * Indicates whether the user is idle, so an update notification can be shown.
	 */
	public static void idle(boolean isHome) {
		configuration.setIdle(isHome);
	}

	/**
	 * You must call sendAsyncException if you want to force to send an
	 * exception.
	 * 
	 * @param Throwable error
	 */
	public static void sendAsyncException(final Throwable error) {

		if (exceptionHandler != null) {
			// Later putAll calls win, so an exception-only key overrides a global key of the same
			// name.
			HashMap<String, String> completeMetadata = new HashMap<String, String>();
			completeMetadata.putAll(globalMetadata);
			completeMetadata.putAll(exceptionMetadata);
			exceptionHandler.sendAsyncException(error, completeMetadata, true);
		} else {
			Log.e("PUSHLINK",
					"Exception not sent and discarded. You must call PushLink.start"
							+ " before calling PushLink.sendAsyncNotification.");
		}
	}

	/**
	 * You must call sendAsyncException if you want to force to send an
	 * exception.
	 * 
	 * @param Exception error
	 */
	public static void sendAsyncException(final Throwable error,
			final Map<String, String> metadata) {
		if (exceptionHandler != null) {
			HashMap<String, String> completeMetadata = new HashMap<String, String>();
			// The caller's entries are applied first, so global and exception metadata override
			// them on equal keys. metadata must be non-null.
			completeMetadata.putAll(metadata);
			completeMetadata.putAll(globalMetadata);
			completeMetadata.putAll(exceptionMetadata);
			exceptionHandler.sendAsyncException(error, completeMetadata, true);
		} else {
			Log.e("PUSHLINK",
					"Exception not sent and discarded. You must call PushLink.start"
							+ " before calling PushLink.sendAsyncNotification.");
		}
	}

	/**
	 * It's important to call this method inside your onResume to send a ScreenShot 
	 * on each exception.
	 * The screen shot helps you to identify faster what is happening
	 * when getting an exception.
	 * 
	 * @param Current activity
	 */
	public static void setCurrentActivity(Activity activity) {
		// verifyHashAndDownloadNewApk notifies when the strategy's hash differs from
		// newVersionHash, so clearing it makes popups show again for the new activity.
		Strategy currentStrategy = configuration.getCurrentStrategy();
		// popups are shown again for the new activity
		if (currentStrategy.isAnnoyingPopUpStrategy()
				|| currentStrategy.isFriendlyPopUpStrategy())
			currentStrategy.setHash(null);

		
		staticContext = activity;
		screenshot = new Screenshot(activity);
		if (exceptionHandler != null)
			exceptionHandler.setScreenshot(screenshot);
	}

	/**
	 * Set the default notify strategy.
	 * 
	 * @param Strategy:
	 * 
	 * @see StrategyEnum.NINJA: No update notification when new version is available
	 *      StrategyEnum.STATUS_BAR: New version are available via StatusBar
	 *      StrategyEnum.FRIENDLY_POPUP: New version are available via AlertDialog friendly way.
	 *      StrategyEnum.ANNOYING_POPUP: Notifies the user via PopUp notification.
	 *      StrategyEnum.CUSTOM: Custom notification
	 */
	public static void setCurrentStrategy(StrategyEnum strategyToBeSet) {
		Strategy currentStrategy = configuration.getCurrentStrategy();

		// A strategy is rebuilt only when its kind changes, so choosing the current kind again
		// keeps its stored hash and state.
		if (strategyToBeSet == StrategyEnum.STATUS_BAR
				&& !currentStrategy.isStatusBarStrategy())
			configuration.setCurrentStrategy(Strategy.createStrategy(
					strategyToBeSet, staticContext));
		else if (strategyToBeSet == StrategyEnum.FRIENDLY_POPUP
				&& !currentStrategy.isFriendlyPopUpStrategy())
			configuration.setCurrentStrategy(Strategy.createStrategy(
					strategyToBeSet, staticContext));
		else if (strategyToBeSet == StrategyEnum.ANNOYING_POPUP
				&& !currentStrategy.isAnnoyingPopUpStrategy())
			configuration.setCurrentStrategy(Strategy.createStrategy(
					strategyToBeSet, staticContext));
		else if (strategyToBeSet == StrategyEnum.NINJA
				&& !currentStrategy.isNinja())
			configuration.setCurrentStrategy(Strategy.createStrategy(
					strategyToBeSet, staticContext));
		else if (strategyToBeSet == StrategyEnum.CUSTOM
				&& !currentStrategy.isCustom())
			configuration.setCurrentStrategy(Strategy.createStrategy(
					strategyToBeSet, staticContext));
	}

	/**
	 * Changes the size(count) of the exception queue that is waiting for sending. 
	 * 
	 * @param maxExceptionQueueSize
	 */
	public static void setMaxExceptionQueueSize(int maxExceptionQueueSize) {
		configuration.setMaxExceptionQueueSize(maxExceptionQueueSize);
	}

	/**
	 * You must call this method once. Place it on your 1st launcher activity
	 * (like a Splash). Further calls are ignored.
	 * 
	 * @param ctx
	 * @param notificationIcon
	 * @param appId:
	 *            Your apiKey
	 * @param deviceId
	 */

	public static synchronized void start(final Context ctx,
			int notificationIcon, String appId, String deviceId) {

		try {
			// hashHandler is set only after validation passes, so a call rejected by
			// validateParams can be retried.
			if (hashHandler != null) {
				Log.e("PUSHLINK", "PushLink.start ignored. (Called twice from the same process)");
				return;
			} else if (isThereOtherProcessRunningForTheSameApplication(ctx)) {
				Log.e("PUSHLINK", "PushLink.start ignored. (Called twice from different process)");
				return;
			}

			if (!validateParams(ctx, notificationIcon, appId, deviceId)) {
				return;
			}

			// Set before the strategy and handlers are built, because they receive this context.
			staticContext = ctx;

			configuration.setNotificationIcon(notificationIcon);
			configuration.setApiKey(appId);
			configuration.setDeviceId(deviceId);
			configuration.setPackageName(ctx.getPackageName());
			configuration.setAndroidId(Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID));


			configuration.getCurrentStrategy().updateApplicationName(ctx);

			dao = new DAO(ctx);
			hashHandler = new HashHandler(ctx);
			// The previous default handler is handed over before ExceptionHandler replaces it as
			// the default.
			exceptionHandler = new ExceptionHandler(hashHandler,
					Thread.getDefaultUncaughtExceptionHandler(),
					globalMetadata, exceptionMetadata, dao, configuration);
			Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
			// screenshot stays null until setCurrentActivity has been called.
			exceptionHandler.setScreenshot(screenshot);
			downloadHandler = new DownloadHandler(ctx, hashHandler,
					configuration);
			tcpHandler = new TcpHandler(configuration, hashHandler,
					globalMetadata);

			// Polls for pushes starting at once, with 10 seconds between the end of one run and
			// the start of the next.
			Executors
					.newScheduledThreadPool(1).scheduleWithFixedDelay(
							threadPush, 0L, 10L, TimeUnit.SECONDS);

			// The interval is read once here, so later configuration changes do not reschedule the
			// heartbeat.
			Executors
					.newScheduledThreadPool(1).scheduleWithFixedDelay(
							threadHeartbeatAndException, 0L,
							configuration.getHeartbeatIntervalInSeconds(),
							TimeUnit.SECONDS);

			// The no-argument Handler binds to the calling thread's Looper, so start must run on a
			// Looper thread (normally the UI thread). Notifications are shown there.
			notifyHandler = new Handler() {
				public void handleMessage(Message aMessage) {
					try {
						configuration.getCurrentStrategy().notifyUser(
								(Intent) aMessage.obj, staticContext,
								configuration.getNotificationIcon(),
								newVersionHash);
					} catch (Throwable t) {
						Log.e("PUSHLINK", "", t);
					}
				}
			};

		} catch (Throwable t) {
			Log.e("PUSHLINK", "PushLink not initialized! ", t);
		}

	}

	private static boolean isThereOtherProcessRunningForTheSameApplication(
			Context ctx) {
		if (ctx != null) {
			int myPid = android.os.Process.myPid();
			String myProcessName = ctx.getPackageName();

			final ActivityManager activityManager = (ActivityManager) ctx
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procList = activityManager
					.getRunningAppProcesses();

			for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
				if (procInfo.pid != myPid
						&& procInfo.processName.equals(myProcessName)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean validateParams(final Context ctx,
			int notificationIcon, String appId, String deviceId) {
		// Whitespace-only appId or deviceId counts as empty and is rejected.
		if (ctx == null || notificationIcon == 0 || appId == null
				|| appId.trim().length() == 0 || deviceId == null
				|| deviceId.trim().length() == 0) {

			Log.e("PUSHLINK",
					"PushLink not initialized. None of the parameter can be null, zero or empty");
			return false;
		}

		return true;
	}

	private static void waitPush() throws Throwable {
		// A non-null message is JSON with "mt" (type) and "msg" (content). A missing key throws
		// JSONException, which the scheduled task logs.
		String message = tcpHandler.getNewHash();

		if (message != null) {
			JSONObject obj = new JSONObject(message);

			String messageType = obj.getString("mt");
			String messageContent = obj.getString("msg");

			// Type "0" carries a version hash and "1" an alert that is only logged. Other types
			// are ignored.
			if (messageType.equals("0")) {
				// hash
				if (isSingleFileName(messageContent))
					newVersionHash = messageContent;
				else
					Log.e("PUSHLINK", "Ignoring invalid version hash");
			} else if (messageType.equals("1")) {
				// alerts
				Log.e("PUSHLINK", messageContent);
			}
		}
	}

	/**
	 * The hash becomes the file name "<hash>.apk", so separators, NUL, "." and ".." are rejected.
	 * "abc123" passes and "../x" fails.
	 */
	private static boolean isSingleFileName(String name) {
		return name != null && name.length() > 0 && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& !name.equals(".") && !name.equals("..");
	}

	private static void verifyHashAndDownloadNewApk() throws Throwable {

		if (newVersionHash != null) {

			if (newVersionHash
					.equals(hashHandler.getCurrentInstalledApkHash())) {
				// The announced version is installed already, so the hash is cleared and any shown
				// notification removed.
				newVersionHash = null;
				configuration.getCurrentStrategy().unNotifyUser(staticContext);
			} else if (!newVersionHash.equals(hashHandler
					.getLastDownloadHash())) {

				Runnable threadDownload = new Runnable() {
					public void run() {

						// A download flagged as started is not started again.
						if (!downloadHandler.isStarted) {
							downloadHandler.isStarted = true;
							downloadHandler.download(newVersionHash);
						}
					}
				};

				// Runs on its own thread so the download does not hold up the heartbeat.
				new Thread(threadDownload).start();
			}

			// Checked for null again because the branch above may have cleared it.
			if (newVersionHash != null
					&& newVersionHash.equals(hashHandler
							.getLastDownloadHash())) {
				if (!newVersionHash.equals(configuration
						.getCurrentStrategy().getHash())
						|| configuration.getCurrentStrategy().remind())
					notifyUser();
			}
		}
	}

	private static void notifyUser() {
		// When not idle nothing happens; the next heartbeat tries again.
		if (configuration.isIdle()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(getUri(), "application/vnd.android.package-archive");

			Message msg = Message.obtain();
			msg.obj = intent;
			notifyHandler.sendMessage(msg);
		}
	}

	private static Uri getUri() {
		Uri uri;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			// content://<package name>/<hash>.apk
			uri = new Uri.Builder().scheme("content")
					.authority(staticContext.getPackageName())
					.appendPath(newVersionHash + ".apk").build();

		} else {

			File outputFile = staticContext.getFileStreamPath(newVersionHash + ".apk");

			// Falls back to "<package>.apk" in the app's files directory when no file named after
			// the hash exists.
			if (!outputFile.exists()) {
				outputFile = staticContext.getFileStreamPath(staticContext.getPackageName() + ".apk");
			}


			uri = Uri.fromFile(outputFile);
		}

		return uri;
	}
}
