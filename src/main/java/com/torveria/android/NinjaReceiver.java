/*
 * Restarts the app once a newly installed package is in place. It compares the hash carried by the
 * incoming broadcast with the installed APK's MD5 and relaunches only on a match; otherwise it
 * just logs and waits for a later broadcast.
 */
package com.torveria.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NinjaReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("PUSHLINK", "NINJA - NinjaReceiver called...");
		
		String expectedHash = intent.getStringExtra("hash");
		String currentHash = new HashHandler(context).getCurrentInstalledApkHash();
		
		if (expectedHash.equals(currentHash)) {
			
			// Getting the same intent with FLAG_CANCEL_CURRENT and then cancelling it stops any
			// pending broadcast that still matches this intent.
			PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | Strategy.IMMUTABLE);
			pIntent.cancel();
			
			Log.e("PUSHLINK", "NINJA - Restarting application...");
			
			//Restarting the app
			Intent startactivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			startactivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(startactivity);
			
		} else {
			
			Log.e("PUSHLINK", "NINJA - waiting for the new package installation...");
		
		}
		
	}

}
