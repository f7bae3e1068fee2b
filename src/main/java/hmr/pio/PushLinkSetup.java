/*
 * Application subclass whose onCreate calls ADRTLogCatReader.onContext before the superclass, then
 * PushLink.start with the launcher icon and two strings.
 */
package hmr.pio;

import adrt.ADRTLogCatReader;

import android.app.Application;

import com.torveria.android.PushLink;

public class PushLinkSetup extends Application{
	 
    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(); 
        PushLink.start(this, R.drawable.ic_launcher, "YOUR_PUSHLINK_API_KEY", "YOUR_DEVICE_ID");
        
    }
}
