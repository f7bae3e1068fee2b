package hmr.pio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.TorveriaServer;

/** What the tests need of the Robolectric host: a device's id, and the main looper run while they wait. */
public class TestHost {

    /** A device has an ANDROID_ID, which PushLink reads at start; set it before the app is created. */
    public static void device() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /** Starts the stand-in of the library maker's server, serving the update host's APK. */
    public static TorveriaServer startServer() throws Exception {
        TorveriaServer server = new TorveriaServer(Files.readAllBytes(Paths.get("stubs/updates/hmrpio.apk")));
        server.start("stubs/server/server.p12");
        return server;
    }

    /** Whether PushLink has logged a line containing the text. */
    public static boolean logged(String text) {
        return ShadowLog.getLogsForTag("PUSHLINK").stream().anyMatch(log -> String.valueOf(log.msg).contains(text));
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    public static void until(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("waited " + seconds + " s for " + what);
            Thread.sleep(200);
        }
    }
}
