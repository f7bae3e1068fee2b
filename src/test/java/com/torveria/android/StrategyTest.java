/*
 * Takes one downloaded update through four strategies in a single test, switching with
 * setCurrentStrategy. FRIENDLY_POPUP is dismissed and then reminds at once. ANNOYING_POPUP offers
 * only its positive button. CUSTOM sends an APPLY broadcast, and NINJA sets a repeating alarm. The
 * helpers wait for a new showing dialog, click and drain the main looper, and check the
 * installer's content URI for the served hash. A single server is shared by the whole class.
 */
package com.torveria.android;

import static hmr.pio.TestHost.logged;
import static hmr.pio.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import hmr.pio.MainActivity;
import hmr.pio.TestHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;

import stubs.TorveriaServer;

/** Each strategy in turn tells of one downloaded update, on the app's own screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StrategyTest {

    /**
     * Started once before the class and stopped after it, so every step in the test sees the same
     * APK and hash.
     */
    private static TorveriaServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.stop();
    }

    /**
     * The identity check against previous is needed because the reminder repeats the same message.
     * Without it, the dialog already handled would count as the next one.
     */
    private static AlertDialog nextDialog(AlertDialog previous, String message) throws InterruptedException {
        until("the dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 90);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Draining the main looper runs the work the click posted (dismissal, the next prompt, the
        // installer start) before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertInstallerOpened(Application app, String hash) {
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://hmr.pio/" + hash + ".apk", installer.getData().toString());
    }

    @Test
    public void eachStrategyTellsOfTheDownloadedVersion() throws Exception {
        TestHost.device();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        String hash = server.apkHash;

        PushLink.setCurrentStrategy(StrategyEnum.FRIENDLY_POPUP);
        AlertDialog friendly = nextDialog(null, "New version of hmr.pio. Do you want to update it?");
        // In this strategy the "Update" label is on the negative button, so the clicks below
        // choose buttons by position and not by meaning.
        assertEquals("Update", friendly.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ((FriendlyPopUpStrategy) PushLink.getCurrentStrategy()).setReminderTimeInSeconds(0);
        // The reminder time was set to zero on the line above, so dismissing brings the same
        // message back at once as a new dialog.
        click(friendly, DialogInterface.BUTTON_POSITIVE); // Not now
        assertFalse(friendly.isShowing());
        AlertDialog reminder = nextDialog(friendly, "New version of hmr.pio. Do you want to update it?");
        click(reminder, DialogInterface.BUTTON_NEGATIVE); // Update
        assertInstallerOpened(app, hash);

        PushLink.setCurrentStrategy(StrategyEnum.ANNOYING_POPUP);
        AlertDialog annoying = nextDialog(reminder, "For security reasons hmr.pio needs to be updated!");
        // The negative button is hidden, so the user cannot decline this prompt.
        assertEquals(View.GONE, annoying.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(annoying, DialogInterface.BUTTON_POSITIVE);
        assertInstallerOpened(app, hash);

        PushLink.setCurrentStrategy(StrategyEnum.CUSTOM);
        until("the APPLY broadcast", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "hmr.pio.pushlink.APPLY".equals(intent.getAction())), 40);
        // The broadcast carries the hash, the package name and the content URI of the downloaded
        // APK.
        Intent apply = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "hmr.pio.pushlink.APPLY".equals(intent.getAction())).findFirst().get();
        assertEquals(hash, apply.getStringExtra("hash"));
        assertEquals("hmr.pio", apply.getStringExtra("package"));
        assertEquals("content://hmr.pio/" + hash + ".apk", apply.getParcelableExtra("uri").toString());

        PushLink.setCurrentStrategy(StrategyEnum.NINJA);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // NinjaStrategy.notifyUser sets the repeating alarm before it starts the installer, so
        // once the alarm is seen the installer intent can be checked.
        until("the NINJA alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null, 40);
        assertInstallerOpened(app, hash);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // A positive interval shows the alarm repeats, so the receiver checks again after each
        // firing until the package is installed.
        assertTrue(alarm.getIntervalMs() > 0);
        PendingIntent check = alarm.operation;
        assertEquals(hash, shadowOf(check).getSavedIntent().getStringExtra("hash"));

        // Not installed yet: the receiver waits
        shadowOf(alarms).fireAlarm(alarm);
        until("the receiver", () -> logged("NINJA - waiting for the new package installation"), 5);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Installed: the app restarts
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("hmr.pio").applicationInfo.sourceDir =
                new File(app.getFilesDir(), hash + ".apk").getPath();
        // The package's sourceDir was just pointed at the downloaded hash-named file, so the next
        // firing sees the new version as installed.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        until("the restart", () -> logged("NINJA - Restarting application"), 5);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // After the restart the checking PendingIntent is cancelled, so no further checks fire.
        assertTrue(shadowOf(check).isCanceled());
    }
}
