/*
 * Runs the app for a set time instead of asserting anything. It starts the local servers, sets up
 * the device, creates the application and the launcher activity, then drains the main looper every
 * 200 ms until the time is up. Afterwards it prints each product row with its image size or "no
 * image", the alert dialogs still showing, the latest toast, and the title and text of every
 * posted notification.
 */
package hmr.pio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import hmr.pio.adapter.ProductListAdapter.MyViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import stubs.UpdateHost;

/**
 * The app's start (README): the stand-in servers from stubs/, then the Application from the manifest
 * and the launcher activity under Robolectric, run for -Dseconds (75 lets a pushed update arrive);
 * prints the app's log as it goes, then what the screen shows and the notifications posted.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStart {

    @Test
    public void run() throws Exception {
        // Sends the app's log lines to standard output as they are written, not only when the test
        // ends.
        ShadowLog.stream = System.out;
        TestHost.startServer();
        UpdateHost.start(Paths.get("stubs/updates"));
        // The device must be set up before getApplication creates the lazy application.
        TestHost.device();

        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The seconds system property sets the run time, 75 by default. For example, -Dseconds=10
        // gives 10 × 1000L = 10000 ms; the L keeps the product a long.
        long end = System.currentTimeMillis() + Integer.getInteger("seconds", 75) * 1000L;
        while (System.currentTimeMillis() < end) {
            // Draining the main looper runs the UI work posted by background threads; the sleep
            // gives those threads time to progress.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }

        System.out.println("\n== Screen: " + activity.getTitle());
        // The first child of the content frame is the RecyclerView that MainActivity passed to
        // setContentView.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            MyViewHolder row = (MyViewHolder) list.findViewHolderForAdapterPosition(i);
            BitmapDrawable image = (BitmapDrawable) row.image.getDrawable();
            // An image that failed to load leaves a BitmapDrawable with a null bitmap, so both a
            // null drawable and a null bitmap print "no image".
            System.out.println("  [" + (image == null || image.getBitmap() == null ? "no image"
                    : "image " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight()) + "] "
                    + row.name.getText() + " | " + row.description.getText() + " | " + row.price.getText());
        }
        // Only AlertDialogs that are still showing are printed, with their title and message.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog)
                System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " | "
                        + shadowOf((AlertDialog) dialog).getMessage());
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("== Notifications");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications())
            System.out.println("  " + notification.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
