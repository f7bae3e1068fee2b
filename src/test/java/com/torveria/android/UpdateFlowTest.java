/*
 * Follows one pushed version from the subscribe line to the installer. A partial APK is left
 * before the app starts. Server pushes deliver an alert and an invalid hash, and the download
 * resumes with a byte range. A mismatched hash is rejected, and a metadata change resubscribes and
 * brings the status-bar notification. The test then checks the installer's content URI, the
 * provider's read-only and path rules, the idle gate on notifying again, and that withdrawing the
 * update removes only its own notification.
 */
package com.torveria.android;

import static hmr.pio.TestHost.logged;
import static hmr.pio.TestHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import hmr.pio.TestHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.TorveriaServer;

/** The app is created in the test, after the device has its id and the server runs. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UpdateFlowTest {

    private static TorveriaServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.stop();
    }

    @Test
    public void aPushedVersionIsDownloadedAndAnnouncedInTheStatusBar() throws Exception {
        TestHost.device();
        // The app is lazy, so this call creates it, and PushLink then starts and subscribes to the
        // server.
        Context app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), server.apkHash + ".apk");
        // What an interrupted download left
        Files.write(apk.toPath(), Arrays.copyOf(server.apk, 1000));
        until("the subscribe line", () -> !server.subscribeLines.isEmpty(), 30);
        assertTrue(server.subscribeLines.get(0).contains("\"apiKey\":\"YOUR_PUSHLINK_API_KEY\""));

        // After the server's own push: an alert, and a hash that is no file name
        server.push("{\"mt\":\"1\",\"msg\":\"Maintenance tonight\"}");
        server.push("{\"mt\":\"0\",\"msg\":\"../x\"}");
        until("the alert", () -> logged("Maintenance tonight"), 40);
        until("the invalid hash", () -> logged("Ignoring invalid version hash"), 30);
        until("the resumed download", () -> logged("Download successfully performed!"), 60);
        // The range "bytes=1000-" asks for everything from offset 1000 on, so the first 1000 bytes
        // written above are kept and the rest appended; the final file must equal the whole served
        // APK.
        assertTrue(server.downloadRanges.contains("bytes=1000-"));
        assertArrayEquals(server.apk, Files.readAllBytes(apk.toPath()));

        // A hash that no download matches
        String wrongHash = "0123456789abcdef0123456789abcdef";
        server.push("{\"mt\":\"0\",\"msg\":\"" + wrongHash + "\"}");
        until("the mismatch", () -> logged("Hash mismatch"), 60);
        // After a mismatch, no file named after the wrong hash remains in the files directory.
        assertFalse(new File(app.getFilesDir(), wrongHash + ".apk").exists());

        // Changed metadata sends the subscribe line again, and the server pushes its version again
        int subscribes = server.subscribeLines.size();
        PushLink.addMetadata("user", "ana");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(nm);
        until("the notification", () -> notifications.size() == 1, 90);
        assertTrue(server.subscribeLines.get(subscribes).contains("\"metadata\":{\"user\":\"ana\"}"));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("New version of hmr.pio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Click to Update", notification.extras.getString(Notification.EXTRA_TEXT));

        // Sending the content intent acts as the user's tap on the notification.
        notification.contentIntent.send();
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        Uri uri = installer.getData();
        assertEquals("content://hmr.pio/" + server.apkHash + ".apk", uri.toString());
        ContentResolver resolver = app.getContentResolver();
        assertArrayEquals(server.apk, resolver.openInputStream(uri).readAllBytes());
        // The descriptor opens in "w" mode, but any write through it throws, so the installer can
        // only read the APK.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "w")) {
            assertThrows(IOException.class, () -> new FileOutputStream(fd.getFileDescriptor()).write(1));
        }
        // A percent-encoded "../" in the path must not reach files outside the APK folder; the
        // provider answers FileNotFoundException.
        assertThrows(FileNotFoundException.class,
                () -> resolver.openInputStream(Uri.parse("content://hmr.pio/..%2Fshared_prefs%2FpushLink.cfg.xml")));

        // A pending update notifies again, but not while the app is busy
        nm.cancelAll();
        // While the app reports itself busy the update stays pending, yet even a drained looper
        // posts no notification; switching idle back to true posts it again.
        PushLink.idle(false);
        assertTrue(PushLink.hasPendingUpdate());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        PushLink.idle(true);
        assertTrue(PushLink.hasPengingUpdate());
        until("the notification again", () -> notifications.size() == 1, 5);

        // Withdrawn, the update's notification goes and the app's own stays
        nm.notify(1, new Notification());
        PushLink.getCurrentStrategy().unNotifyUser(app);
        assertEquals(1, notifications.size());
        assertNotNull(notifications.getNotification(1));
    }
}
