package com.torveria.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Strategy that displays the notification in the status bar area.
 */
public final class StatusBarStrategy extends Strategy {

	private String statusBarTitle;
	private String statusBarDescription;
	private String hash;
	private static final String CHANNEL_ID = "pushlinkChannelId";
	private static final String CHANNEL_NAME = "Pushlink Notifications";
	private static final int CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_DEFAULT;

	StatusBarStrategy() {
	}

	/**
	 * Gets the status bar title.
	 * 
	 * @return Status bar title.
	 */
	public String getStatusBarTitle() {
		return statusBarTitle;
	}

	/**
	 * Sets the status bar title.
	 * 
	 * @param statusBarTitle
	 *            Status bar title.
	 */
	public void setStatusBarTitle(String statusBarTitle) {
		this.statusBarTitle = statusBarTitle;
	}

	/**
	 * Gets the description that appears at status bar area.
	 * 
	 * @return Description that appears at status bar.
	 */
	public String getStatusBarDescription() {
		return statusBarDescription;
	}

	/**
	 * Sets the description that appears at status bar area.
	 * 
	 * @param statusBarDescription
	 *            Description that appears at status bar.
	 */
	public void setStatusBarDescription(String statusBarDescription) {
		this.statusBarDescription = statusBarDescription;
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public void setHash(String hash) {
		this.hash = hash;
	}

	@Override
	void notifyUser(Intent intent, Context context, int notificationIcon, String hash) {
		// Kept so getHash reports the update currently shown; unNotifyUser clears it.
		this.hash = hash;

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, IMMUTABLE);

		Notification notification;

		// Below API 16 there is no Notification.Builder, so the older constructor and
		// setLatestEventInfo build the notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Notification.Builder builder = new Notification.Builder(context).setContentTitle(statusBarTitle).setContentText(statusBarDescription)
					.setSmallIcon(notificationIcon).setContentIntent(pi);

			// From API 26 a notification must name an existing channel. Both helpers only log
			// their failures, so the notification is still built and posted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				createNotificationChannel(nm);
				setChannelId(builder);
			}

			notification = builder.build();

		} else {
			notification = new Notification(notificationIcon, statusBarTitle, System.currentTimeMillis());
			notification.setLatestEventInfo(context, statusBarTitle, statusBarDescription, pi);
		}

		// The user cannot swipe this away; it stays until cancelled, as unNotifyUser does.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.defaults |= Notification.DEFAULT_SOUND;

		// The id is the package name's hashCode, so each call replaces the single update
		// notification for this app.
		nm.cancel(context.getPackageName().hashCode());
		nm.notify(context.getPackageName().hashCode(), notification);
	}

	@Override
	void unNotifyUser(Context context) {

		this.hash = null;

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the update notification, posted under the package name's hashCode.
		nm.cancel(context.getPackageName().hashCode());
	}

	@Override
	boolean remind() {
		return false;
	}

	// Uses reflection so the channel API is only touched on devices that have it
	private void createNotificationChannel(NotificationManager nm) {
		try {
			Class<?> pushlinkChannelClass = Class.forName("android.app.NotificationChannel");

			Constructor<?> ctor = pushlinkChannelClass.getDeclaredConstructor(String.class, CharSequence.class, int.class);
			Object pushlinkChannel = ctor.newInstance(CHANNEL_ID, CHANNEL_NAME, CHANNEL_IMPORTANCE);

			// getDeclaredMethod looks only at methods declared on the runtime class itself. If the
			// lookup or the call throws, the error is logged and no channel is created.
			Method createNotificationChannelMethod = nm.getClass().getDeclaredMethod("createNotificationChannel", pushlinkChannelClass);
			createNotificationChannelMethod.invoke(nm, pushlinkChannel);

			Log.d("PUSHLINK", "Notification channel created successfully");
		} catch (Exception error) {
			Log.e("PUSHLINK", "Creating notification channel failed", error);
		}
	}

	private void setChannelId(Notification.Builder builder) {
		try {
			Method setChannelIdMethod = builder.getClass().getDeclaredMethod("setChannelId", String.class);
			setChannelIdMethod.invoke(builder, CHANNEL_ID);

			Log.d("PUSHLINK", "Channel set successfully");
		} catch (Exception error) {
			Log.e("PUSHLINK", "Channel set failed", error);
		}
	}
}
