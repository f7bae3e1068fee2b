/*
 * Checks PushLink.start's guards, using a plain application that does not start PushLink itself.
 * Four calls, each missing one parameter (null context, zero icon, blank key, empty device id),
 * are each rejected with a log line and leave the default uncaught handler unchanged. A complete
 * call then installs ExceptionHandler, and a second complete call is ignored with a log line.
 */
package com.torveria.android;

import static hmr.pio.TestHost.logged;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import hmr.pio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** A plain Application, so that PushLink is not started until the test starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushLinkStartTest {

    @Test
    public void startRejectsMissingParametersThenRunsOncePerProcess() {
        Context context = RuntimeEnvironment.getApplication();
        // Kept so the test can prove that rejected starts do not replace the default handler.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        PushLink.start(null, R.drawable.ic_launcher, "key", "device");
        PushLink.start(context, 0, "key", "device");
        // A key that holds only whitespace is rejected in the same way as a missing one.
        PushLink.start(context, R.drawable.ic_launcher, " ", "device");
        PushLink.start(context, R.drawable.ic_launcher, "key", "");
        assertTrue(ShadowLog.getLogsForTag("PUSHLINK").stream()
                .filter(log -> log.msg.startsWith("PushLink not initialized. None of the parameter")).count() == 4);
        assertSame(system, Thread.getDefaultUncaughtExceptionHandler());
        // Before a successful start, hasPendingUpdate returns false and logs that start must come
        // first.
        assertFalse(PushLink.hasPendingUpdate());
        assertTrue(logged("You must call PushLink.start before calling PushLink.hasPendingUpdate"));

        PushLink.start(context, R.drawable.ic_launcher, "key", "device");
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        // The first complete start must not log the "called twice" message; only the repeat at the
        // end does.
        assertFalse(logged("Called twice"));
        PushLink.start(context, R.drawable.ic_launcher, "key", "device");
        assertTrue(logged("PushLink.start ignored. (Called twice from the same process)"));
    }
}
