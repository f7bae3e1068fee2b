/*
 * Checks a server for a newer app version and, when one exists, notifies the user and offers to
 * download and open the new APK. doInBackground fetches JSON from the URL given to execute and
 * stores "content" and "version_code" in fields. onPostExecute reads those fields on the UI
 * thread, compares the version with a hardcoded "2", posts a notification and shows a dialog whose
 * Update button starts DownloadNewVersion. That task streams the file into the Download folder on
 * external storage, reporting percent progress, then calls OpenNewVersion to hand the file to a
 * package-archive view intent. UpdateClickListener.onClick sets filename before the download
 * starts, and both the download and OpenNewVersion build the file path from it.
 */
package hmr.pio;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NadzUpdater extends AsyncTask<String, Void, Boolean> {

    String mess = "";
    /**
     * ver and content are filled by doInBackground and read by onPostExecute, which AsyncTask runs
     * on the UI thread after the background step has finished.
     */
    String ver = "";
    String content = "";
    ProgressDialog dialog;
    private Context mContext;
    private NotificationManager myNotificationManager;
    /**
     * A fixed id, so a later notify with it replaces the earlier update notification instead of
     * adding another.
     */
    private int notificationIdOne = 111;
    private int notificationIdTwo = 112;
    /**
     * The counter lives in this task instance, and an AsyncTask executes only once, so the number
     * shown is 1 for each check.
     */
    private int numMessagesOne = 0;
    private int numMessagesTwo = 0;

    public NadzUpdater(Context con) {
        mContext = con;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... args) {
        try {
            // Precondition: execute is given the update URL as its first argument.
            HttpGet httpRequest = new HttpGet(args[0]);
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httpRequest);
            // Only a 200 response is parsed; any other status falls through to return false, as do
            // the caught parse, I/O and JSON errors.
            if (response.getStatusLine().getStatusCode() == 200) {
                String strResult = EntityUtils.toString(response.getEntity());
                // getString throws JSONException when "content" or "version_code" is missing,
                // which ends in false and the failure toast.
                JSONObject json = new JSONObject(strResult);
                content = json.getString("content");
                ver = json.getString("version_code");
                return true;
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (JSONException e3) {
            e3.printStackTrace();
        }
        return false;
    }

    protected void onPostExecute(final Boolean success) {
        // On failure the toast is shown and no version comparison is made.
        if (!success) {
            Toast.makeText(mContext, "Unable to fetch updates from server", Toast.LENGTH_LONG).show();
            return;
        }
        String currentVersion = "2";
        // Both sides are parsed as doubles, so "2.5" counts as newer than 2 and "2.0" as equal; a
        // non-numeric version_code throws NumberFormatException here on the UI thread.
        double vercode = Double.parseDouble(ver);
        // Example: version_code "3" gives 3.0 > 2.0, so the notification and dialog appear; any
        // value at or below 2 shows nothing at all.
        if (vercode > Double.parseDouble(currentVersion)) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
            mBuilder.setContentTitle("Updates Available");
            mBuilder.setContentText(content);
            mBuilder.setTicker("No updates available");
            mBuilder.setSmallIcon(R.drawable.hmrnotif);
            mBuilder.setColor(mContext.getResources().getColor(R.color.colorPrimary));

            mBuilder.setNumber(++numMessagesOne);

            myNotificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            myNotificationManager.notify(notificationIdOne, mBuilder.build());
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Updates Available");
            // With setCancelable(false) the back key does not close the dialog, and Update is its
            // only button.
            builder.setMessage(content).setCancelable(false).setPositiveButton("Update", new UpdateClickListener());
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    class UpdateClickListener implements DialogInterface.OnClickListener {
        private String filename;

        public void onClick(DialogInterface dialog, int id) {
            // Set before the download starts, because DownloadNewVersion.doInBackground and
            // OpenNewVersion both read it to name the same file.
            filename = "hmrpio.apk";
            DownloadNewVersion dnload = new DownloadNewVersion();
            dnload.execute("https://updates.example/hmrpio.apk");
        }

        void OpenNewVersion(String location) {
            // The path is joined by plain concatenation, so location must end with a separator,
            // e.g. ".../Download/" + "hmrpio.apk".
            File file = new File(location + filename);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // NEW_TASK is required when starting an activity from a context that is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            mContext.startActivity(intent);
        }

        class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {

            private ProgressDialog bar;
            private String TAG;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The bar stays indeterminate until the first progress value arrives.
                bar = new ProgressDialog(mContext);
                bar.setCancelable(false);
                bar.setMessage("Updating...");
                bar.setIndeterminate(true);
                bar.setCanceledOnTouchOutside(false);
                bar.show();
            }

            @Override
            protected void onProgressUpdate(Integer... args) {
                super.onProgressUpdate(args);
                // Switches to a determinate bar on the first percent, which is published only when
                // the server sent a content length.
                bar.setIndeterminate(false);
                bar.setMax(100);
                bar.setProgress(args[0]);
                String msg;
                // 100 means all bytes arrived, while OpenNewVersion may still be running, hence
                // "Finishing".
                if (args[0] > 99) {
                    msg = "Finishing... ";
                } else {
                    msg = "Updating... " + args[0] + "%";
                }
                bar.setMessage(msg);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                bar.dismiss();
                // true means the file was written and the install view intent was started, not
                // that installation finished.
                if (result) {
                    Toast.makeText(mContext, "Update Done", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "Error: Try Again",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected Boolean doInBackground(String... args) {
                Boolean flag = false;

                try {
                    URL url = new URL(args[0]);
                    HttpURLConnection c = (HttpURLConnection) url
                            .openConnection();
                    c.setRequestMethod("GET");
                    // No output: on Android it would turn this GET into a POST
                    c.setDoOutput(false);
                    c.connect();

                    // Ends with "/" because OpenNewVersion appends filename directly to it.
                    String PATH = Environment.getExternalStorageDirectory() + "/Download/";
                    File file = new File(PATH);
                    // If the directory cannot be made, FileOutputStream throws and the catch below
                    // returns false.
                    file.mkdirs();
                    File outputFile = new File(file, filename);
                    // Removes a copy left by an earlier run before writing the new one.
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(outputFile);

                    InputStream is = c.getInputStream();

                    // -1 when the server sends no length; then no progress is published and the
                    // bar stays indeterminate.
                    int total_size = c.getContentLength();

                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    int per = 0;
                    int downloaded = 0;
                    while ((len1 = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                        downloaded += len1;
                        if (total_size > 0) {
                            // The long multiply avoids int overflow: 30,000,000 bytes times 100
                            // exceeds Integer.MAX_VALUE, while 15,000,000 of 30,000,000 correctly
                            // gives 50.
                            per = (int) ((downloaded * 100L) / total_size);
                            publishProgress(per);
                        }
                    }
                    fos.close();
                    is.close();

                    // Runs on the background thread right after the streams close, so the
                    // installer sees the complete file.
                    OpenNewVersion(PATH);

                    flag = true;
                } catch (Exception e) {
                    // Any exception, including an HTTP error raised by getInputStream, ends here
                    // and leads to the "Error: Try Again" toast.
                    Log.e(TAG, "Update Error: " + e.getMessage());
                    flag = false;
                }
                return flag;

            }
        }

    }

    class CancelClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    }

}
