package com.midedex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * 前台保活服务：常驻通知显示上传进度，
 * 每 30 秒扫一次相册新照片并唤醒上传队列。
 */
public class KeepAliveService extends Service {

    private static final String TAG = "MideDexKeep";
    private static final String CHANNEL = "keepalive";
    private static final int NOTIF_ID = 1001;
    private static final long POLL_MS = 30000L;

    private static volatile KeepAliveService running;

    private Handler handler;
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            try { AlbumBackup.scan(KeepAliveService.this); } catch (Exception e) { Log.w(TAG, "相册扫描失败: " + e); }
            try { UploadQueue.get(KeepAliveService.this).kick(); } catch (Exception e) { Log.w(TAG, "唤醒队列失败: " + e); }
            handler.postDelayed(this, POLL_MS);
        }
    };

    /** 服务在跑时更新常驻通知文案；没在跑就什么都不做。任意线程可调。 */
    public static void updateText(Context ctx, String text) {
        KeepAliveService s = running;
        if (s == null) return;
        try {
            NotificationManager nm = (NotificationManager) s.getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, s.build(text));
        } catch (Exception e) {
            Log.w(TAG, "更新通知失败: " + e);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                        getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(ch);
            }
        }
        try {
            Notification n = build(getString(R.string.notif_text));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            // E.g. started from the background on Android 12+: polling still runs.
            Log.w(TAG, "前台服务启动失败: " + e);
        }
        running = this;
        handler = new Handler(Looper.getMainLooper());
        handler.post(poll);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override public void onDestroy() {
        running = null;
        if (handler != null) handler.removeCallbacks(poll);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private Notification build(String text) {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        b.setContentTitle(getString(R.string.notif_title))
                .setContentText(text == null || text.isEmpty() ? getString(R.string.notif_text) : text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return b.build();
    }
}
