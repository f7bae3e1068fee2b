/*
 * Hands update prompts to the host app by broadcast instead of showing UI. notifyUser sends an
 * APPLY action carrying the download data, and unNotifyUser sends a GIVEUP action.
 */
package com.torveria.android;

import android.content.Context;
import android.content.Intent;

public final class CustomStrategy extends Strategy{
	
	// Strings
	private String hash;
	
	// Broadcast action formats, filled with the package name
	private final String PUSHLINK_APPLY = "%s.pushlink.APPLY";
	private final String PUSHLINK_GIVEUP = "%s.pushlink.GIVEUP";
	
	CustomStrategy(){
		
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
	void notifyUser(Intent intent, Context context, int icon, String hash) {
		// For a package named com.example the action becomes com.example.pushlink.APPLY.
		Intent callIntent = new Intent(String.format(PUSHLINK_APPLY, context.getPackageName()));
		// The APK location, icon, hash, process id and package name all travel as extras for the
		// receiver.
		callIntent.putExtra("uri", intent.getData());
		callIntent.putExtra("icon", icon);
		callIntent.putExtra("hash", hash);
		callIntent.putExtra("pid", android.os.Process.myPid());
		callIntent.putExtra("package", context.getPackageName());
		context.sendBroadcast(callIntent);
	}
	
	@Override
	void unNotifyUser(Context context) {
		Intent pushLinkIntent = new Intent(String.format(PUSHLINK_GIVEUP, context.getPackageName()));
		context.sendBroadcast(pushLinkIntent);
	}
	
	@Override
	boolean remind() {
		// Always false, so no reminder is triggered for this strategy.
		return false;
	}
}
