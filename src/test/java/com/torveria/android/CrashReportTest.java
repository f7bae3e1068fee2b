/*
 * Tests PushLink's crash reporting under Robolectric. An uncaught exception on a worker thread is
 * written to the "pl-exceptions" database before the test's own default handler receives it. The
 * test then checks the queue size limit and the disable switch. A local server first refuses a
 * report and then accepts it. The last part checks the fields of the unhandled crash report and of
 * a handled report sent with its own metadata.
 */
package com.torveria.android;

import static hmr.pio.TestHost.logged;
import static hmr.pio.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import hmr.pio.MainActivity;
import hmr.pio.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.TorveriaServer;

/** The app is created in the test, after the device has its id and its own uncaught-exception handler. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CrashReportTest {

    /**
     * Opened by the test on the same database file PushLink writes to, and used only to count the
     * reports waiting in the queue.
     */
    private SQLiteDatabase queue;

    private long queued() {
        return DatabaseUtils.queryNumEntries(queue, "exceptions_screen3");
    }

    /**
     * The method joins the thread, so when it returns the uncaught-exception handlers for that
     * thread have already run and the assertions can read their results without waiting.
     */
    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    /** The userInfoN[] fields of a report as key-value pairs. */
    private static List<List<String>> userInfo(Map<String, List<String>> report) {
        List<List<String>> pairs = new ArrayList<>();
        for (int i = 0; report.containsKey("userInfo" + i + "[]"); i++)
            pairs.add(report.get("userInfo" + i + "[]"));
        return pairs;
    }

    @Test
    public void crashesAreQueuedAndEachHeartbeatSendsTheOldest() throws Exception {
        // The device is set up and the default handler replaced before getApplication creates the
        // lazy app, so the handler PushLink installs at start passes each error on to this list.
        TestHost.device();
        List<Throwable> system = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> system.add(error));
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        queue = app.openOrCreateDatabase("pl-exceptions", 0, null);
        PushLink.addMetadata("user", "ana");
        PushLink.addExceptionMetadata("screen", "products");

        // The server is not up yet, so every report stays queued
        crash("boom");
        assertEquals("boom", system.get(0).getMessage());
        // Queued before the system handler, which ends the process, ran
        assertEquals(1, queued());

        // With one report already queued and a limit of 1, the new report is dropped and logged.
        // The limit is then raised to 50 so that later reports are not dropped.
        PushLink.setMaxExceptionQueueSize(1);
        PushLink.sendAsyncException(new IOException("over the limit"));
        until("the dropped report", () -> logged("You have reached the max exception queue size of 1"), 10);
        assertEquals(1, queued());
        PushLink.setMaxExceptionQueueSize(50);

        // While notification is disabled, the crash still reaches the default handler (two errors
        // in total) but adds nothing to the queue, as the count of 1 below shows.
        PushLink.disableExceptionNotification();
        crash("not reported");
        assertEquals(2, system.size());
        PushLink.enableExceptionNotification();

        // No server is running yet, so the send attempt fails and the report stays in the queue.
        until("a failed send", () -> logged("Exception not sent but queued due to:"), 40);
        assertEquals(1, queued());

        // A report that the server refuses stays queued and is sent again
        TorveriaServer server = TestHost.startServer();
        // A 500 response counts as a failed send: the first copy reaches the server but stays
        // queued. After the status is set to 200, the second copy at index 1 is accepted and the
        // queue empties.
        server.reportStatus = 500;
        try {
            until("the refused report", () -> server.reports.size() == 1, 40);
            server.reportStatus = 200;
            until("the crash report", () -> server.reports.size() == 2, 40);
            until("the emptied queue", () -> queued() == 0, 5);
            Map<String, List<String>> crash = server.reports.get(1);
            assertEquals("java.lang.IllegalStateException: boom", crash.get("st[]").get(0));
            assertEquals(Arrays.asList("false"), crash.get("handled"));
            assertEquals(Arrays.asList("hmr.pio"), crash.get("package"));
            assertEquals(Arrays.asList("YOUR_DEVICE_ID"), crash.get("deviceId"));
            // The unhandled crash has a "screen" field and the handled report below has none. Both
            // carry the global metadata user=ana in their userInfo pairs.
            assertTrue(crash.containsKey("screen"));
            List<List<String>> info = userInfo(crash);
            assertEquals(2, info.size());
            assertTrue(info.contains(Arrays.asList("user", "ana")));
            assertTrue(info.contains(Arrays.asList("screen", "products")));

            Map<String, String> metadata = new HashMap<>();
            metadata.put("order", "42");
            metadata.put("user", "bob");
            PushLink.sendAsyncException(new IOException("handled"), metadata);
            until("the handled report", () -> server.reports.size() == 3, 40);
            Map<String, List<String>> handled = server.reports.get(2);
            assertEquals("java.io.IOException: handled", handled.get("st[]").get(0));
            assertEquals(Arrays.asList("true"), handled.get("handled"));
            assertFalse(handled.containsKey("screen"));
            info = userInfo(handled);
            // The handled report has three pairs; the asserts check order=42 from the call and
            // user=ana from the global metadata.
            assertEquals(3, info.size());
            assertTrue(info.contains(Arrays.asList("order", "42")));
            assertTrue(info.contains(Arrays.asList("user", "ana")));
        } finally {
            // Stopped in finally, so a wait that times out does not leave the server running.
            server.stop();
        }
    }
}
