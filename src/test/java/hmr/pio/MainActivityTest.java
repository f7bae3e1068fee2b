/*
 * Tests the shop app's own screen and updater under Robolectric, with UpdateHost serving files
 * from a folder. The four tests cover the product rows and image enlarging, rows while the image
 * host never answers, the announcement and install of a newer version, and a failed download.
 * launch starts the app as the launcher would and checks that the application is PushLinkSetup and
 * that the launch intent names MainActivity. row reads a view holder from the RecyclerView that
 * forms the content view. UpdateHost is stopped after each test so the next one can start it on
 * its own folder.
 */
package hmr.pio;

import static hmr.pio.TestHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hmr.pio.adapter.ProductListAdapter.MyViewHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.UpdateHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void stopHost() {
        UpdateHost.stop();
    }

    /** Starts the app as Android does: its Application, then the activity of its launch intent. */
    private MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PushLinkSetup);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static MyViewHolder row(MainActivity activity, int position) {
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (MyViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listsTheProductsAndEnlargesATappedImage() throws Exception {
        UpdateHost.start(Paths.get("stubs/updates"));
        MainActivity activity = launch();
        // The expected name, description and price of each row, in the order of the resource
        // arrays.
        String[][] products = { { "Keyboard", "Mechanical keyboard, 104 keys", "$49.90" },
                { "Mouse", "Wireless optical mouse", "$19.90" }, { "Headset", "Stereo headset with microphone", "$29.90" } };
        for (int i = 0; i < products.length; i++) {
            MyViewHolder row = row(activity, i);
            assertEquals(products[i][0], row.name.getText().toString());
            assertEquals(products[i][1], row.description.getText().toString());
            assertEquals(products[i][2], row.price.getText().toString());
            // Images load in the background, so the test waits for a bitmap before checking that
            // the real view shows and the dummy is hidden.
            until("image " + i, () -> row.image.getDrawable() instanceof BitmapDrawable, 20);
            assertEquals(View.VISIBLE, row.real.getVisibility());
            assertEquals(View.GONE, row.dummy.getVisibility());
        }

        MyViewHolder keyboard = row(activity, 0);
        keyboard.image.performClick();
        // The enlarged dialog's view is an ImageView holding the same Bitmap object as the row, as
        // assertSame proves.
        Dialog enlarged = ShadowDialog.getLatestDialog();
        assertTrue(enlarged.isShowing());
        ImageView large = (ImageView) shadowOf((AlertDialog) enlarged).getView();
        assertSame(((BitmapDrawable) keyboard.image.getDrawable()).getBitmap(),
                ((BitmapDrawable) large.getDrawable()).getBitmap());
    }

    @Test
    public void rowsShowTheirDummyWhileTheHostIsSilentAndAFailedImageDoesNotEnlarge() throws Exception {
        // A host that takes connections and answers none, until it goes away
        ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName("updates.example"));
        List<Socket> connections = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            try {
                while (true)
                    connections.add(silent.accept());
            } catch (IOException closed) {
            }
        }).start();
        MainActivity activity = launch();
        // Once the app has connected, the first row still shows its dummy view because no image
        // has arrived.
        until("a request", () -> !connections.isEmpty(), 10);
        MyViewHolder row = row(activity, 0);
        assertEquals(View.VISIBLE, row.dummy.getVisibility());
        assertEquals(View.GONE, row.real.getVisibility());

        // Closing the server socket ends the accept loop, and closing each accepted socket makes
        // the pending requests fail.
        silent.close();
        for (Socket connection : connections)
            connection.close();
        // The update check fails against the same host and reports it in a toast.
        until("the check's toast", () -> "Unable to fetch updates from server".equals(ShadowToast.getTextOfLatestToast()), 20);
        until("the failed image", () -> row.real.getVisibility() == View.VISIBLE, 20);
        assertEquals(View.GONE, row.dummy.getVisibility());
        // A failed load still shows the real view, but with a BitmapDrawable whose bitmap is null,
        // and tapping it opens no dialog.
        assertNull(((BitmapDrawable) row.image.getDrawable()).getBitmap());
        row.image.performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerVersionIsAnnouncedAndItsUpdateOpensTheInstaller() throws Exception {
        UpdateHost.start(Paths.get("stubs/updates"));
        MainActivity activity = launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        until("the notification", () -> shadowOf(nm).size() == 1, 20);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The title and the version text shown in the notification also appear as the dialog's
        // message.
        assertEquals("Updates Available", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Version 3: faster product list and bug fixes.", notification.extras.getString(Notification.EXTRA_TEXT));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 3: faster product list and bug fixes.", shadowOf(dialog).getMessage().toString());

        // The positive button downloads the APK. The "Update Done" toast means the file has been
        // written to Download/hmrpio.apk in external storage, matching the served bytes exactly.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the update", () -> "Update Done".equals(ShadowToast.getTextOfLatestToast()), 20);
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/hmrpio.apk");
        byte[] served = Files.readAllBytes(Paths.get("stubs/updates/hmrpio.apk"));
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertTrue(UpdateHost.requests.contains("https GET /hmrpio.apk"));

        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        Uri uri = installer.getData();
        // The installer gets a URI from the hmr.pio.provider authority with read permission
        // granted, and reading through it gives the same bytes.
        assertEquals("content://hmr.pio.provider/download/hmrpio.apk", uri.toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(served, activity.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void aFailedUpdateDownloadSaysTryAgain() throws Exception {
        // The temporary folder holds version.json but no APK, so the version is announced but its
        // download fails and the toast asks the user to try again.
        Path folder = Files.createTempDirectory("updates");
        Files.copy(Paths.get("stubs/updates/version.json"), folder.resolve("version.json"));
        UpdateHost.start(folder);
        launch();
        until("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 20);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the failure", () -> "Error: Try Again".equals(ShadowToast.getTextOfLatestToast()), 20);
    }
}
