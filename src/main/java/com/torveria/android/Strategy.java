/*
 * Base type for the library's update notification strategies. createStrategy looks up the app's
 * label and builds one of five subclasses, filling in English default texts that contain that
 * label. If the lookup failed, the texts hold the placeholder name instead, and
 * updateApplicationName later swaps in the real name once it can be read. The instanceof helpers
 * drive both that update and toString, which maps an instance back to its StrategyEnum name.
 */
package com.torveria.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Base class that models notification strategies.
 */
public abstract class Strategy {

	/**
	 * Name used when the app label cannot be read; updateApplicationName treats it as the marker
	 * that the texts still need the real name.
	 */
	static final String tempAppName = "Application";

	/** The mutability flag that every PendingIntent of the library takes; API 31 and later require one. */
	static final int IMMUTABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	/**
	 * Label resolved when the strategy was created; it equals tempAppName if the lookup failed
	 * then.
	 */
	String appName;

	Strategy() {
	}

	boolean isStatusBarStrategy() {
		return (this instanceof StatusBarStrategy);
	}

	boolean isFriendlyPopUpStrategy() {
		return (this instanceof FriendlyPopUpStrategy);
	}

	boolean isAnnoyingPopUpStrategy() {
		return (this instanceof AnnoyingPopUpStrategy);
	}

	boolean isNinja() {
		return (this instanceof NinjaStrategy);
	}

	boolean isCustom() {
		return (this instanceof CustomStrategy);
	}

	abstract void notifyUser(Intent intent, Context context, int notificationIcon, String hash);

	abstract void unNotifyUser(Context context);

	abstract boolean remind();

	abstract String getHash();

	abstract void setHash(String hash);

	/**
	 * A null strategyEnum throws NullPointerException at the switch; every case shown assigns a
	 * strategy before appName is set.
	 */
	static Strategy createStrategy(StrategyEnum strategyEnum, Context context) {

		String appName = Strategy.getAppName(context);
		Strategy strategy = null;

		switch (strategyEnum) {
		case STATUS_BAR:
			StatusBarStrategy statusBarStrategy = new StatusBarStrategy();
			statusBarStrategy.setStatusBarTitle("New version of " + appName);
			statusBarStrategy.setStatusBarDescription("Click to Update");
			strategy = statusBarStrategy;
			break;
		case FRIENDLY_POPUP:
			FriendlyPopUpStrategy popUpStrategy = new FriendlyPopUpStrategy();
			popUpStrategy.setPopUpMessage("New version of " + appName + ". Do you want to update it?");
			popUpStrategy.setNotNowButton("Not now");
			popUpStrategy.setUpdateButton("Update");
			// 10800 seconds is three hours.
			popUpStrategy.setReminderTimeInSeconds(10800);
			strategy = popUpStrategy;
			break;
		case ANNOYING_POPUP:
			AnnoyingPopUpStrategy annoyingStrategy = new AnnoyingPopUpStrategy();
			annoyingStrategy.setPopUpMessage("For security reasons " + appName + " needs to be updated!");
			annoyingStrategy.setUpdateButton("Update");
			strategy = annoyingStrategy;
			break;
		case NINJA:
			strategy = new NinjaStrategy();
			break;
		case CUSTOM:
			strategy = new CustomStrategy();
			break;
		}

		strategy.appName = appName;
		return strategy;
	}

	void updateApplicationName(Context context) {

		String updatedAppName = Strategy.getAppName(context);

		// Acts only when the strategy was built with the placeholder and the label can now be
		// read. For example, with the label "Mail", "New version of Application" becomes "New
		// version of Mail"; String.replace swaps every occurrence of "Application" in the text.
		// Ninja and custom strategies get only the new appName.
		if (tempAppName.equals(appName) && !tempAppName.equals(updatedAppName)) {

			appName = updatedAppName;

			if (isStatusBarStrategy()) {
				StatusBarStrategy statusBarStrategy = (StatusBarStrategy) this;
				String title = statusBarStrategy.getStatusBarTitle();
				statusBarStrategy.setStatusBarTitle(title.replace(tempAppName, updatedAppName));

			} else if (isFriendlyPopUpStrategy()) {
				FriendlyPopUpStrategy popUpStrategy = (FriendlyPopUpStrategy) this;
				String message = popUpStrategy.getPopUpMessage();
				popUpStrategy.setPopUpMessage(message.replace(tempAppName, updatedAppName));

			} else if (isAnnoyingPopUpStrategy()) {
				AnnoyingPopUpStrategy annoyingStrategy = (AnnoyingPopUpStrategy) this;
				String message = annoyingStrategy.getPopUpMessage();
				annoyingStrategy.setPopUpMessage(message.replace(tempAppName, updatedAppName));
			}
		}
	}

	private static String getAppName(Context context) {
		String appName = tempAppName;
		try {
			// Any failure here, such as a missing package, is swallowed, and the placeholder name
			// is kept.
			appName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo.loadLabel(context.getPackageManager()).toString();
		} catch (Throwable t) {
		}

		return appName;
	}

	@Override
	public String toString() {
		// The first matching type wins; a subclass not listed here yields "NO_STRATEGY".
		return isStatusBarStrategy() ? StrategyEnum.STATUS_BAR.name() : isFriendlyPopUpStrategy() ? StrategyEnum.FRIENDLY_POPUP.name()
				: isAnnoyingPopUpStrategy() ? StrategyEnum.ANNOYING_POPUP.name() : isNinja() ? StrategyEnum.NINJA.name() : isCustom() ? StrategyEnum.CUSTOM.name() : "NO_STRATEGY";
	}
}
