package com.torveria.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * The <code>FriendlyPopUpStrategy</code> class is responsable to 
 * hold all information from a friendly pop up notification update strategy 
 * to the pushlink system, or will say, the information that 
 * will be used to notify the user about a new update.
 */
public final class FriendlyPopUpStrategy extends Strategy {

	private String popUpMessage;
	private String notNowButton;
	private String updateButton;
	private Integer reminderTimeInSeconds;
	private String hash;
	/**
	 * Time in seconds when "Not now" was pressed; 0 means it has not been pressed since the last
	 * notifyUser.
	 */
	private int lastPopUp = 0;
	private AlertDialog alertDialog;
	
	FriendlyPopUpStrategy() {
		
	}
	
	/**
	 * This function returns the friendly pop up message
	 * 
	 * @return The pop up message.
	 */
	public String getPopUpMessage() {
		return popUpMessage;
	}
	
	/**
	 * This function will set the friendly pop up message.
	 * 
	 * @param popUpMessage The pop up message.
	 */
	public void setPopUpMessage(String popUpMessage) {
		this.popUpMessage = popUpMessage;
	}
	
	/**
	 * This function will return the text associated with 'Not Now' button.
	 * 
	 * @return The text associated with the 'Not Now' button.
	 */
	public String getNotNowButton() {
		return notNowButton;
	}
	
	/**
	 * This function will set the text associated with 'Not Now' button.
	 * 
	 * @param notNowButton The text associated with the 'Not Now' button.
	 */
	public void setNotNowButton(String notNowButton) {
		this.notNowButton = notNowButton;
	}
	
	/**
	 * This function will return the text associated with 'Update' button.
	 * 
	 * @return The text associated with the 'Update' button.
	 */	
	public String getUpdateButton() {
		return updateButton;
	}
	
	/**
	 * This function will set the text associated with 'Update' button.
	 * @param updateButton The text associated with the 'Update' button.
	 */
	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}
	
	/**
	 * This function will return the reminder time in seconds associated with the time
	 * need to wait until remember the user about the new update. To know how this
	 * works, please take a look at {@link FriendlyPopUpStrategy#remind()} 
	 * 
	 * @return The time in seconds associated with the reminder time to this new update.
	 */
	public Integer getReminderTimeInSeconds() {
		return reminderTimeInSeconds;
	}
	
	/**
	 * This function will set the reminder time associated with the time
	 * need to wait until remember the user about the new update. To know how this
	 * works, please take a look at {@link FriendlyPopUpStrategy#remind()} 
	 * 
	 * @param reminderTimeInSeconds The reminder time that will be set
	 */
	public void setReminderTimeInSeconds(Integer reminderTimeInSeconds) {
		this.reminderTimeInSeconds = reminderTimeInSeconds;
	}
	
	/**
	 * This function will return the new update hash
	 * 
	 * @return The new update hash;
	 */
	@Override
	public String getHash() {
		return hash;
	}
	
	/**
	 * This function will set the new update hash.
	 * 
	 * @param hash The new update hash.
	 */
	@Override
	void setHash(String hash) {
		// After the user has postponed, a new hash is ignored, so the reminder keeps the hash that
		// was shown.
		if (this.lastPopUp == 0)
			this.hash = hash;
	}
	
	@Override
	void notifyUser(final Intent intent, final Context context, int iconId,
			String hash) {
		// This must happen before the hash is set, because unNotifyUser clears the hash.
		unNotifyUser(context);
		this.hash = hash;
		this.lastPopUp = 0;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setMessage(this.popUpMessage);
		
		// The positive button is the "Not now" one; it records the time that remind() measures
		// from.
		builder.setPositiveButton(this.notNowButton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				lastPopUp = getCurrentTimeInSeconds();
				alertDialog.dismiss();
			}
		});

		builder.setNegativeButton(this.updateButton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(intent);
			}
		});
		
		alertDialog = builder.create();
		alertDialog.setTitle(this.appName);
		alertDialog.setIcon(iconId);
		alertDialog.show();
		
	}
	
	@Override
	void unNotifyUser(Context context) {
		if (alertDialog != null) {
			this.hash = null;
			alertDialog.dismiss();
		}
	}
	
	@Override
	boolean remind() {
		boolean remind = false;
		if (lastPopUp != 0) {
			int currentTime = getCurrentTimeInSeconds();
			if (currentTime - lastPopUp > reminderTimeInSeconds) {
				// The clock restarts here, so each further reminder waits another full interval.
				lastPopUp = getCurrentTimeInSeconds();
				remind = true;
			}
		}
		return remind;
	}
	
	private int getCurrentTimeInSeconds() {
		long currentTime = System.currentTimeMillis() / 1000;
		return (int) currentTime;
	}
}
