package com.torveria.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Strategy that tells the user nothing: it opens the installer at once, and a repeating broadcast
 * to NinjaReceiver restarts the app once the new version is installed.
 */
public final class NinjaStrategy extends Strategy {

	private static final long CHECK_INTERVAL_IN_MILLIS = 60 * 1000;

	private String hash;

	NinjaStrategy() {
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
		this.hash = hash;

		// NinjaReceiver compares this extra with the installed APK's hash on every broadcast.
		Intent ninjaIntent = new Intent(context, NinjaReceiver.class);
		ninjaIntent.putExtra("hash", hash);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, ninjaIntent, PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + CHECK_INTERVAL_IN_MILLIS, CHECK_INTERVAL_IN_MILLIS, pi);

		context.startActivity(intent);
	}

	@Override
	void unNotifyUser(Context context) {
		this.hash = null;

		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, NinjaReceiver.class), IMMUTABLE);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
		pi.cancel();
	}

	@Override
	boolean remind() {
		return false;
	}
}
