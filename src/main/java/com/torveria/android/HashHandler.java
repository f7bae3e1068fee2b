/*
 * Computes and remembers APK fingerprints. It produces the MD5 of the installed package file,
 * cached per instance, and keeps the hash of the last downloaded update in private shared
 * preferences under a key built from the package name.
 */
package com.torveria.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

class HashHandler {

	private String currentInstalledApkHash;
	private Context context;
	private SharedPreferences settings;
	
	public HashHandler(Context context) {
		this.context = context;
		this.settings = context.getSharedPreferences("pushLink.cfg", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the stream in 1 KB chunks until end of stream and always closes it, even when reading
	 * fails.
	 */
	public String md5(InputStream fis) throws Throwable {
		try {
			byte[] dataBytes = new byte[1024];
			MessageDigest md = MessageDigest.getInstance("MD5");
			int nread = 0;
			while (nread != -1) {
				nread = fis.read(dataBytes);
				if (nread > 0) {
					md.update(dataBytes, 0, nread);
				}
			}
			return convertHashToString(md.digest());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					// ignored
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the stored value can be read as soon as this returns.
	 */
	protected void setLastDownloadHash(String hash) {
		SharedPreferences.Editor editor = this.settings.edit();
		editor.putString(context.getPackageName() + "_ld", hash);
		editor.commit();
	}
	
	/**
	 * Returns an empty string when no download hash has been stored.
	 */
	protected String getLastDownloadHash() {
		return this.settings.getString(context.getPackageName() + "_ld", "");
	}
	
	/**
	 * Computed once per instance. A missing package entry or any failure caches the empty string,
	 * so later calls do not retry.
	 */
	protected String getCurrentInstalledApkHash() {
		FileInputStream fis = null;
		if (currentInstalledApkHash == null) {
			try {
				ApplicationInfo ai = getApplicationInfo(context.getPackageName());
				if (ai != null) {
					fis = new FileInputStream(ai.sourceDir);
					this.currentInstalledApkHash = md5(fis);
				} else {
					this.currentInstalledApkHash = "";
				}
			} catch (Throwable e) {
				Log.e("PUSHLINK", "getCurrentInstalledApkHash fail", e);
				this.currentInstalledApkHash = "";
			} finally {
				try {
					if (fis != null) fis.close();
				} catch (IOException e) {
					//ignore
				}
			}
		}
		return this.currentInstalledApkHash;
	}

	/**
	 * Scans every installed application for a matching package name and returns null when none
	 * matches.
	 */
	private ApplicationInfo getApplicationInfo(String app) {
		List<ApplicationInfo> linfo = this.context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		if (linfo != null) {
			for (ApplicationInfo ai : linfo) {
				if (ai.packageName.equals(app)) {
					return ai;
				}
			}
		}
		return null;
	}
	
	/**
	 * Adding 0x100 forces three hex digits and substring(1) drops the leading 1, giving two
	 * lowercase digits per byte. For example, 0x0a becomes 10a and then 0a, so a 16-byte digest
	 * gives 32 characters.
	 */
	private String convertHashToString(byte[] hash) {
		String result = "";
		for (int i = 0; i < hash.length; i++) {
			result += Integer.toString( ( hash[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return result;
	}
	
}
