package cn.jiguang.gp.update;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ServiceClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

public class ApkDownloadDialog {
    private File apkDir = null;
    private File apkFile = null;
    private Context context = null;
    private long downloadedBytes = 0;
    private long totalBytes = 0;
    private Dialog dialog = null;
    private ProgressBar progressBar = null;
    private TextView percentText = null;
    private TextView totalSizeText = null;
    private TextView sizeText = null;
    private Button cancelButton = null;

    public ApkDownloadDialog(Dialog dialog, String url, Context context) {
        //开始更新操作
        if (dialog != null) {
            this.dialog = dialog;
            progressBar = (ProgressBar) dialog.getWindow().findViewById(R.id.updateprogress);
            percentText = (TextView) dialog.getWindow().findViewById(R.id.updatepercent);
            totalSizeText = (TextView) dialog.getWindow().findViewById(R.id.updatetotalsize);
            sizeText = (TextView) dialog.getWindow().findViewById(R.id.updatesize);
            this.context = context;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
                String APKPATH = dir + "/bitacc";
                String sApkFile = APKPATH + "/bit.apk";
                apkDir = new File(APKPATH);
                apkFile = new File(sApkFile);
            }
            DownloadTask downloader = new DownloadTask();
            try {
                downloader.executeOnExecutor(ServiceClient.fixedPool5, url);
            } catch (RejectedExecutionException e) {

            }
            cancelButton = (Button) dialog.getWindow().findViewById(R.id.progressdialog_btn);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloader.cancel(true);
                    if (ApkDownloadDialog.this.dialog != null) {
                        ApkDownloadDialog.this.dialog.dismiss();
                        ApkDownloadDialog.this.dialog = null;
                    }
                }
            });
        }
    }

    protected void installApk(Context context, File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private class DownloadTask extends AsyncTask<String, Long, String> {
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;

        protected String download(String... urls) {
            try {
                if (!apkDir.exists()) {
                    apkDir.mkdirs();
                }
                if (!apkFile.exists()) {
                    apkFile.createNewFile();
                }
                downloadedBytes = 0;
                totalBytes = 0;
                URL url = new URL(urls[0]);
                if (url.getProtocol().toLowerCase().equals("https")) {
                    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                    connection = https;
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }
                connection.setRequestProperty("User-Agent", "PacificHttpClient");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                totalBytes = connection.getContentLength();
                input = connection.getInputStream();
                output = new FileOutputStream(apkFile, false);
                byte[] buffer = new byte[4096];
                int readCount = 0;
                while ((readCount = input.read(buffer)) > 0) {
                    if (isCancelled()) break;
                    output.write(buffer, 0, readCount);
                    downloadedBytes += readCount;
                    publishProgress(downloadedBytes, totalBytes);
                }
            } catch (IOException e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return null;
        }

        protected void finishDownload(String result) {
            super.onPostExecute(result);
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            installApk(context, apkFile);
        }

        protected void updateProgress(Long... progress) {
            super.onProgressUpdate(progress);
            DecimalFormat df = new DecimalFormat("##.#");
            int downloadPercent = (int) (progress[0] * 100 / progress[1]);
            String downloadSize = df.format(progress[0] / 1024.0 / 1024.0);
            String totalSize = df.format(progress[1] / 1024.0 / 1024.0);
            progressBar.setProgress((int) (progress[0] * 100 / progress[1]));
            percentText.setText(Integer.toString(downloadPercent) + "%");
            sizeText.setText(downloadSize + "M");
            totalSizeText.setText("/" + totalSize + "M");
        }


        @Override
        protected void onCancelled() {
            if (apkFile.exists()) {
                apkFile.delete();
            }
        }

        @Override
        protected String doInBackground(String... p1) {
            return download(p1);
        }

        @Override
        protected void onPostExecute(String result) {
            finishDownload(result);
        }

        @Override
        protected void onProgressUpdate(Long... args) {
            updateProgress(args);
        }

    }
}
