package cn.jiguang.gp.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ErrorReporter;
import cn.jiguang.gp.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VpnUpdateService extends Service {
    private String apkPath = null;
    private File apkDir = null;
    private File apkFile = null;
    private NotificationManager notificationManager = null;
    private Notification notification = null;
    private Intent mainIntent = null;
    private PendingIntent pendingIntent = null;

    int progressStep = 0;
    int resumeOffset = 0;
    long bytesDownloaded = 0;
    int totalBytes = 0;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {//更新完成
                    //更新本次显示通知消息
                    Uri uri = Uri.fromFile(apkFile);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    pendingIntent = PendingIntent.getActivity(VpnUpdateService.this, 0, installIntent, PendingIntent.FLAG_IMMUTABLE);
                    notification = latestEventInfo("VPNFree", getResources().getText(R.string.vpn_update_success));
                    notificationManager.notify(0, notification);
                    stopService(mainIntent);
                }
                break;
                case 1: {
                    notification = latestEventInfo("VPNFree", getResources().getText(R.string.vpn_update_failed));
                    notificationManager.notify(0, notification);
                }
                break;
                default: {
                    stopService(mainIntent);
                }
                break;
            }
        }
    };

    public long downloadFile(String apkUrl, File df) throws IOException {
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(apkUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            if (resumeOffset > 0) {
                httpConnection.setRequestProperty("RANGE", "bytes=" + resumeOffset + "-");
            }
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(30000);
            totalBytes = httpConnection.getContentLength();
            if (httpConnection.getResponseCode() == 404) {
                ErrorReporter.reportError(this, 153);
            }
            is = httpConnection.getInputStream();
            fos = new FileOutputStream(df, false);
            byte[] buffer = new byte[4096];
            int readCount = 0;
            while ((readCount = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readCount);
                bytesDownloaded += readCount;
                int percent = (int) (bytesDownloaded * 100 / totalBytes);
                if (progressStep == 0 || percent - 1 > progressStep) {
                    progressStep++;
                    notification = latestEventInfo(getResources().getText(R.string.vpn_updating), (int) (bytesDownloaded * 100 / totalBytes) + "%");
                    notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
                    notification.contentView.setTextViewText(R.id.notificationTitle, getResources().getText(R.string.vpn_updating));
                    notification.contentView.setTextViewText(R.id.notificationPercent, (int) (bytesDownloaded * 100 / totalBytes) + "%");
                    notification.contentView.setProgressBar(R.id.notificationProgress, 100, progressStep, false);
                    notificationManager.notify(0, notification);
                }
            }
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return bytesDownloaded;
    }

    class DownloadRunnable implements Runnable {
        Message message = handler.obtainMessage();

        public void run() {
            message.what = 0;
            try {
                if (!apkDir.exists()) {
                    apkDir.mkdirs();
                }
                if (!apkFile.exists()) {
                    apkFile.createNewFile();
                }
                progressStep = 0;
                resumeOffset = 0;
                bytesDownloaded = 0;
                totalBytes = 0;
                long downloaded = downloadFile(apkPath, apkFile);
                if (downloaded > 0) {
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    }

    // The texts that Notification.setLatestEventInfo set, through the builder that replaced it.
    private Notification latestEventInfo(CharSequence title, CharSequence text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "update") : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.ic_dialog_alert)
                .setTicker(getResources().getText(R.string.vpn_update_begin)).setContentTitle(title)
                .setContentText(text).setContentIntent(pendingIntent).build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        apkPath = intent.getStringExtra("apk_path");
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String sDCardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            String sApkDir = sDCardDir + "/vpnfree";
            String sApkFile = sApkDir + "/vpnfree.apk";
            apkDir = new File(sApkDir);
            apkFile = new File(sApkFile);
        }
        //显示通知消息
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A notification with no channel is dropped from Android 8 on.
            notificationManager.createNotificationChannel(new NotificationChannel("update",
                    getText(R.string.update_channel), NotificationManager.IMPORTANCE_LOW));
        }
        notification = new Notification();
        mainIntent = new Intent(this, MainActivity.class);
        pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
        notification.icon = R.drawable.ic_dialog_alert;
        notification.tickerText = getResources().getText(R.string.vpn_update_begin);
        notification = latestEventInfo("VPNFree", "0%");
        notificationManager.notify(0, notification);
        //开始更新操作
        Thread t = new Thread(new DownloadRunnable());
        t.start();
        return super.onStartCommand(intent, flags, startId);
    }
}
