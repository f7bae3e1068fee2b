/*
 * Shows a blocking update dialog for a pending hash and clears it again; the stored hash is what
 * makes remind() report whether a dialog is pending. notifyUser first calls unNotifyUser to close
 * any earlier dialog, then builds a non-cancelable dialog whose single button starts the given
 * intent.
 */
package com.torveria.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public final class AnnoyingPopUpStrategy extends Strategy {

	// Strings
	private String popUpMessage, updateButton, hash;

	// Dialog
	private AlertDialog alertDialog;

	// Constructor
	AnnoyingPopUpStrategy() {
	}

	// Getters and Setters
	public String getPopUpMessage() {
		return popUpMessage;
	}

	public void setPopUpMessage(String popUpMessage) {
		this.popUpMessage = popUpMessage;
	}

	public String getUpdateButton() {
		return updateButton;
	}

	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public void setHash(String hash) {
		this.hash = hash;
	}

	// Simple pop up
	@Override
	void notifyUser(final Intent intent, final Context context, int icon, String hash) {
		// Dismisses any dialog from an earlier call so dialogs never stack; this also nulls hash,
		// which the next line sets again.
		unNotifyUser(context);
		this.hash = hash;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Back and outside taps cannot close it, so only the button or unNotifyUser ends it.
		builder.setCancelable(false);
		builder.setMessage(popUpMessage);
		builder.setPositiveButton(updateButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(intent);
			}
		});
		alertDialog = builder.create();
		// appName comes from the Strategy base class.
		alertDialog.setTitle(appName);
		alertDialog.setIcon(icon);
		alertDialog.show();
	}

	@Override
	void unNotifyUser(Context context) {
		if (alertDialog != null) {
			// hash is only cleared when a dialog was ever created, so before the first notifyUser
			// this leaves hash as it is.
			hash = null;
			alertDialog.dismiss();
		}
	}

	// Remind only while no pop up is pending
	@Override
	boolean remind() {
		return hash == null;
	}
}
