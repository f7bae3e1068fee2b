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
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;

public class NadzUpdater extends AsyncTask<String, Void, Boolean> {

    String mess = "";
    String ver = "";
    String content = "";
    ProgressDialog dialog;
    private Context mContext;
    private NotificationManager myNotificationManager;
    private int notificationIdOne = 111;
    private int notificationIdTwo = 112;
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
            org.apache.http.client.methods.HttpGet httpRequest;
            httpRequest = new org.apache.http.client.methods.HttpGet(args[0]);
            org.apache.http.client.HttpClient httpclient = new org.apache.http.impl.client.DefaultHttpClient();
            org.apache.http.HttpResponse response = httpclient.execute(httpRequest);
            if (response.getStatusLine().getStatusCode() == 200) {
                String strResult = org.apache.http.util.EntityUtils.toString(response.getEntity());
                org.json.JSONObject json = new org.json.JSONObject(strResult);
                content = json.getString("content");
                ver = json.getString("version_code");
                return true;
            }
        } catch (org.apache.http.ParseException e1) {
            e1.printStackTrace();
        } catch (java.io.IOException e2) {
            e2.printStackTrace();
        } catch (org.json.JSONException e3) {
            e3.printStackTrace();
        }
        return false;
    }

    protected void onPostExecute(final Boolean success) {
        if (!success) {
            Toast.makeText(mContext, "Unable to fetch updates from server", Toast.LENGTH_LONG).show();
            return;
        }
        String currentVersion = "2";
        double vercode = Double.parseDouble(ver);
        if (Double.valueOf(vercode) > Double
                .valueOf((double) Double.parseDouble(currentVersion))) {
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
            builder.setMessage(content).setCancelable(false).setPositiveButton("Update", new UpdateClickListener());
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    class UpdateClickListener implements DialogInterface.OnClickListener {
        private String filename;

        public void onClick(DialogInterface dialog, int id) {
            filename = "hmrpio.apk";
            DownloadNewVersion dnload = new DownloadNewVersion();
            dnload.execute("https://updates.example/hmrpio.apk");
        }

        void OpenNewVersion(String location) {
            String sampleResult = new StringBuffer().append(location).append(filename).toString();

            File file = new java.io.File(sampleResult);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 24) {
                Uri fileUri = android.support.v4.content.FileProvider.getUriForFile(mContext,
                        new StringBuffer().append(mContext.getPackageName()).append(".provider").toString(),
                        file);
                Uri uri = android.support.v4.content.FileProvider.getUriForFile(mContext,
                        new StringBuffer().append(mContext.getPackageName()).append(".provider").toString(),
                        file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(new java.io.File(new StringBuffer().append(location).append(filename).toString())),
                        "application/vnd.android.package-archive");
            }
            mContext.startActivity(intent);
        }

        class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {

            private ProgressDialog bar;
            private String TAG;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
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
                bar.setIndeterminate(false);
                bar.setMax(100);
                bar.setProgress(args[0]);
                String msg = new StringBuffer().append("").toString();
                if (args[0] > 99) {
                    msg = new StringBuffer().append(msg).append("Finishing... ").toString();
                } else {
                    msg = new StringBuffer().append(msg).append("Updating... ").append(args[0]).toString();
                    msg = new StringBuffer().append(msg).append("%").toString();
                }
                bar.setMessage(msg);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                bar.dismiss();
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
                    java.net.URL url = new java.net.URL(args[0]);
                    HttpURLConnection c = (HttpURLConnection) url
                            .openConnection();
                    c.setRequestMethod("GET");
                    // No output: on Android it would turn this GET into a POST
                    c.setDoOutput(false);
                    c.connect();

                    String PATH = new StringBuffer().append(android.os.Environment.getExternalStorageDirectory()).append("/Download/").toString();
                    java.io.File file = new java.io.File(PATH);
                    file.mkdirs();
                    java.io.File outputFile = new java.io.File(file, filename);
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(
                            outputFile);

                    java.io.InputStream is = c.getInputStream();

                    int total_size = c.getContentLength();

                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    int per = 0;
                    int downloaded = 0;
                    while ((len1 = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                        downloaded += len1;
                        if (total_size > 0) {
                            per = (int) ((downloaded * 100L) / total_size);
                            publishProgress(per);
                        }
                    }
                    fos.close();
                    is.close();

                    OpenNewVersion(PATH);

                    flag = true;
                } catch (Exception e) {
                    Log.e(TAG, new StringBuffer().append("Update Error: ").append(e.getMessage()).toString());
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
