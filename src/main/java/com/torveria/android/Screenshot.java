/*
 * Captures the held activity's decor view as JPEG bytes, or returns null when the decor view is
 * null or drawing fails. PushLink builds a new instance in setCurrentActivity and passes it to the
 * exception handler.
 */
package com.torveria.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class Screenshot {
	private Activity activity;

	public Screenshot(Activity activity) {
		this.activity = activity;
	}

	protected byte[] screenShot() throws IOException {

		byte[] compressedBytes = null;
		View decorView = activity.getWindow().getDecorView();

		if (decorView == null) {
			Log.e(
					"PUSHLINK",
					"Screen shot not captured. "
							+ "Use PushLink.setCurrentActivity inside onResume");

		} else {
			try {
				Display display = ((WindowManager) activity
						.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();

				// The bitmap is sized from the default display, not from the view, so it matches
				// the whole screen.
				Bitmap bitmap = Bitmap.createBitmap(display.getWidth(),
						display.getHeight(), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitmap);
				decorView.draw(canvas);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Quality 70 on the 0 to 100 JPEG scale.
				bitmap.compress(
						Bitmap.CompressFormat.JPEG, 70, baos);

				compressedBytes = baos.toByteArray();
				baos.close();
			} catch (Exception e) {
				Log.e("PUSHLINK", "Screen shot not captured.", e);
			}

		}

		return compressedBytes;
	}

}
